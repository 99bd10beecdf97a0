// Stand-in for the CAS mediation SDK's ContextService: the application context, and the app's
// activity on screen (followed through the application's activity callbacks). Java, because the
// first commit reads the activity both as getActivityOrNull() and as a property.
package com.velvovik.internal.services;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class ContextService {
    private volatile Context context;
    private volatile WeakReference<Activity> activity;
    private boolean following;

    public Context getContext() { return context; }

    public void setContext(Context value) {
        context = value;
        if (value instanceof Application && !following) {
            following = true;
            ((Application) value).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity a, Bundle state) {}

                @Override public void onActivityStarted(Activity a) {}

                @Override public void onActivityResumed(Activity a) { activity = new WeakReference<>(a); }

                @Override public void onActivityPaused(Activity a) {}

                @Override public void onActivityStopped(Activity a) {}

                @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}

                @Override public void onActivityDestroyed(Activity a) {
                    if (getActivityOrNull() == a) activity = null;
                }
            });
        }
    }

    public Activity getActivityOrNull() { return activity != null ? activity.get() : null; }
}
