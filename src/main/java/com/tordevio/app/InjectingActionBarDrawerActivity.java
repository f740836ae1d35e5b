package com.tordevio.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.tordevio.app.action.ActionHelper;
import com.tordevio.app.action.DrawerItem;
import com.tordevio.app.action.DrawerListFragment;
import com.tordevio.app.geotab.HOSActivity;
import com.tordevio.app.inmotion.InMotionEvent;
import com.tordevio.app.inmotion.InMotionState;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.auth.event.LogoutEvent;
import com.tordevio.sdk.auth.event.VerifyFailedEvent;
import com.tordevio.sdk.auth.event.VerifySucceededEvent;
import com.tordevio.sdk.util.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens with the navigation drawer. The drawer lists the signed-in identity's menu
 * through DrawerListFragment; a submenu opens as a further list with the submenu's label as its
 * header (Back returns), and any other item opens its screen through ActionHelper or, for logout,
 * ends the session. The drawer disables the items that must not be used while the truck is in
 * motion, on a screen that is not covered by the lock (the settings screen).
 */
public abstract class InjectingActionBarDrawerActivity extends InjectingActionBarMotionActivity
    implements DrawerListFragment.Callbacks {
  private static final String LOG_TAG = InjectingActionBarDrawerActivity.class.getName();

  protected static final String TAG_DRAWER_MENU = "TAG_DRAWER_MENU";
  protected static final String BACK_STACK_SUBMENU = "DRAWER_SUBMENU";
  private static final int DRAWER_WIDTH_DP = 280;

  protected ActionBarDrawerToggle mDrawerToggle;

  /**
   * The DrawerLayout of the screen's layout, or null when the layout has none.
   */
  protected abstract DrawerLayout getDrawerLayoutView();

  @Override
  public void onContentChanged() {
    super.onContentChanged();
    // A restored drawer list needs its panel before the fragment manager puts its view there.
    if (getSupportFragmentManager().findFragmentById(R.id.drawer_menu_container) != null) {
      getDrawerContainer();
    }
  }

  /**
   * The drawer panel inside the screen's DrawerLayout, added on first use; null without a
   * DrawerLayout.
   */
  protected ViewGroup getDrawerContainer() {
    DrawerLayout drawerLayout = getDrawerLayoutView();
    if (drawerLayout == null) {
      return null;
    }
    ViewGroup container = (ViewGroup) drawerLayout.findViewById(R.id.drawer_menu_container);
    if (container == null) {
      container = new FrameLayout(this);
      container.setId(R.id.drawer_menu_container);
      container.setBackgroundColor(Color.WHITE);
      container.setClickable(true);
      int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DRAWER_WIDTH_DP,
          getResources().getDisplayMetrics());
      drawerLayout.addView(container, new DrawerLayout.LayoutParams(width,
          ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
    }
    return container;
  }

  /**
   * Fills the drawer with the stored identity's menu and puts the drawer toggle in the action bar.
   * Subclasses call it on a fresh start; the fragment manager restores it afterwards.
   */
  protected void setupNavigationDrawer() {
    if (getDrawerContainer() == null) {
      return;
    }
    Authentication identity = Prefs.getIdentity(this);
    showMenu(identity != null ? identity.getMenu() : null);
    setupDrawerToggle();
    // The answer (UnreadCountLoadedEvent) puts the unread count on the messages item.
    mConversationManager.loadUnreadCount();
  }

  private void showMenu(List<Action> menu) {
    FragmentManager fm = getSupportFragmentManager();
    if (fm.isStateSaved()) {
      return;
    }
    fm.popBackStackImmediate(BACK_STACK_SUBMENU, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    ArrayList<DrawerItem> items = DrawerItem.fromActions(menu);
    fm.beginTransaction()
        .replace(R.id.drawer_menu_container,
            DrawerListFragment.newInstance(items, 0, mInMotionState), TAG_DRAWER_MENU)
        .commitNow();
  }

  private void setupDrawerToggle() {
    DrawerLayout drawerLayout = getDrawerLayoutView();
    if (mDrawerToggle != null || drawerLayout == null || getSupportActionBar() == null) {
      return;
    }
    mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open,
        R.string.drawer_close);
    drawerLayout.addDrawerListener(mDrawerToggle);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    mDrawerToggle.syncState();
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // After recreation only the restored list is there; its toggle is made again.
    if (hasDrawerMenu()) {
      setupDrawerToggle();
    }
    if (mDrawerToggle != null) {
      mDrawerToggle.syncState();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (mDrawerToggle != null) {
      mDrawerToggle.onConfigurationChanged(newConfig);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  protected void closeDrawer() {
    DrawerLayout drawerLayout = getDrawerLayoutView();
    if (drawerLayout != null) {
      drawerLayout.closeDrawer(GravityCompat.START);
    }
  }

  @Override
  public void onItemClicked(ListView listView, int position, View v, DrawerItem item) {
    // The header row has no item; disabled items do nothing.
    if (item == null || item.isDisabled() || item.getType() == null) {
      return;
    }
    switch (item.getType()) {
      case SUBMENU:
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.drawer_menu_container,
                DrawerListFragment.newInstance(item.getSubmenuItems(),
                    getSupportFragmentManager().getBackStackEntryCount() + 1, mInMotionState,
                    item.getLabel()))
            .addToBackStack(BACK_STACK_SUBMENU)
            .commit();
        return;
      case LOGOUT:
        closeDrawer();
        logout();
        return;
      default:
        closeDrawer();
        Intent intent = ActionHelper.buildIntentForAction(this, item.getAction(), null);
        if (intent == null) {
          return;
        }
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Log.w(LOG_TAG, "No activity for " + item.getType() + ": " + e.getMessage());
        }
    }
  }

  /**
   * As the settings screen's logout: through the HOS screen when the identity must also leave the
   * HOS provider, otherwise LogoutEvent.
   */
  protected void logout() {
    Authentication identity = Prefs.getIdentity(this);
    if (identity != null && identity.shouldLogoutGeotab()) {
      Intent intent = new Intent(this, HOSActivity.class);
      intent.putExtra("ARG_CALLING_ACTIVITY", getClass().getName());
      intent.putExtra("ARG_LOGOUT", true);
      startActivity(intent);
    } else {
      mEventBus.post(new LogoutEvent());
    }
  }

  /**
   * Besides the lock, the drawer is rebuilt when the motion state changes, so the items locked
   * while driving are disabled or enabled again.
   */
  @Override
  public void onEvent(final InMotionEvent event) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          onEvent(event);
        }
      });
      return;
    }
    InMotionState previous = mInMotionState;
    super.onEvent(event);
    if (previous != mInMotionState && hasDrawerMenu()) {
      Authentication identity = Prefs.getIdentity(this);
      showMenu(identity != null ? identity.getMenu() : null);
    }
  }

  /**
   * A verified identity may carry a changed menu.
   */
  public void onEvent(VerifySucceededEvent event) {
    if (event.getAuthentication() != null && hasDrawerMenu()) {
      showMenu(event.getAuthentication().getMenu());
    }
  }

  public void onEvent(VerifyFailedEvent event) {
    Log.d(LOG_TAG, "Verify failed");
  }

  private boolean hasDrawerMenu() {
    return getDrawerLayoutView() != null
        && getSupportFragmentManager().findFragmentById(R.id.drawer_menu_container) != null;
  }
}
