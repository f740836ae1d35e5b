/*
 * Hosts one NewsDetailFragment built from the launching intent's extras, and makes Up act as Back
 * so both leave with the slide-out-right animation.
 */
package com.tordevio.app.news;

import android.os.Bundle;

import com.tordevio.app.InjectingActionBarMotionActivity;
import com.tordevio.app.R;

/**
 * One news item on phones (NewsDetailFragment), from the extras ARG_NEWS_ITEM_ID,
 * ARG_NEWS_FEED_SLUG and ARG_NEWS_AUTO_PLAY.
 */
public class NewsDetailActivity extends InjectingActionBarMotionActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fragment);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // After recreation the fragment manager restores the fragment already in the container, so
    // adding one here again would replace it needlessly.
    if (savedInstanceState == null) {
      // A missing id extra is passed on as 0.
      long id = getIntent().getLongExtra(NewsDetailFragment.ARG_NEWS_ITEM_ID, 0);
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.fragment_container, NewsDetailFragment.newInstance(
              getIntent().getStringExtra(NewsDetailFragment.ARG_NEWS_FEED_SLUG), id,
              getIntent().getBooleanExtra(NewsDetailFragment.ARG_NEWS_AUTO_PLAY, false)))
          .commit();
    }
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Set after super.onBackPressed() so the finishing transition uses these animations.
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
  }
}
