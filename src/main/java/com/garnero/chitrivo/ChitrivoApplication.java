/*
 * Initializes usage analytics once, when the application process starts.
 */
package com.garnero.chitrivo;

import android.app.Application;

public final class ChitrivoApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        UsageAnalytics.init(this);
    }
}
