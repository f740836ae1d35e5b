package com.tordevio.app.feedback;

import android.content.Context;

import com.tordevio.app.Prefs;

import net.hockeyapp.android.FeedbackActivity;
import net.hockeyapp.android.FeedbackManagerListener;
import net.hockeyapp.android.objects.FeedbackMessage;

/*
 * Listener for answered route feedback. When feedback is answered it shows a
 * notification that opens the feedback activity.
 */
public class RouteFeedbackListener extends FeedbackManagerListener {
    public Context mContext;

    public RouteFeedbackListener(Context context) {
        mContext = context;
    }

    /**
     * Invoked when the feedback (the dev reply) has been received.
     */
    public boolean feedbackAnswered(FeedbackMessage feedback) {
        String token = feedback.getToken();
        String hockey_url = EleosFeedbackActivity.getHockeyUrl(mContext);
        String uname = Prefs.getIdentity(mContext) != null ? Prefs.getIdentity(mContext).getUsername() : null;

        FeedbackNotification.showNotification(mContext, hockey_url, token, uname);
        return true;
    }

    /**
     * Provides the activity class used for feedback.
     * */
    public Class<? extends FeedbackActivity> getFeedbackActivityClass() {
        return EleosFeedbackActivity.class;
    }
}
