// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// where the map's copyright logo goes (the stand-in draws none).
package com.here.android.mpa.common;

public enum CopyrightLogoPosition { BOTTOM_RIGHT }
