package com.taltanex.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

/**
 * Starts the platform services with the process and tells them when the app enters and leaves
 * the foreground, ends its session and crashes.
 */
public final class TaltaNexApplication extends Application
        implements Application.ActivityLifecycleCallbacks {
    private PlatformTelemetryManager telemetry;
    private int createdActivities;
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        telemetry = PlatformTelemetryManager.initialize(this);
        registerActivityLifecycleCallbacks(this);
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                telemetry.markCrashDetected();
                // reportDiagnostic masks personal data in the message and the stack trace.
                telemetry.reportDiagnostic("app", error.getClass().getSimpleName(),
                        error.getMessage(), Log.getStackTraceString(error),
                        "unhandled_exception", "critical");
                if (previous != null) previous.uncaughtException(thread, error);
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedState) {
        createdActivities++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) telemetry.onApplicationForeground();
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0) telemetry.onApplicationBackground();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (--createdActivities == 0) telemetry.finishSession();
    }
}
