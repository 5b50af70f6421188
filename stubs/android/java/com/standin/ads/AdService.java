package com.standin.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for the rewarded-video ad service behind AdManager, which can't be had here. Every
 * request is answered "no ad" unless a test's own call to {@link #playNext()} has made the next
 * one play to its end. Nothing in the app calls playNext. Answers arrive on the main thread.
 */
public final class AdService {
    public static final String NO_AD = "no ad";

    public interface Listener {
        /** watched is true when the ad played to its end; message says why not otherwise. */
        void onResult(boolean watched, String message);
    }

    private static volatile boolean playNext;
    private static final Handler main = new Handler(Looper.getMainLooper());

    private AdService() {
    }

    /** For tests: the next request plays an ad to its end. */
    public static void playNext() {
        playNext = true;
    }

    /** Returns whether an ad is shown for this request; the outcome goes to the listener. */
    public static synchronized boolean show(Activity activity, String placement, Listener listener) {
        boolean play = playNext;
        playNext = false;
        main.post(() -> listener.onResult(play, play ? "" : NO_AD));
        return play;
    }
}
