/*
 * Shows one stop of a load on a card and handles its details, contact call, identifiers, weather
 * panel, action progress, selection marker and maneuver list. create packs the load id, stop
 * number and label into arguments, and onCreate uses the injected LoadManager to resolve them back
 * into a Load and Stop. onCreateView looks up the views and calls updateView, which fills the card
 * and wires the click handlers. Later updates arrive through public or package methods such as
 * updateActions, updateWeather, selectStop and handleManeuvers. Those methods need the view to
 * exist, and most need mStop and mLoad to be non-null. User actions are reported through the
 * shared EventBus as RequestWeatherEvent, StopSelectedEvent, StopUnselectedEvent and
 * StopStateChangeEvent.
 */
package com.tordevio.app.loads;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.android.volley.RequestQueue;
import com.tordevio.app.Application;
import com.tordevio.app.Presenter;
import com.tordevio.app.R;
import com.tordevio.app.WebDetailActivity;
import com.tordevio.app.action.ActionUtil;
import com.tordevio.app.loads.event.RequestWeatherEvent;
import com.tordevio.app.loads.event.StopSelectedEvent;
import com.tordevio.app.loads.event.StopStateChangeEvent;
import com.tordevio.app.loads.event.StopUnselectedEvent;
import com.tordevio.app.routing.DifficultManeuver;
import com.tordevio.sdk.loads.Advisory;
import com.tordevio.sdk.loads.Identifier;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.loads.Stop;
import com.tordevio.sdk.loads.WeatherData;
import com.tordevio.sdk.loads.WeatherManager;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.Strings;
import com.tordevio.sdk.util.inject.InjectingFragment;
import com.tordevio.sdk.util.res.ResourceManager;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;

/**
 * Fragment that displays a single stop of a load and supports its actions. Expects the stop label,
 * stop number and load id in the arguments (see STOP_LABEL, STOP_NUMBER, LOAD_ID).
 */
public class StopFragment extends InjectingFragment {
  private static final String LOG_TAG = "com.tordevio.app.loads.StopFragment";
  /**
   * Argument keys written by create and read in onCreate.
   */
  public static final String STOP_LABEL = "stop-label";
  public static final String STOP_NUMBER = "stop-number";
  public static final String LOAD_ID = "load-number";
  protected String mStopLabel;
  /**
   * Both stay null when the arguments are missing or the load or stop cannot be found; updateView
   * then shows the error text instead of stop details.
   */
  protected Stop mStop = null;
  protected Load mLoad = null;
  protected View mCardView;
  protected ViewGroup mDetailsLayout;
  protected ViewGroup mManeuverContainer;
  protected LayoutInflater mInflater;
  protected View mRootView;
  protected View mDetailsButton;
  protected View mCurrentIndicator;
  protected View mWeatherContainer;
  protected View mWeatherDivider;
  protected View mWeatherLoading;
  protected View mWeatherError;
  protected View mWeatherData;
  protected ImageView mWeatherIcon;
  protected ImageView mStopIcon;
  protected Application mApplication;
  @Inject
  protected EventBus mEventBus;
  @Inject
  protected LoadManager mLoadManager;
  @Inject
  protected WeatherManager mWeatherManager;
  @Inject
  protected RequestQueue mRequestQueue;
  @Inject
  protected ConversationManager mConversationManager;
  @Inject
  protected IConfig mConfig;
  @Inject
  protected ResourceManager mResourceManager;
  private boolean mIsTablet;
  /**
   * Default shared preferences, read only to choose the temperature unit in updateWeather.
   */
  private SharedPreferences mPreferences;
  /**
   * Whether this stop is selected & should be highlighted in the UI.
   */
  private boolean mIsSelected;
  /**
   * Set from the custom tabs connection callbacks created in onCreate.
   */
  protected CustomTabsSession mCustomTabsSession;
  protected CustomTabsClient mClient;
  protected CustomTabsServiceConnection mCustomTabsServiceConnection;

