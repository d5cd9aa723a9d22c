/*
 * Keeps one process-wide application Context for code that has no Context of its own. init stores
 * the application context of the Context it is given, and getContext goes through the single
 * static instance to resolveContext. If nothing was stored, resolveContext asks the hidden
 * AppGlobals.getInitialApplication method through reflection and caches what it gets. getContext
 * throws IllegalStateException only when both routes yield null.
 */
package com.samsung.wear.contacts.sync.calllog2;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.util.Log;

public class AppContextHolder {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    @SuppressLint("StaticFieldLeak")
    private static AppContextHolder instance = new AppContextHolder();

    // Falls back to the hidden AppGlobals API when no context was registered
    @SuppressLint({"PrivateApi", "SecDirectUseOfAndroidLog"})
    private static Application fetchApplicationViaReflection() {
        Application resolved = null;
        try {
            Log.w("ContactsApplication", "context : null ,Try get context using hidden api ");
            resolved = (Application)
                    Class.forName("android.app.AppGlobals").getMethod("getInitialApplication", new Class[0])
                            .invoke(null, null);
        } catch (Exception reflectionError) {
            Log.e("ContactsApplication", "Impossible to getApplicationUsingReflection " + reflectionError.getMessage());
        }
        return resolved;
    }

    public static Context getContext() {
        return instance.resolveContext();
    }

    @SuppressLint("SecDirectUseOfAndroidLog")
    public static void init(Context applicationContext) {
        // Both the argument and its application context must be non-null, or the call is ignored
        // and any earlier value stays, so passing null never clears the stored context.
        if (applicationContext != null && applicationContext.getApplicationContext() != null) {
            appContext = applicationContext.getApplicationContext();
        }
    }

    public Context resolveContext() {
        if (appContext == null) {
            // A non-null reflection result is cached in the same static field, so later calls skip
            // the lookup; while it keeps returning null, every call retries it.
            appContext = fetchApplicationViaReflection();
        }
        if (appContext == null) {
            throw new IllegalStateException();
        }
        return appContext;
    }
}
