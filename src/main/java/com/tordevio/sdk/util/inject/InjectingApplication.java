package com.tordevio.sdk.util.inject;

import java.util.ArrayList;
import java.util.List;

import dagger.ObjectGraph;

/**
 * Application that builds the Dagger object graph from getModules() when it is created. Activities,
 * fragments, services and managers inject themselves from this graph. It also holds the tint colour
 * (the identity's primary colour) that screens draw their accents in.
 */
public class InjectingApplication extends android.app.Application {
    /**
     * Used when no identity colour is set, so getTintColor() always answers a colour that
     * Color.parseColor accepts.
     */
    public static final String DEFAULT_TINT_COLOR = "#1976D2";

    private ObjectGraph mObjectGraph;
    private String mTintColor;

    @Override
    public void onCreate() {
        super.onCreate();
        mObjectGraph = ObjectGraph.create(getModules().toArray());
    }

    public ObjectGraph getObjectGraph() {
        return mObjectGraph;
    }

    /**
     * Subclasses add their modules to this list.
     */
    protected List<Object> getModules() {
        return new ArrayList<Object>();
    }

    public void inject(Object object) {
        mObjectGraph.inject(object);
    }

    /**
     * The tint colour as "#rrggbb"; the default colour when none (or an empty one) is set.
     */
    public String getTintColor() {
        return mTintColor != null && mTintColor.trim().length() > 0 ? mTintColor : DEFAULT_TINT_COLOR;
    }

    public void setTintColor(String tintColor) {
        mTintColor = tintColor;
    }
}
