// Stand-in for the messenger core's DispatchQueue: a named background thread with its own Looper (see README).
package org.telegram.messenger;

import android.os.Handler;
import android.os.HandlerThread;

public class DispatchQueue {

    private final HandlerThread thread;
    private final Handler handler;

    public DispatchQueue(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public boolean postRunnable(Runnable runnable) {
        return handler.post(runnable);
    }

    public boolean postRunnable(Runnable runnable, long delay) {
        return delay <= 0 ? handler.post(runnable) : handler.postDelayed(runnable, delay);
    }

    public void cancelRunnable(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isCurrentThread() {
        return Thread.currentThread() == thread;
    }

    public void recycle() {
        thread.quit();
    }
}
