// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a catalog of one voice (US English text-to-speech, id 206) that "downloads" by installing it in
// memory; results arrive on the main thread after the call has returned.
package com.here.android.mpa.guidance;

import com.here.android.mpa.common.Engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class VoiceCatalog {

    public enum Error { NONE, UNKNOWN }

    public interface OnDownloadDoneListener {
        void onDownloadDone(Error error);
    }

    public interface OnProgressListener {
        void onProgress(int percent);
    }

    private static final List<VoicePackage> CATALOG =
            Collections.singletonList(new VoicePackage(206, "1.0", "eng", true));
    private static VoiceCatalog sInstance;

    private final int mGeneration = Engine.generation();

    private final java.util.Map<Long, VoiceSkin> mLocal = new LinkedHashMap<>();
    private List<VoicePackage> mCatalog;
    private OnProgressListener mProgressListener;

    public static synchronized VoiceCatalog getInstance() {
        if (sInstance == null || sInstance.mGeneration != Engine.generation()) {
            sInstance = new VoiceCatalog();
        }
        return sInstance;
    }

    public void downloadCatalog(final OnDownloadDoneListener listener) {
        Engine.handler().post(() -> {
            mCatalog = CATALOG;
            listener.onDownloadDone(Error.NONE);
        });
    }

    /** Null until downloadCatalog() has completed. */
    public List<VoicePackage> getCatalogList() {
        return mCatalog;
    }

    public List<VoiceSkin> getLocalVoiceSkins() {
        return new ArrayList<>(mLocal.values());
    }

    public VoiceSkin getLocalVoiceSkin(long id) {
        return mLocal.get(id);
    }

    public void setOnProgressEventListener(OnProgressListener listener) {
        mProgressListener = listener;
    }

    /** False when the id is not in the catalog. */
    public boolean downloadVoice(final long id, final OnDownloadDoneListener listener) {
        for (final VoicePackage voice : CATALOG) {
            if (voice.getId() == id) {
                Engine.handler().post(() -> {
                    if (mProgressListener != null) {
                        mProgressListener.onProgress(100);
                    }
                    mLocal.put(id, new VoiceSkin(id, voice.getVersion()));
                    listener.onDownloadDone(Error.NONE);
                });
                return true;
            }
        }
        return false;
    }
}
