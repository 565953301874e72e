/*
 * Plays a raw sound resource once, through one shared instance, creating a new MediaPlayer for
 * each call.
 */
package com.zalnovio.app.pages.loyaltyprogram.helper;

import android.content.Context;
import android.media.MediaPlayer;

import androidx.annotation.RawRes;

/** Plays short sounds. */
public class MediaPlayerHandler {

    private static final MediaPlayerHandler sInstance = new MediaPlayerHandler();

    public static MediaPlayerHandler getInstance() {
        return sInstance;
    }

    public void playSound(Context context, @RawRes int soundRes) {
        MediaPlayer player = MediaPlayer.create(context, soundRes);
        // create returns null when the sound can't be prepared. Otherwise the player releases
        // itself once playback completes.
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
