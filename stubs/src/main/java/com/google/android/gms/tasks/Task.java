// Stand-in for com.google.android.gms.tasks.Task (Play services Tasks API): every task of the
// stand-ins is complete when it is made; listeners still run later on the main looper, as the
// real ones do, and one bound to an activity does not run once that activity has stopped.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    final T result;
    final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (type.isInstance(exception)) throw type.cast(exception);
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    // Like the real one, a listener bound to an activity is removed when that activity stops.
    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        boolean[] stopped = {false};
        Application.ActivityLifecycleCallbacks watch = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStopped(Activity stopping) { stopped[0] = true; }
            @Override public void onActivityCreated(Activity created, Bundle state) {}
            @Override public void onActivityStarted(Activity started) {}
            @Override public void onActivityResumed(Activity resumed) {}
            @Override public void onActivityPaused(Activity paused) {}
            @Override public void onActivitySaveInstanceState(Activity saving, Bundle state) {}
            @Override public void onActivityDestroyed(Activity destroyed) {}
        };
        activity.registerActivityLifecycleCallbacks(watch);
        new Handler(Looper.getMainLooper()).post(() -> {
            activity.unregisterActivityLifecycleCallbacks(watch);
            if (!stopped[0]) listener.onComplete(this);
        });
        return this;
    }
}
