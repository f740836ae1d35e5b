// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// anything a tap on the map can select.
package com.here.android.mpa.common;

public abstract class ViewObject {

    public enum Type { USER_OBJECT, PROXY_OBJECT }

    public abstract Type getBaseType();
}
