/*
 * Hosts PaycheckDetailFragment for the line item id passed in ARG_LINE_ITEM_ID, under the payroll
 * title; the action bar's home button finishes with a slide-out-right animation.
 */
package com.tordevio.app.payroll;

import android.os.Bundle;
import android.view.MenuItem;

import com.tordevio.app.InjectingActionBarMotionActivity;
import com.tordevio.app.R;

/**
 * One paycheck, named by ARG_LINE_ITEM_ID.
 */
public class PaycheckDetailActivity extends InjectingActionBarMotionActivity {

  public static final String ARG_LINE_ITEM_ID = "ARG_LINE_ITEM_ID";
  protected static final String TAG_DETAIL_FRAGMENT = "TAG_PAYCHECK_DETAIL_FRAGMENT";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_paycheck_detail);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setTitle(R.string.title_payroll);
    // On recreation the tagged fragment is restored by the fragment manager, so it is added only
    // once.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.paycheck_detail_container,
              PaycheckDetailFragment.newInstance(getIntent().getLongExtra(ARG_LINE_ITEM_ID, 0L)),
              TAG_DETAIL_FRAGMENT)
          .commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      // Called after finish() so the closing transition uses these animations.
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
