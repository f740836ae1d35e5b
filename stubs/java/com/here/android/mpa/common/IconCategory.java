// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// the map's built-in icon groups (the stand-in draws none).
package com.here.android.mpa.common;

public enum IconCategory { ALL }
