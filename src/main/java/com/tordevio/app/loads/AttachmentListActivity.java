/*
 * Lists the attachments of one load. onCreate looks up the Load named by the ARG_LOAD_ID extra
 * through the injected LoadManager, and each onResume gives the list fragment a new
 * AttachmentRecyclerAdapter over that Load's attachments. Videos started from the adapter return
 * here with VIDEO_ATTACHMENT_REQUEST_CODE, and their result is saved as a video event.
 */
package com.tordevio.app.loads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.tordevio.app.InjectingActionBarMotionActivity;
import com.tordevio.app.R;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.messaging.forms.VideoEvent;

import javax.inject.Inject;

public class AttachmentListActivity extends InjectingActionBarMotionActivity {
  private static final String LOG_TAG = AttachmentListActivity.class.getName ();

  public static final String ARG_LOAD_ID = "ARG_LOAD_ID";
  /**
   * The adapter starts VideoActivity with this same code, which is how onActivityResult recognises
   * a playback result.
   */
  public static final int VIDEO_ATTACHMENT_REQUEST_CODE = 777;

  private Load             mLoad;
  private String           mLoadId;
  @Inject
  protected LoadManager    mLoadManager;

  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);
    setContentView (R.layout.activity_attachment_list);

    getSupportActionBar ().setDisplayHomeAsUpEnabled (true);
    getSupportActionBar ().setHomeButtonEnabled (true);

    // Without the extra, mLoad stays null and showList leaves the list empty.
    if(getIntent ().hasExtra (ARG_LOAD_ID)) {
      mLoadId = getIntent ().getStringExtra (ARG_LOAD_ID);
      mLoad = mLoadManager.getLoad (mLoadId);
    }
  }

  @Override
  public void onResume () {
    super.onResume ();
    showList ();
  }

  @Override
  public void onActivityResult (int requestCode, int resultCode, Intent data) {
    super.onActivityResult (requestCode, resultCode, data);

    // Only successful results for the video request are handled; other codes just reach super.
    if ((requestCode == VIDEO_ATTACHMENT_REQUEST_CODE) && (resultCode == Activity.RESULT_OK)) {
      String status = data.getStringExtra ("COMPLETION_EXTRA");
      // Falls back to 0 when the result carries no VIDEO_ID.
      long video_id = data.getLongExtra ("VIDEO_ID", 0l);
      Log.d (LOG_TAG, "Received result, completion: " + status + ", " + video_id);
      // Only "COMPLETE" maps to COMPLETE; any other status, null included, becomes PARTIAL, and
      // calling equals on the constant keeps a null status from throwing.
      VideoEvent.Type video_status = "COMPLETE".equals (status) ? VideoEvent.Type.COMPLETE : VideoEvent.Type.PARTIAL;

      //now that we have the video_id, go ahead and store the event
      mConversationManager.saveVideoEvent (video_id, video_status);
    }
  }

  @Override
  public boolean onOptionsItemSelected (MenuItem item) {
    // The action bar's Up button behaves like the back button.
    if(item.getItemId () == android.R.id.home) {
      super.onBackPressed ();
      return true;
    }
    return super.onOptionsItemSelected (item);
  }

  protected AttachmentRecyclerFragment getListFragment() {
    FragmentManager fm = getSupportFragmentManager ();
    // The fragment is declared in activity_attachment_list under this id and is cast to the list
    // fragment type.
    return (AttachmentRecyclerFragment) fm.findFragmentById (R.id.fragment_attachment_list);
  }

  private void showList () {
    if(mLoad != null) {
      getListFragment ().setAdapter (new AttachmentRecyclerAdapter (this, mLoad.getAttachments ()));
    }
  }
}
