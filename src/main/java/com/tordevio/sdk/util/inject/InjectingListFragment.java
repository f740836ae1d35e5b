package com.tordevio.sdk.util.inject;

import android.app.Activity;

/**
 * Injects its @Inject fields from the application's object graph when it is attached, so they
 * are set by the time a subclass's onAttach continues after super.onAttach.
 */
public class InjectingListFragment extends androidx.fragment.app.ListFragment {

    @Override
    public void onAttach(Activity activity) {
        ((InjectingApplication) activity.getApplication()).inject(this);
        super.onAttach(activity);
    }
}
