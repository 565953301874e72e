package com.zalnovio.app.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * The app's push entry point: reads a com.google.android.c2dm.intent.RECEIVE broadcast's extras messageId, message (its
 * text) and msgExtra ("true" when the backend holds rich data) and enqueues DownloadPushDataWorker. Delivering pushes is
 * the push service's part, the host's: runs and tests send this broadcast.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(DownloadPushDataWorker.class)
                .setInputData(DownloadPushDataWorker.createData(intent.getStringExtra("messageId"),
                        intent.getStringExtra("message"), intent.getStringExtra("msgExtra"))).build());
    }
}
