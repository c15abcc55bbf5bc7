/*
 * Application entry point. It stores the application context for static access, registers the
 * lifecycle callback that tracks activities for FinishActivityManager, and starts crash handling
 * and logcat capture when the process starts.
 */
package com.talraro.unitelavie;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.talraro.unitelavie.crash.CrashHandler;
import com.talraro.unitelavie.manager.FinishActivityManager;
import com.talraro.unitelavie.utils.LogcatHelper;

public class UniteLAVIEApplication extends Application {

    /**
     * The application context, which lives as long as the process, so holding it statically does
     * not leak an activity. Null until onCreate has run.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the calls below, so anything they run already finds getContext non-null.
        sContext = getApplicationContext();

        // The only registration of the callback that feeds FinishActivityManager's activity stack.
        registerActivityLifecycleCallbacks(new FinishActivityManager.UniteLAVIELifecycleCallback());
        // Crash handling is set up before logcat capture starts, and both are given this
        // application instance.
        CrashHandler.getInstance().init(this);
        LogcatHelper.getInstance().start(this);
    }
}
