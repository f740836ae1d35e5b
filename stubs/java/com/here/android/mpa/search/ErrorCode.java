// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// the outcome of a search request.
package com.here.android.mpa.search;

public enum ErrorCode { NONE, INVALID_PARAMETERS }
