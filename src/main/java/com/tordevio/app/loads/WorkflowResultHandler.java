/*
 * Holds the load whose activity results it handles. When an action screen returns resultCode 1, it
 * stamps the load or stop as action-triggered, saves the load through LoadManager, and starts a
 * main-thread timer that posts UpdateLoadsEvent after ActionUtil.ACTION_BUTTON_WAIT_TIME. setLoad
 * must be called before handle, which otherwise returns false. A feedback result copies the
 * feedback token from the HockeyApp SDK prefs onto the stop. destroy cancels the timer and nulls
 * the handler and context, so the object must not be used afterwards.
 */
package com.tordevio.app.loads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tordevio.app.action.ActionUtil;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.loads.event.UpdateLoadsEvent;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.loads.Stop;

import de.greenrobot.event.EventBus;

import java.util.Date;

import net.hockeyapp.android.utils.PrefsUtil;

/**
 * Turns activity results into load or stop state, choosing the target by request-code range. 6666
 * is the load, 7000 to 8887 a stop action, and 8888 upward stop feedback.
 */
public class WorkflowResultHandler {

	private static final String LOG_TAG = WorkflowResultHandler.class.getName();
	private Load mLoad;

	private Handler mWorkflowHandler;
	private Runnable mWorkflowRunnable;
	private LoadManager mLoadManager;
	private Context mContext;

	public WorkflowResultHandler(Context context, LoadManager loadManager) {
		mContext = context;
		mLoadManager = loadManager;
		mWorkflowHandler = new Handler(Looper.getMainLooper());
		// A single shared Runnable lets clearWorkflowTimer cancel every pending post of it at
		// once, even when several action results queued it before it fired.
		mWorkflowRunnable = new Runnable() {
			@Override
			public void run() {
				EventBus.getDefault().post(new UpdateLoadsEvent());
				Analytics.logEvent(Analytics.LoadsEvent.WORKFLOW_ACTION_UPDATE_TIMEOUT);
			}
		};
	}

	public void setLoad(Load load) {
		mLoad = load;
	}

	public Load getLoad() {
		return mLoad;
	}

	public void clearWorkflowTimer() {
		mWorkflowHandler.removeCallbacks(mWorkflowRunnable);
	}

	public void destroy() {
		clearWorkflowTimer();
		mWorkflowHandler = null;
		mContext = null;
	}

	/**
	 * @return true if the result was handled
	 */
	public boolean handle(int requestCode, int resultCode, Intent data) {

	boolean isHandled = false;
	if (mLoad == null) {
		Log.i(LOG_TAG, "No load set in WorkflowHandler.");
		return isHandled;
	}
	
    if (requestCode == LoadDetailActivity.LOAD_ACTION_BUTTON_RESULT_ID) {
      // Any other result code, such as a cancel, clears the triggered time, and the load is still
      // saved below.
      if (resultCode == 1) {

        mLoad.setActionTriggered(new Date());
        
        mWorkflowHandler.postDelayed(mWorkflowRunnable, ActionUtil.ACTION_BUTTON_WAIT_TIME);
        
        Analytics.logEvent(Analytics.LoadsEvent.WORKFLOW_ACTION_SPINNER);

      } else {

        mLoad.setActionTriggered(null);

      }

      mLoadManager.updateLoad(mLoad);

      isHandled = true;
      
    } else if (requestCode >= LoadDetailActivity.STOP_ACTION_BUTTON_RESULT_ID
        && requestCode < LoadDetailActivity.STARTING_FEEDBACK_RESULT_ID) {

      // The stop number is the offset from the stop-action base; for example, base + 4 targets
      // stop 4.
      int stopNumber = requestCode - LoadDetailActivity.STOP_ACTION_BUTTON_RESULT_ID;
      Stop stop = mLoad.getStop(stopNumber);
      if (stop == null) {
        Log.d(LOG_TAG, "Unable to find stop, cannot reset actionTriggered: " + stopNumber);
        // An unknown stop returns false without saving the load.
        return isHandled;
      }

      if (resultCode == 1) {

        stop.setActionTriggered(new Date());
        
        mWorkflowHandler.postDelayed(mWorkflowRunnable, ActionUtil.ACTION_BUTTON_WAIT_TIME);

        Analytics.logEvent(Analytics.LoadsEvent.WORKFLOW_ACTION_SPINNER);
        
      } else {

        stop.setActionTriggered(null);
        
      }

      mLoadManager.updateLoad(mLoad);
      
      isHandled = true;
      
    } else if (requestCode >= LoadDetailActivity.STARTING_FEEDBACK_RESULT_ID) {

	    // This branch changes the stop in memory only. It does not save the load or set isHandled,
	    // so handle returns false here.
	    String feedbackToken = PrefsUtil.getInstance().getFeedbackTokenFromPrefs(mContext);
	    int stopNumber = requestCode - LoadDetailActivity.STARTING_FEEDBACK_RESULT_ID;
	    
	    Log.d(LOG_TAG, "Found feedback token: " + feedbackToken + ", stopNumber: " + stopNumber);
	    
	    Stop stop = mLoad.getStop(stopNumber);
	    if (stop != null) {
	    	stop.setFeedbackToken(feedbackToken);
	    } else {
	        Log.d(LOG_TAG, "Unable to find stop, cannot set feedback token.");
	    }
    }
	return isHandled;
  }

}
