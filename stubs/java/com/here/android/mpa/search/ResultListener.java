// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// receives the answer of a search request.
package com.here.android.mpa.search;

public interface ResultListener<T> {

    void onCompleted(T data, ErrorCode error);
}
