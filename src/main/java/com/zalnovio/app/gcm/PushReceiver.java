package com.zalnovio.app.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Stands in for the push service's client (GCM/FCM, whose library cannot be had here): the host delivers a push as
 * this broadcast with the extras messageId, message (its text) and msgExtra ("true" when the backend holds rich data).
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(DownloadPushDataWorker.class)
                .setInputData(DownloadPushDataWorker.createData(intent.getStringExtra("messageId"),
                        intent.getStringExtra("message"), intent.getStringExtra("msgExtra"))).build());
    }
}
