package com.tordevio.app.loads;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tordevio.app.R;
import com.tordevio.app.loads.event.RequestWeatherEvent;
import com.tordevio.app.loads.event.WeatherStateChangeEvent;
import com.tordevio.app.routing.DifficultManeuver;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.loads.Stop;
import com.tordevio.sdk.loads.WeatherData;
import com.tordevio.sdk.loads.WeatherManager;
import com.tordevio.sdk.loads.event.WeatherDataReceivedEvent;
import com.tordevio.sdk.util.inject.InjectingFragment;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

/**
 * The stop cards of a load: one child StopFragment per stop, in stop order, tagged by stop number.
 * It fetches the stops' weather while the weather switch is on and hands each card its data, and
 * shows the trip planner's difficult maneuvers on the card of the stop the truck is heading for.
 */
public class StopListFragment extends InjectingFragment {
  private static final String LOG_TAG = StopListFragment.class.getName();

  public static final String ARG_LOAD = "ARG_LOAD";
  protected static final String TAG_STOP_PREFIX = "TAG_STOP_";

  @Inject protected EventBus mEventBus;
  @Inject protected LoadManager mLoadManager;
  @Inject protected WeatherManager mWeatherManager;

  protected Load mLoad;
  protected boolean mShowWeather;
  protected boolean mWeatherRequested;
  protected List<DifficultManeuver> mViewManeuvers;
  protected List<DifficultManeuver> mAvoidManeuvers;
  protected List<DifficultManeuver> mIgnoreManeuvers;