  /**
   * Only the load id and stop number are stored, not the objects, so the fragment reloads them
   * from LoadManager in onCreate, including when it is recreated from its arguments.
   */
  public static StopFragment create(Load load, Stop stop, String stopLabel) {
    StopFragment fragment = new StopFragment();
    Bundle args = new Bundle();
    args.putString(STOP_LABEL, stopLabel);
    args.putLong(STOP_NUMBER, stop.getStopNumber());
    args.putString(LOAD_ID, load.getId());
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mIsTablet = getResources().getBoolean(R.bool.is_tablet);
    mApplication = (Application) getContext().getApplicationContext();
    // The label is optional; without it mStopLabel stays null.
    if (getArguments().containsKey(STOP_LABEL)) {
      mStopLabel = getArguments().getString(STOP_LABEL);
    }
    // This depends on mLoadManager already being injected at this point; a missing load or stop
    // number leaves mStop null.
    if (getArguments().containsKey(STOP_NUMBER) && getArguments().containsKey(LOAD_ID)) {
      mLoad = mLoadManager.getLoad(getArguments().getString(LOAD_ID));
      Long stopNumber = getArguments().getLong(STOP_NUMBER);
      if (mLoad != null && stopNumber != null) {
        mStop = mLoad.getStop(stopNumber);
      }
    }

    // When connected, the client is warmed up and a session is opened with no callback; on
    // disconnect only the client is cleared, so mCustomTabsSession keeps its last value.
    mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
      @Override
      public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        mClient = client;
        mClient.warmup(0L);
        mCustomTabsSession = mClient.newSession(null);
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        mClient = null;
      }
    };
    mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    mInflater = inflater;
    // The view is inflated without attaching it to the container, which is the usual rule for a
    // fragment view, since the fragment manager adds it itself.
    mRootView = inflater.inflate(R.layout.fragment_stop, container, false);

    mCardView = mRootView.findViewById(R.id.stop_card);
    mCurrentIndicator = mRootView.findViewById(R.id.stop_current_indicator);

    mWeatherContainer = mRootView.findViewById(R.id.weather_container);
    mWeatherDivider = mRootView.findViewById(R.id.weather_divider);
    mWeatherLoading = mRootView.findViewById(R.id.weather_loading);
    mWeatherData = mRootView.findViewById(R.id.weather_data);
    mWeatherError = mRootView.findViewById(R.id.weather_error);
    mWeatherIcon = (ImageView) mWeatherContainer.findViewById(R.id.weather_icon);

    mDetailsButton = mRootView.findViewById(R.id.icon_expand_details);
    mStopIcon = (ImageView) mRootView.findViewById(R.id.stop_icon);

    mDetailsLayout = (ViewGroup) mRootView.findViewById(R.id.layout_details);
    mManeuverContainer = (ViewGroup) mRootView.findViewById(R.id.maneuver_container);

    // Runs only after all the view fields above are set, because updateView and its click handlers
    // use them directly.
    updateView();

    return mRootView;
  }

  private void updateView() {

    // Times are formatted in UTC, so they are shown as given and not shifted to the device's time
    // zone.
    SimpleDateFormat format = new SimpleDateFormat("EEE M/d HH:mm");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    Presenter p = new Presenter(mRootView, format);

    // With no stop there is nothing to act on, so the address and map button are hidden and the
    // details handlers are never wired.
    if (mStop == null) {
      p.setText(R.id.label_stop, "");
      p.setText(R.id.stop_name, getResources().getString(R.string.error_stop));
      p.hide(R.id.stop_address);
      p.hide(R.id.button_stop_map);
    } else {
      View buttonHeader = mRootView.findViewById(R.id.button_header);
      // Opens the details when they are hidden and closes them otherwise, based on the layout's
      // current visibility.
      mDetailsButton.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          handleDetails(mDetailsLayout.getVisibility() == View.GONE);
        }
      });

      // Restores the stop's saved expanded state; this posts a StopStateChangeEvent each time
      // updateView runs.
      handleDetails(mStop.isExpanded());
      StopViewHelper.displayStop(getActivity(), mResourceManager, false, mLoad, mStop, mRootView);

      //TODO: add appropriate labels. same in landscape layout
      p.setOrHide(R.id.stop_date_time, R.id.label_stop_date_time, mStop.getTimeWindow());
      p.setOrHide(R.id.pieces, R.id.label_pieces, mStop.getPieces());
      p.setOrHide(R.id.pallets, R.id.label_pallets, mStop.getPallets());
      p.setOrHide(R.id.bill_of_lading, R.id.label_bill_of_lading, mStop.getBillOfLadingNumber());
      p.setOrHide(R.id.product, R.id.label_product, mStop.getProduct());
      if (mStop.getContact() != null) {
        final String name = mStop.getContact().getName();
        final String contactPhone = mStop.getContact().getPhoneNumber();
        if (name != null) {
          p.setText(R.id.contact_name, name);
        } else {
          p.hide(R.id.contact_name);
        }

        Button button = (Button) mRootView.findViewById(R.id.action_call_contact);

        // A blank or whitespace-only number hides the call button. If the name is also null, the
        // label stays visible because the phone value itself is not null.
        if (contactPhone != null && contactPhone.trim().length() > 0) {
          String phoneText = PhoneNumberUtils.formatNumber(contactPhone);
          button.setText(phoneText);
          button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
              // The dial URI uses the raw number, not the formatted text shown on the button.
              String phone = "tel:" + contactPhone;

              PackageManager packageManager = getActivity().getPackageManager();
              // Devices without telephony get a toast instead of an ACTION_DIAL intent.
              if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                Intent i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse(phone));
                startActivity(i);
              } else {
                Toast toast = Toast.makeText(getActivity(),
                        getString(R.string.error_no_telephony), Toast.LENGTH_LONG);
                toast.show();
              }
            }
          });

        } else {
          p.hide(R.id.action_call_contact);
        }

        // The contact label is hidden only when both fields are null.
        if (name == null && contactPhone == null) {
          p.hide(R.id.label_contact);
        }

      } else {
        p.hide(R.id.label_contact);
        p.hide(R.id.contact_name);
        p.hide(R.id.action_call_contact);
      }

      if (mStop.getIdentifiers() != null) {
        ViewGroup identifiersLayout = (ViewGroup) mRootView.findViewById(R.id.layout_identifiers);
        // Clearing first keeps repeated updateView calls from adding duplicate rows; identifiers
        // with a null or empty value are skipped.
        identifiersLayout.removeAllViews();
        for (Identifier ident : mStop.getIdentifiers()) {
          if (ident.getValue() != null && !ident.getValue().equals("")) {
            identifiersLayout.addView(createIdentifierView(ident.getLabel(), ident.getValue()));
          }
        }
      }

      // Only shows the panel; when the flag is false, the visibility set by the layout or by an
      // earlier toggleWeather call is left as it is.
      if (mStop.isShowWeather()) {
        mWeatherContainer.setVisibility(View.VISIBLE);
        mWeatherDivider.setVisibility(View.VISIBLE);
      }
    }

    // Tapping the error view asks for weather again through the event bus.
    mWeatherError.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        mEventBus.post(new RequestWeatherEvent());
      }
    });

    // With the trip planner on, a tap on a selected stop deselects it here and posts
    // StopUnselectedEvent. A tap on an unselected stop only posts StopSelectedEvent and leaves the
    // icon as it is. Without the trip planner, the tap toggles the details through the details
    // button.
    mRootView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mStop == null) {
          return;
        }
        if (mLoad != null && mLoad.isTripPlannerEnabled()) {
          if (isSelected()) {
            selectStop(false);
            mEventBus.post(new StopUnselectedEvent(mStop.getStopNumber()));
          } else {
            mEventBus.post(new StopSelectedEvent(mStop.getStopNumber(), true));
          }
        } else {
          mDetailsButton.performClick();
        }
      }
    });

  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshes the progress and error state each time the fragment resumes, since the wait time
    // may have passed while it was paused.
    handleActionButtons();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  private View createIdentifierView(String label, String value) {
    IdentifierView identifier = new IdentifierView(getContext());
    identifier.set(label, value);
    return identifier;
  }

  /**
   * Needs a non-null mStop for the event; it is only reached from the branch where mStop is set.
   */
  private void handleDetails(boolean openDetails) {
    // TODO fix these so that neither one hits to resources every time.
    if (openDetails) {
      mDetailsLayout.setVisibility(View.VISIBLE);
      mDetailsButton.setBackgroundResource(R.drawable.ic_holo_light_action_collapse);
      mDetailsButton.setContentDescription(getString(R.string.collapse));

      mEventBus.post(new StopStateChangeEvent(mStop.getStopNumber(), true));
    } else {
      mDetailsLayout.setVisibility(View.GONE);
      mDetailsButton.setBackgroundResource(R.drawable.ic_holo_light_action_expand);
      mDetailsButton.setContentDescription(getString(R.string.expand));

      mEventBus.post(new StopStateChangeEvent(mStop.getStopNumber(), false));
    }
  }

  /**
   * Replaces the load and stop and redraws the whole card, so the view must already have been
   * created.
   */
  public void updateActions(final Load load, final Stop stop) {
    this.mLoad = load;
    this.mStop = stop;
    Log.d(LOG_TAG, "updateActions()");
    updateView();
  }

  /**
   * Uses the time of the stop's last triggered action. Within ACTION_BUTTON_WAIT_TIME it shows
   * progress. After that, it shows an error if the action is newer than the last sync, and
   * otherwise clears the trigger and hides progress.
   */
  public void handleActionButtons() {
    if (mStop == null) {
      return;
    }

    long now = System.currentTimeMillis();
    View actionsLayout = mRootView.findViewById(R.id.action_layout_container);

    // An elapsed time exactly equal to the wait time matches neither test and falls to the last
    // branch, which hides progress without clearing the trigger.
    if (mStop.getActionTriggered() != null && (now - mStop.getActionTriggered().getTime()) < ActionUtil.ACTION_BUTTON_WAIT_TIME) {
      ActionUtil.showActionProgress(actionsLayout);
    } else if (mStop.getActionTriggered() != null && (now - mStop.getActionTriggered().getTime()) > ActionUtil.ACTION_BUTTON_WAIT_TIME) {
      Date lastSynced = LoadManager.getLastSynced(getActivity(), mConfig);
      if (mStop.getActionTriggered().after(lastSynced)) {
        ActionUtil.showActionError(actionsLayout);
      } else {
        mStop.setActionTriggered(null);
        ActionUtil.hideActionProgress(actionsLayout);
      }
    } else {
      ActionUtil.hideActionProgress(actionsLayout);
    }
  }

  /**
   * Stores the choice on the stop so a later updateView restores it, then shows or hides both the
   * panel and its divider.
   */
  void toggleWeather(boolean isVisible) {
    mStop.setShowWeather(isVisible);
    if (isVisible) {
      mWeatherContainer.setVisibility(View.VISIBLE);
      mWeatherDivider.setVisibility(View.VISIBLE);
    } else {
      mWeatherContainer.setVisibility(View.GONE);
      mWeatherDivider.setVisibility(View.GONE);
    }
  }

  /**
   * Shows only the loading view of the three weather states.
   */
  void loadingWeather() {
    mWeatherError.setVisibility(View.GONE);
    mWeatherLoading.setVisibility(View.VISIBLE);
    mWeatherData.setVisibility(View.GONE);
  }

  /**
   * Data without updatedAt counts as a failure and shows the error view; otherwise the icon,
   * description, temperature and advisories are filled, and exactly one of the three state views
   * is left visible.
   */
  void updateWeather(WeatherData weatherData) {

    if (weatherData != null && weatherData.updatedAt != null) {
      ImageView weatherDetails = (ImageView) mWeatherContainer.findViewById(R.id.weather_details);
      TextView weatherDescription = (TextView) mWeatherContainer.findViewById(R.id.weather_description);
      TextView weatherTemperature = (TextView) mWeatherContainer.findViewById(R.id.weather_temperature);
      TextView advisoryText = (TextView) mWeatherContainer.findViewById(R.id.advisory_text);

      int weatherIconSize = getResources().getDimensionPixelSize(R.dimen.weather_icon_size);

      if (weatherData.icon != null) {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Picks the icon variant that matches the screen density, then resizes it to the square
        // icon size from resources.
        String imagePath = weatherData.icon.forBestDensity(metrics.densityDpi);
        Picasso
                .with(getActivity())
                .load(imagePath)
                .resize(weatherIconSize, weatherIconSize)
                .into(mWeatherIcon);
      }

      weatherDescription.setText(weatherData.description);

      if (weatherData.temperature != null) {
        weatherTemperature.setVisibility(View.VISIBLE);

        String defaultUnit = getDefaultTempUnit();
        // A stored preference wins; without one, the locale default from getDefaultTempUnit is
        // used.
        String unit = mPreferences.getString(getString(R.string.pref_key_temp_unit), defaultUnit);

        // The temperature is treated as Fahrenheit, and any unit other than "F" is converted;
        // "%1$.0f" rounds to whole degrees, so 77 becomes "77℉" or "25℃".
        if (unit.equals("F")) {
          weatherTemperature.setText(String.format("%1$.0f℉", weatherData.temperature));
        } else {
          weatherTemperature.setText(String.format("%1$.0f℃", convertToCelsius(weatherData.temperature)));
        }
      } else {
        weatherTemperature.setVisibility(View.GONE);
      }
      if (weatherData.advisories != null && weatherData.advisories.length > 0) {

        List<String> advisoryList = new ArrayList<String>();

        for (Advisory a : weatherData.advisories) {
          advisoryList.add(a.getName());
        }
        advisoryText.setText(Strings.join(advisoryList, ", "));
        advisoryText.setVisibility(View.VISIBLE);
      } else {
        advisoryText.setVisibility(View.GONE);
      }

      String url = null;
      // The first advisory's URL is used when it is non-null, even if detailsUrl is also set;
      // detailsUrl is used only when it is non-empty.
      if (weatherData.advisories != null && weatherData.advisories.length > 0 && weatherData.advisories[0].getUrl() != null) {
        url = weatherData.advisories[0].getUrl();
      } else if (weatherData.detailsUrl != null && weatherData.detailsUrl.length() > 0) {
        url = weatherData.detailsUrl;
      }

      if (url != null) {
        weatherDetails.setVisibility(View.VISIBLE);
        final String detailsUrl = url;
        mWeatherData.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {

            launchWeatherDetails(detailsUrl);

          }
        });
      } else {
        // INVISIBLE keeps the space of the details arrow so the layout does not shift, and the
        // click handler is removed so the panel no longer reacts to taps.
        weatherDetails.setVisibility(View.INVISIBLE);
        mWeatherData.setOnClickListener(null);
      }

      mWeatherLoading.setVisibility(View.GONE);
      mWeatherError.setVisibility(View.GONE);
      mWeatherData.setVisibility(View.VISIBLE);
    } else { // weatherData == null || weatherData.updatedAt == null
      mWeatherError.setVisibility(View.VISIBLE);
      mWeatherLoading.setVisibility(View.GONE);
      mWeatherData.setVisibility(View.GONE);
    }
  }

  private void launchWeatherDetails(final String detailsUrl) {
    // Opens the URL in WebDetailActivity, which receives it through URL_EXTRA.
    Intent intent = new Intent(getActivity(), WebDetailActivity.class);
    intent.putExtra(WebDetailActivity.URL_EXTRA, detailsUrl);
    startActivity(intent);
  }

  /**
   * Returns the default temperature unit (Fahrenheit or Celsius)
   * for the current location.
   *
   * @return the unit as a String ("F" or "C")
   */
  private String getDefaultTempUnit() {
    // Any country code other than "US", including an empty one, gives Celsius.
    String defaultUnit = "C";

    // In the US we use Fahrenheit; in all other countries Celsius
    if (Locale.getDefault().getCountry().equals("US")) {
      defaultUnit = "F";
    }

    return defaultUnit;
  }

  public boolean isSelected() {
    return mIsSelected;
  }

  /**
   * Changes the marker icon and the selected flag. The first-stop test comes before the last-stop
   * test, so a stop that is both gets the start marker. mLoad must not be null.
   */
  public void selectStop(boolean select) {
    if (select) {
      mIsSelected = true;
      if (mLoad.isFirstStop(mStop)) {
        mStopIcon.setImageResource(R.drawable.poi_marker_start);
      } else if (mLoad.isLastStop(mStop)) {
        mStopIcon.setImageResource(R.drawable.poi_marker_end);
      } else {
        mStopIcon.setImageResource(R.drawable.poi_marker);
      }
    } else {
      mIsSelected = false;
      if (mLoad.isFirstStop(mStop)) {
        mStopIcon.setImageResource(R.drawable.poi_marker_start_unselected);
      } else if (mLoad.isLastStop(mStop)) {
        mStopIcon.setImageResource(R.drawable.poi_marker_end_unselected);
      } else {
        mStopIcon.setImageResource(R.drawable.poi_marker_unselected);
      }
    }
  }

  /**
   * Redraws only the summary part of the card through StopViewHelper, leaving details, contact and
   * weather as they are.
   */
  public void updateStop() {
    StopViewHelper.displayStop(getActivity(), mResourceManager, false, mLoad, mStop, mRootView);
  }

  /**
   * Rebuilds the maneuver list from nothing in the order avoid, ignore, view; null and empty lists
   * add nothing. mStop must be set because it is logged.
   */
  public void handleManeuvers(List<DifficultManeuver> viewManeuvers, List<DifficultManeuver> avoidManeuvers, List<DifficultManeuver> ignoreManeuvers) {

    Log.d(LOG_TAG, "handleManeuvers(): " + mStop.getStopNumber());
    mManeuverContainer.removeAllViews();

    boolean anyVisible = false;

    if (avoidManeuvers != null && avoidManeuvers.size() > 0) {
      anyVisible = true;
      for (DifficultManeuver maneuver : avoidManeuvers) {
        ManeuverView maneuverView = new ManeuverView(getActivity());
        maneuverView.setManeuver(maneuver, DifficultManeuver.Type.AVOID);
        mManeuverContainer.addView(maneuverView);
      }
    }
    if (ignoreManeuvers != null && ignoreManeuvers.size() > 0) {
      anyVisible = true;
      for (DifficultManeuver maneuver : ignoreManeuvers) {
        ManeuverView maneuverView = new ManeuverView(getActivity());
        maneuverView.setManeuver(maneuver, DifficultManeuver.Type.IGNORE);
        mManeuverContainer.addView(maneuverView);
      }
    }
    if (viewManeuvers != null && viewManeuvers.size() > 0) {
      anyVisible = true;
      for (DifficultManeuver maneuver : viewManeuvers) {
        ManeuverView maneuverView = new ManeuverView(getActivity());
        maneuverView.setManeuver(maneuver, DifficultManeuver.Type.VIEW);
        mManeuverContainer.addView(maneuverView);
      }
    }

    // The container is hidden when all three lists are null or empty.
    if (anyVisible) {
      mManeuverContainer.setVisibility(View.VISIBLE);
    } else {
      mManeuverContainer.setVisibility(View.GONE);
    }
  }

  /**
   * Standard formula; for example (77 − 32) × 5 / 9 = 25.
   */
  private float convertToCelsius(float farenheitValue) {
    return ((farenheitValue - 32) * 5) / 9;
  }
}
