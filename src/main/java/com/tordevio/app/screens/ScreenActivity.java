/*
 * Shows one screen of cards. A ScreenFragment draws them, and a headless ScreenTaskFragment,
 * created with the screen code from the intent, loads the Screen and reports it back through
 * onScreenLoaded. On first creation the activity also starts a conversation sync. Each sync
 * outcome event sets mSynced and reloads the screen, and so does every resume. A null screen
 * becomes the error text only once mSynced is set, so until then the fragment keeps its spinner.
 */
package com.tordevio.app.screens;

import android.os.Bundle;

import androidx.drawerlayout.widget.DrawerLayout;

import com.tordevio.app.InjectingActionBarDrawerActivity;
import com.tordevio.app.R;
import com.tordevio.app.action.ActionHelper;
import com.tordevio.sdk.messaging.event.SynchronizeFailedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeSucceededEvent;
import com.tordevio.sdk.messaging.forms.Screen;

/**
 * A screen that the identity's menu names by its code (extra ActionHelper.ARG_SCREEN_CODE): its
 * cards, read from the synced screens. A missing screen syncs first, then shows an error.
 */
public class ScreenActivity extends InjectingActionBarDrawerActivity implements ScreenTaskFragment.Callbacks {
  protected static final String TAG_SCREEN_FRAGMENT = "TAG_SCREEN_FRAGMENT";
  protected static final String TAG_TASK_FRAGMENT = "TAG_TASK_FRAGMENT";

  /**
   * False until a sync success or failure event arrives, and false again in every new instance of
   * the activity.
   */
  protected boolean mSynced;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_drawer_fragment);
    // Only on first creation: after recreation the fragment manager restores both fragments under
    // their tags, so adding them again would duplicate them.
    if (savedInstanceState == null) {
      setupNavigationDrawer();
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.fragment_container, new ScreenFragment(), TAG_SCREEN_FRAGMENT)
          .add(ScreenTaskFragment.newInstance(getIntent().getStringExtra(ActionHelper.ARG_SCREEN_CODE)), TAG_TASK_FRAGMENT)
          .commit();
      mConversationManager.sync(false);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    ((ScreenTaskFragment) getSupportFragmentManager().findFragmentByTag(TAG_TASK_FRAGMENT)).refresh();
  }

  @Override
  protected DrawerLayout getDrawerLayoutView() {
    return (DrawerLayout) findViewById(R.id.drawer_layout);
  }

  @Override
  public void onScreenLoaded(Screen screen) {
    ScreenFragment fragment = (ScreenFragment) getSupportFragmentManager().findFragmentByTag(TAG_SCREEN_FRAGMENT);
    if (screen != null) {
      setTitle(screen.getName());
      fragment.setAdapter(new ScreenCardAdapter(this, screen.getDefinition()));
    } else if (mSynced) {
      fragment.setMessage(getString(R.string.screen_error));
    }
  }

  /**
   * Failure is handled like success, because either way the wait is over. An unknown code then
   * shows the error instead of a spinner.
   */
  public void onEventMainThread(SynchronizeSucceededEvent event) {
    mSynced = true;
    ((ScreenTaskFragment) getSupportFragmentManager().findFragmentByTag(TAG_TASK_FRAGMENT)).refresh();
  }

  public void onEventMainThread(SynchronizeFailedEvent event) {
    mSynced = true;
    ((ScreenTaskFragment) getSupportFragmentManager().findFragmentByTag(TAG_TASK_FRAGMENT)).refresh();
  }
}
