// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// told when the map's view changes size.
package com.here.android.mpa.mapping;

public interface OnMapRenderListener {

    void onSizeChanged(int width, int height);

    class OnMapRenderListenerAdapter implements OnMapRenderListener {
        @Override
        public void onSizeChanged(int width, int height) {
        }
    }
}
