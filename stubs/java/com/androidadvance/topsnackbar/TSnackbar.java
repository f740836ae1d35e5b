// Stand-in for the TSnackbar library (com.androidadvance.topsnackbar), which no registry serves.
// Written from the app's calls: a bar with a message and an optional action button, added to the
// nearest CoordinatorLayout (or the content frame) above the given view on show(), removed again on
// dismiss(), by the action or when its duration runs out. Its views carry the ids that the app looks
// up by name (snackbar_text, snackbar_action), as the library's merged resources would.
package com.androidadvance.topsnackbar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class TSnackbar {

    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    public static class Callback {
        public static final int DISMISS_EVENT_ACTION = 1;
        public static final int DISMISS_EVENT_TIMEOUT = 2;
        public static final int DISMISS_EVENT_MANUAL = 3;

        public void onDismissed(TSnackbar snackbar, int event) {
        }

        public void onShown(TSnackbar snackbar) {
        }
    }

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final ViewGroup mParent;
    private final LinearLayout mView;
    private final TextView mText;
    private final Button mAction;
    private int mDuration;
    private Callback mCallback;
    private boolean mShown;
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            dismiss(Callback.DISMISS_EVENT_TIMEOUT);
        }
    };

    private TSnackbar(ViewGroup parent) {
        mParent = parent;
        Context context = parent.getContext();
        mView = new LinearLayout(context);
        mView.setOrientation(LinearLayout.HORIZONTAL);
        mText = new TextView(context);
        mText.setId(id(context, "snackbar_text"));
        mView.addView(mText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        mAction = new Button(context);
        mAction.setId(id(context, "snackbar_action"));
        mAction.setVisibility(View.GONE);
        mView.addView(mAction, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (parent instanceof CoordinatorLayout) {
            mView.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            mView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private static int id(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static TSnackbar make(View view, CharSequence text, int duration) {
        TSnackbar snackbar = new TSnackbar(findParent(view));
        snackbar.mText.setText(text);
        snackbar.mDuration = duration;
        return snackbar;
    }

    /** The nearest CoordinatorLayout, else the activity's content frame, else the topmost group. */
    private static ViewGroup findParent(View view) {
        ViewGroup fallback = null;
        while (view != null) {
            if (view instanceof CoordinatorLayout) {
                return (ViewGroup) view;
            }
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    return (ViewGroup) view;
                }
                fallback = (ViewGroup) view;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return fallback;
    }

    public View getView() {
        return mView;
    }

    public TSnackbar setDuration(int duration) {
        mDuration = duration;
        return this;
    }

    public TSnackbar setMaxWidth(int maxWidth) {
        if (maxWidth > 0) {
            mText.setMaxWidth(maxWidth);
        }
        return this;
    }

    public TSnackbar setAction(CharSequence text, final View.OnClickListener listener) {
        mAction.setText(text);
        mAction.setVisibility(View.VISIBLE);
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss(Callback.DISMISS_EVENT_ACTION);
            }
        });
        return this;
    }

    public TSnackbar setActionTextColor(int color) {
        mAction.setTextColor(color);
        return this;
    }

    public TSnackbar setCallback(Callback callback) {
        mCallback = callback;
        return this;
    }

    /**
     * True only from show() until dismissal here; in the library it also counts a bar still
     * waiting in the queue.
     */
    public boolean isShownOrQueued() {
        return mShown;
    }

    /**
     * Unlike the library, which queues bars through a manager so one shows at a time and animates
     * them in, this adds the bar at once with no queue or animation and calls onShown straight
     * away.
     */
    public void show() {
        if (mView.getParent() == null) {
            mParent.addView(mView);
        }
        boolean first = !mShown;
        mShown = true;
        sHandler.removeCallbacks(mTimeout);
        if (mDuration != LENGTH_INDEFINITE) {
            long millis = mDuration == LENGTH_SHORT ? 1500 : mDuration == LENGTH_LONG ? 2750 : mDuration;
            sHandler.postDelayed(mTimeout, millis);
        }
        if (first && mCallback != null) {
            mCallback.onShown(this);
        }
    }

    public void dismiss() {
        dismiss(Callback.DISMISS_EVENT_MANUAL);
    }

    /**
     * Removal and onDismissed happen at once here, where the library removes the bar after its
     * exit animation.
     */
    private void dismiss(int event) {
        sHandler.removeCallbacks(mTimeout);
        if (!mShown) {
            return;
        }
        mShown = false;
        if (mView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        if (mCallback != null) {
            mCallback.onDismissed(this, event);
        }
    }
}