  public static StopListFragment newInstance(Load load) {
    StopListFragment fragment = new StopListFragment();
    Bundle args = new Bundle();
    args.putParcelable(ARG_LOAD, load);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mLoad = getArguments().getParcelable(ARG_LOAD);
    mShowWeather = mLoad != null && mLoad.isWeatherShown();
    mEventBus.register(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mEventBus.unregister(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_stop_list, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Restored children are kept; a first view gets one card per stop.
    if (savedInstanceState == null) {
      addStopFragments();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The cards' views exist by now, so the weather and maneuver state is applied to them.
    applyWeather();
    applyManeuvers();
    if (mShowWeather && !mWeatherRequested) {
      fetchWeather();
    }
  }

  protected void addStopFragments() {
    if (mLoad == null) {
      return;
    }
    FragmentManager fm = getChildFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    for (androidx.fragment.app.Fragment f : fm.getFragments()) {
      ft.remove(f);
    }
    for (Stop stop : mLoad.getSortedStopList()) {
      ft.add(R.id.stop_list_container, StopFragment.create(mLoad, stop, stop.getStopTypeLabel()),
          TAG_STOP_PREFIX + stop.getStopNumber());
    }
    ft.commit();
  }

  /**
   * The card of the stop with this number, or null.
   */
  public StopFragment getStopFragment(Long stopNumber) {
    if (stopNumber == null || !isAdded()) {
      return null;
    }
    return (StopFragment) getChildFragmentManager().findFragmentByTag(TAG_STOP_PREFIX + stopNumber);
  }

  /**
   * The card at this index of the sorted stop list, or null.
   */
  public StopFragment getStopFragment(int index) {
    if (mLoad == null) {
      return null;
    }
    List<Stop> stops = mLoad.getSortedStopList();
    if (index < 0 || index >= stops.size()) {
      return null;
    }
    return getStopFragment(stops.get(index).getStopNumber());
  }

  /**
   * Redraws each card from the new load; a changed set of stops rebuilds the cards.
   */
  public void updateStops(Load load) {
    mLoad = load;
    if (load == null || !isAdded()) {
      return;
    }
    List<Stop> stops = load.getSortedStopList();
    boolean same = getChildFragmentManager().getFragments().size() == stops.size();
    for (Stop stop : stops) {
      StopFragment fragment = getStopFragment(stop.getStopNumber());
      if (fragment == null || fragment.getView() == null) {
        same = false;
        break;
      }
    }
    if (!same) {
      addStopFragments();
      return;
    }
    for (Stop stop : stops) {
      getStopFragment(stop.getStopNumber()).updateActions(load, stop);
    }
    applyWeather();
    applyManeuvers();
  }

  /**
   * Shows or hides the weather of every stop; showing it fetches the current weather.
   */
  public void toggleWeather(boolean show) {
    Log.d(LOG_TAG, "toggleWeather(): " + show);
    mShowWeather = show;
    if (mLoad == null) {
      return;
    }
    for (Stop stop : mLoad.getSortedStopList()) {
      stop.setShowWeather(show);
      mEventBus.post(new WeatherStateChangeEvent(stop.getStopNumber(), show));
    }
    applyWeather();
    if (show && isResumed()) {
      fetchWeather();
    }
  }

  protected void fetchWeather() {
    if (mLoad == null) {
      return;
    }
    mWeatherRequested = true;
    for (Stop stop : mLoad.getSortedStopList()) {
      StopFragment fragment = getStopFragment(stop.getStopNumber());
      if (fragment != null && fragment.getView() != null) {
        fragment.loadingWeather();
      }
    }
    String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    mWeatherManager.execute(mLoad.getSortedStopList(), date);
  }

  /**
   * Each card shows or hides its weather; a card whose stop holds data shows it.
   */
  protected void applyWeather() {
    if (mLoad == null) {
      return;
    }
    for (Stop stop : mLoad.getSortedStopList()) {
      StopFragment fragment = getStopFragment(stop.getStopNumber());
      if (fragment != null && fragment.getView() != null && fragment.mStop != null) {
        fragment.toggleWeather(mShowWeather);
        if (mShowWeather && stop.getWeatherData() != null) {
          fragment.updateWeather(stop.getWeatherData());
        }
      }
    }
  }

  /**
   * The weather list follows the order of the stops sent; null means the request failed and each
   * card shows its error state, which can be tapped to try again.
   */
  public void onEventMainThread(WeatherDataReceivedEvent event) {
    if (mLoad == null || !mWeatherRequested) {
      return;
    }
    List<WeatherData> weather = event.getWeather();
    List<Stop> stops = mLoad.getSortedStopList();
    for (int i = 0; i < stops.size(); i++) {
      WeatherData data = weather != null && i < weather.size() ? weather.get(i) : null;
      Stop stop = stops.get(i);
      stop.setWeatherData(data);
      StopFragment fragment = getStopFragment(stop.getStopNumber());
      if (fragment != null && fragment.getView() != null) {
        if (fragment.mStop != null) {
          fragment.mStop.setWeatherData(data);
        }
        fragment.updateWeather(data);
      }
    }
  }

  public void onEventMainThread(RequestWeatherEvent event) {
    if (mShowWeather) {
      fetchWeather();
    }
  }

  /**
   * The maneuvers of the planned route go to the card of the current stop (the first stop when
   * none is current); the other cards show none.
   */
  public void handleManeuvers(List<DifficultManeuver> viewManeuvers,
                              List<DifficultManeuver> avoidManeuvers,
                              List<DifficultManeuver> ignoreManeuvers) {
    mViewManeuvers = viewManeuvers;
    mAvoidManeuvers = avoidManeuvers;
    mIgnoreManeuvers = ignoreManeuvers;
    applyManeuvers();
  }

  protected void applyManeuvers() {
    if (mLoad == null || (mViewManeuvers == null && mAvoidManeuvers == null && mIgnoreManeuvers == null)) {
      return;
    }
    List<Stop> stops = mLoad.getSortedStopList();
    if (stops.isEmpty()) {
      return;
    }
    Stop target = mLoad.getCurrentStop() != null ? mLoad.getCurrentStop() : stops.get(0);
    List<DifficultManeuver> none = new ArrayList<DifficultManeuver>();
    for (Stop stop : stops) {
      StopFragment fragment = getStopFragment(stop.getStopNumber());
      if (fragment == null || fragment.getView() == null || fragment.mStop == null) {
        continue;
      }
      if (stop.getStopNumber().equals(target.getStopNumber())) {
        fragment.handleManeuvers(mViewManeuvers, mAvoidManeuvers, mIgnoreManeuvers);
      } else {
        fragment.handleManeuvers(none, none, none);
      }
    }
  }
}
