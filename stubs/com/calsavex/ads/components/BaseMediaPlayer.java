// Stand-in for the Display.io SDK's BaseMediaPlayer (a media engine, not rebuilt): playing takes
// the media's duration on the main thread and then tells the completion listeners; nothing is
// decoded or heard.
package com.calsavex.ads.components;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BaseMediaPlayer {

    /** Told each time the media plays to its end. */
    public abstract static class OnCompletionListener {
        public abstract void onComplete();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnCompletionListener> completionListeners = new ArrayList<>();
    private final long durationMs;
    private final Runnable complete = () -> {
        for (OnCompletionListener listener : new ArrayList<>(completionListeners)) {
            listener.onComplete();
        }
    };

    public BaseMediaPlayer(long durationMs) {
        this.durationMs = durationMs;
    }

    public void addOnCompleteListener(OnCompletionListener listener) {
        completionListeners.add(listener);
    }

    public void removeOnCompleteListener(OnCompletionListener listener) {
        completionListeners.remove(listener);
    }

    public void start() {
        handler.removeCallbacks(complete);
        handler.postDelayed(complete, durationMs);
    }

    /** Plays again from the start. */
    public void reStart() {
        start();
    }

    public void stop() {
        handler.removeCallbacks(complete);
    }
}
