/*
 * Hosts the paycheck list inside a navigation drawer and, as PaycheckListFragment's Callbacks,
 * turns a tapped paycheck id into a PaycheckDetailActivity launch.
 */
package com.tordevio.app.payroll;

import android.content.Intent;
import android.os.Bundle;

import androidx.drawerlayout.widget.DrawerLayout;

import com.tordevio.app.InjectingActionBarDrawerActivity;
import com.tordevio.app.R;

/**
 * The driver's paychecks (the drawer's payroll item); a tapped paycheck opens its details.
 */
public class PaycheckListActivity extends InjectingActionBarDrawerActivity
    implements PaycheckListFragment.Callbacks {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_paycheck_list);
    setTitle(R.string.title_payroll);
    if (savedInstanceState == null) {
      setupNavigationDrawer();
    }
  }

  @Override
  protected DrawerLayout getDrawerLayoutView() {
    return (DrawerLayout) findViewById(R.id.drawer_layout);
  }

  @Override
  public void onPaycheckSelected(long id) {
    Intent intent = new Intent(this, PaycheckDetailActivity.class);
    // Stored under the key PaycheckDetailActivity reads in its onCreate.
    intent.putExtra(PaycheckDetailActivity.ARG_LINE_ITEM_ID, id);
    startActivity(intent);
    // Called after startActivity so the opening transition slides in from the left.
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
  }
}
