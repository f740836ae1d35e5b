// Stand-in for the Foreground library (com.sjl.foreground), which no registry serves. Written from the
// app's calls: it counts the app's started activities through ActivityLifecycleCallbacks and tells its
// listeners when the first one starts (foreground) and when the last one stops (background).
package com.sjl.foreground;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    /** What addListener() hands back: the registration of one listener. */
    public class Binding {
        private final Listener mListener;

        Binding(Listener listener) {
            mListener = listener;
        }

        public void unbind() {
            mListeners.remove(mListener);
        }
    }

    private static Foreground sInstance;

    private final Application mApplication;
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private int mStarted;

    private Foreground(Application application) {
        mApplication = application;
    }

    /** Once per application. */
    public static Foreground init(Application application) {
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new Foreground(application);
            application.registerActivityLifecycleCallbacks(sInstance);
        }
        return sInstance;
    }

    public static Foreground get() {
        if (sInstance == null) {
            throw new IllegalStateException("Foreground is not initialised, call init() first");
        }
        return sInstance;
    }

    public boolean isForeground() {
        return mStarted > 0;
    }

    public Binding addListener(Listener listener) {
        mListeners.add(listener);
        return new Binding(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mStarted++ == 0) {
            for (Listener listener : mListeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mStarted > 0 && --mStarted == 0) {
            for (Listener listener : mListeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
