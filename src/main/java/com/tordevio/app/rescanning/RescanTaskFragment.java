package com.tordevio.app.rescanning;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tordevio.sdk.scanning.RescanManager;
import com.tordevio.sdk.scanning.RescanRequest;
import com.tordevio.sdk.scanning.event.SynchronizeEndedEvent;
import com.tordevio.sdk.scanning.event.SynchronizeFailedEvent;
import com.tordevio.sdk.util.inject.InjectingFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Headless and retained: fetches the open rescan requests through RescanManager and keeps those of
 * one load across activity recreation. The host gets them through Callbacks.onLoadComplete.
 */
public class RescanTaskFragment extends InjectingFragment {
    protected static final String ARG_LOAD_ID = "ARG_LOAD_ID";

    public interface Callbacks {
        void onLoadComplete(List<RescanRequest> rescanRequests);
    }

    @Inject protected RescanManager mRescanManager;
    @Inject protected EventBus mEventBus;

    protected Callbacks mCallbacks;
    protected List<RescanRequest> mRescanRequests;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    public static RescanTaskFragment newInstance(String loadId) {
        RescanTaskFragment fragment = new RescanTaskFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOAD_ID, loadId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        mEventBus.register(this);
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mEventBus.unregister(this);
    }

    /**
     * The requests of the load, or null while none were fetched yet.
     */
    public List<RescanRequest> getRescanRequests() {
        return mRescanRequests;
    }

    public void refetch() {
        refresh();
    }

    /**
     * Forgets the kept requests and fetches them again from the server.
     */
    public void refresh() {
        mRescanRequests = null;
        mRescanManager.synchronize();
    }

    public void onEvent(SynchronizeEndedEvent event) {
        deliver();
    }

    /**
     * A failed fetch shows what the manager kept from the last one.
     */
    public void onEvent(SynchronizeFailedEvent event) {
        deliver();
    }

    protected void deliver() {
        String loadId = getArguments().getString(ARG_LOAD_ID);
        List<RescanRequest> requests = new ArrayList<RescanRequest>();
        for (RescanRequest request : mRescanManager.getRescanRequests()) {
            if (loadId == null || loadId.equals(request.getLoadId())) {
                requests.add(request);
            }
        }
        mRescanRequests = requests;
        // Posted, so the host's own handler of the same event (its progress state) runs first.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallbacks != null) {
                    mCallbacks.onLoadComplete(mRescanRequests);
                }
            }
        });
    }
}
