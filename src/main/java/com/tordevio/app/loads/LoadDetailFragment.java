/*
 * Shows one load's detail screen: header text, special notes with stickers and an expand toggle,
 * identifier rows, attachment thumbnails, action buttons, a weather switch, and buttons for sent
 * documents and rescan requests. The stops themselves live in a child StopListFragment added under
 * TAG_STOP_LIST_FRAGMENT, and the scroll, select and maneuver methods find it by that tag and
 * delegate to it. updateView renders everything from mLoad and can run again because each list
 * container is cleared before it is refilled; updateLoad swaps in a new load and re-renders.
 * Between onResume and onPause the fragment listens on the EventBus, refreshing the weather
 * timestamp and passing changed loads to LoadManager. mShowWeather and
 * mIsSpecialInstructionsExpanded carry UI state across re-renders.
 */
package com.tordevio.app.loads;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tordevio.app.Application;
import com.tordevio.app.Presenter;
import com.tordevio.app.R;
import com.tordevio.app.VideoActivity;
import com.tordevio.app.WebDetailActivity;
import com.tordevio.app.action.ActionUtil;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.documents.DocumentListActivity;
import com.tordevio.app.loads.event.LoadChangedEvent;
import com.tordevio.app.picasso.CenterOverlayTransformation;
import com.tordevio.app.rescanning.RescanRequestListActivity;
import com.tordevio.app.routing.DifficultManeuver;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.loads.Attachment;
import com.tordevio.sdk.loads.Identifier;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.loads.Stop;
import com.tordevio.sdk.loads.WeatherData;
import com.tordevio.sdk.loads.event.WeatherDataReceivedEvent;
import com.tordevio.sdk.scanning.RescanManager;
import com.tordevio.sdk.util.Anim;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.MediaType;
import com.tordevio.sdk.util.SimpleAlert;
import com.tordevio.sdk.util.Strings;
import com.tordevio.sdk.util.inject.InjectingFragment;
import com.tordevio.sdk.util.res.ResourceManager;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.inject.Inject;

public class LoadDetailFragment extends InjectingFragment {
    private static final String LOG_TAG = LoadDetailFragment.class.getName();

    /**
     * The same tag is used to add the child stop list in onCreateView and to look it up in
     * getStopListFragment; the two must match or every lookup returns null.
     */
    public static final String TAG_STOP_LIST_FRAGMENT = "TAG_STOP_LIST_FRAGMENT";
    /**
     * Key for the Parcelable load in the arguments Bundle; onCreate requires it and closes the
     * host activity when it is absent.
     */
    public static final String ARG_LOAD = "ARG_LOAD";

    protected Load mLoad;

    protected View mRootView;
    protected ScrollView mScrollView;

    protected SwitchCompat mWeatherButton;
    protected TextView mWeatherTimestamp;

    protected float mDensity;
    protected boolean mIsTablet;
    /**
     * Whether the notes block is currently expanded; toggleReadMore flips it, and the layout
     * listener in updateView reads it after each re-render.
     */
    protected boolean mIsSpecialInstructionsExpanded = false;

    /**
     * Mirrors the weather switch; updateView resets it from the load, and the switch listener
     * updates it when the user toggles.
     */
    protected boolean mShowWeather = false;

    /**
     * Formats weather "updated" timestamps in the device's default time zone, unlike the UTC
     * formatter updateView builds for the header.
     */
    protected SimpleDateFormat mFormatter;
    private static final String DATE_TIME_FORMAT = "MM/dd HH:mm";

    /**
     * Filled by LoadDetailFragment$$InjectAdapter before the fragment is used; left non-private so
     * that adapter can assign them.
     */
    @Inject protected IConfig mConfig;
    @Inject protected RescanManager mRescanManager;
    @Inject protected EventBus mEventBus;
    @Inject protected ResourceManager mResourceManager;
    @Inject protected Authentication mAuth;
    @Inject protected LoadManager mLoadManager;

    /**
     * The scroll flag is only written when true, so onViewCreated checks for the key's presence as
     * well as its value.
     */
    public static LoadDetailFragment newInstance(Load load, boolean scrollToCurrent) {
        LoadDetailFragment fragment = new LoadDetailFragment();

        Bundle arguments = new Bundle();
        if (scrollToCurrent) { arguments.putBoolean("ARG_SCROLL_TO_CURRENT", true); }
        arguments.putParcelable(ARG_LOAD, load);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps mLoad, the formatter and the expand and weather flags across
        // configuration changes while the view is rebuilt.
        this.setRetainInstance(true);

        mIsTablet = getResources().getBoolean(R.bool.is_tablet);
        mDensity = getResources().getDisplayMetrics().density;

        Bundle args = this.getArguments();
        // Without a load the host activity is finished and mLoad stays null, so updateView skips
        // all rendering.
        if (args.containsKey(ARG_LOAD)) {
            mLoad = args.getParcelable(ARG_LOAD);
        } else {
            Log.e(LOG_TAG, "No ARG_LOAD specified.");
            getActivity().finish();
        }

        mFormatter = new SimpleDateFormat(DATE_TIME_FORMAT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView(), " + (savedInstanceState == null));

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_load_detail, container, false);
        mScrollView = (ScrollView) mRootView.findViewById(R.id.load_detail);
        mWeatherButton = (SwitchCompat) mRootView.findViewById(R.id.weather_button);
        mWeatherTimestamp = (TextView) mRootView.findViewById(R.id.weather_timestamp);

        final Load load = mLoad;

        // A fresh StopListFragment is built on every view creation, and replace drops any earlier
        // one in the container, so the tag always resolves to the list for the current load.
        final StopListFragment stopListFragment = StopListFragment.newInstance(load);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.layout_stops, stopListFragment, TAG_STOP_LIST_FRAGMENT);
        ft.commit();

        // setChecked only fires this listener when the state actually changes; updateWeatherToggle
        // re-setting the same value therefore does not loop back here. Because the listener is set
        // before updateView runs, the load's initial weather setting also reaches the stop list
        // through this path.
        mWeatherButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mShowWeather = isChecked;
                updateWeatherToggle();
                android.util.Log.d(LOG_TAG, "LoadDetailFragment.toggleWeather: " + mShowWeather);
                stopListFragment.toggleWeather(mShowWeather);
            }
        });

        Context appContext = getContext().getApplicationContext();
        Application application = (Application) appContext;
        // The first matching state wins: an unchecked switch uses the first colour and a checked
        // switch the second; the negative attribute means "not checked".
        int[][] colorStates = new int[][]{      // colors used by the switch for off and on
                new int[]{-android.R.attr.state_checked},  // unchecked
                new int[]{android.R.attr.state_checked}    // checked
        };
        // Thumb colours are dark grey when off and the application's tint when on; parseColor
        // throws IllegalArgumentException if the tint string is not a valid colour.
        int[] switchColors = new int[] { Color.DKGRAY, Color.parseColor(application.getTintColor())};
        DrawableCompat.setTintList(DrawableCompat.wrap(mWeatherButton.getThumbDrawable()),
                new ColorStateList(colorStates, switchColors));
        // The track stays grey in both states; only the thumb shows the tint.
        DrawableCompat.setTintList(DrawableCompat.wrap(mWeatherButton.getTrackDrawable()),
                new ColorStateList(colorStates, new int[] {Color.GRAY, Color.GRAY}));

        updateView();
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onViewCreated()");

        super.onViewCreated(view, savedInstanceState);

        Bundle args = this.getArguments();
        // Auto-scroll happens only when newInstance was called with scrollToCurrent true and the
        // load has a current stop.
        if (args.containsKey("ARG_SCROLL_TO_CURRENT") && args.getBoolean("ARG_SCROLL_TO_CURRENT")) {
            final Load load = mLoad;
            if (load != null) {
                final Stop stop = load.getCurrentStop();
                if (stop != null) {
                    // expand the current stop
                    stop.setExpanded(true);

                    // Screen positions are only valid after layout, so the scroll waits for the
                    // first global layout; the listener removes itself so it runs only once.
                    mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Log.d(LOG_TAG, "onGlobalLayout()");

                            ViewTreeObserver obs = mRootView.getViewTreeObserver();
                            obs.removeOnGlobalLayoutListener(this);

                            scrollToStop(stop.getStopNumber());

                            // On tablets the current stop is also toggled as selected, through
                            // selectStop.
                            if (mIsTablet) {
                                selectStop(stop.getStopNumber());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Looks up the stop fragment by stop number; the int overload below looks it up by list
     * position instead.
     */
    public void scrollToStop(Long stopNumber) {
        Log.d(LOG_TAG, "Scroll to stop: " + stopNumber);

        StopListFragment fragment = getStopListFragment();
        if (fragment != null) {
            scrollToStop(fragment.getStopFragment(stopNumber));
        }
    }

    public void scrollToStop(int i) {
        Log.d(LOG_TAG, "Scroll to stop: " + i);

        StopListFragment fragment = getStopListFragment();
        if (fragment != null) {
            scrollToStop(fragment.getStopFragment(i));
        }
    }

    /**
     * Scrolls the least needed to bring the stop card into view, keeping a 10 px margin. Example:
     * the scroll view top is at screen y 200 with height 800 and a card sits at y 900 with height
     * 300; the card's bottom (1200) is past 1000, the card fits, so it scrolls by 900+300-200-800
     * = 200.
     */
    private void scrollToStop(StopFragment fragment) {
        if (fragment != null) {
            // don't need to scroll if the fragment being scrolled to is already entirely visible

            int visiblePercent = getVisiblePercent(fragment.mCardView);
            // getVisiblePercent returns -1 for a hidden or fully off-screen view, which falls
            // below this threshold and so still triggers a scroll.
            if (visiblePercent > 99) {
                Log.d(LOG_TAG, "View is fully visible, skip scroll...");
                return;
            }

            int[] currScrollPos = new int[2];
            mScrollView.getLocationOnScreen(currScrollPos);

            int[] fragPos = new int[2];
            fragment.mCardView.getLocationOnScreen(fragPos);

            // The card starts above the visible area: scroll up until its top sits 10 px below the
            // scroll view's top, e.g. card at 150 and scroll view at 200 gives -60.
            if (fragPos[1] < currScrollPos[1]) {
                Log.d(LOG_TAG, "Scroll by: " + (fragPos[1] - currScrollPos[1] - 10));
                mScrollView.smoothScrollBy(0, fragPos[1] - currScrollPos[1] - 10);
            } else if (fragPos[1] + fragment.mCardView.getHeight() > currScrollPos[1] + mScrollView.getHeight()) {
                // A card taller than the viewport cannot fit, so its top is aligned instead of its
                // bottom.
                if (fragment.mCardView.getHeight() > mScrollView.getHeight()) {
                    Log.d(LOG_TAG, "Scroll top into view by: " + (fragPos[1] - currScrollPos[1] - 10));
                    mScrollView.smoothScrollBy(0, fragPos[1] - currScrollPos[1] - 10);
                } else {
                    Log.d(LOG_TAG, "Scroll bottom into view by: " + (fragPos[1] + fragment.mCardView.getHeight() - currScrollPos[1] - mScrollView.getHeight()));
                    mScrollView.smoothScrollBy(0, (fragPos[1] + fragment.mCardView.getHeight() - currScrollPos[1] - mScrollView.getHeight()));
                }
            }
        } else {
            Log.i(LOG_TAG, "Stop fragment is null.");
        }
    }

    /**
     * Ratio of the on-screen visible area to the view's full area, truncated to an int; a 100×200
     * view with a visible rect of 100×100 gives 50. Returns -1 when the view is not shown or has
     * no visible part.
     */
    public static int getVisiblePercent(View v) {
        if (v.isShown()) {
            Rect r = new Rect();
            if (v.getGlobalVisibleRect(r)) {
                double sVisible = r.width() * r.height();
                double sTotal = v.getWidth() * v.getHeight();
                return (int) (100 * sVisible / sTotal);
            }
        }
        return -1;
    }

    /**
     * Walks positions 0 to stops.size()-1 in sorted order, so it relies on the stop list indexing
     * its fragments the same way; missing fragments are skipped.
     */
    public void unselectAllStops() {
        List<Stop> stops = mLoad.getSortedStopList();

        StopListFragment fragment = getStopListFragment();
        if (fragment != null) {
            for (int i = 0; i < stops.size(); i++) {
                StopFragment stopFragment = fragment.getStopFragment(i);
                if (stopFragment != null) {
                    stopFragment.selectStop(false);
                }
            }
        }
    }

    /**
     * Toggles rather than sets: a selected stop becomes unselected and vice versa; an unknown stop
     * number is only logged.
     */
    public void selectStop(Long stopNumber) {
        StopListFragment fragment = getStopListFragment();
        if (fragment != null) {
            StopFragment stopFragment = fragment.getStopFragment(stopNumber);
            if (stopFragment != null) {
                if (stopFragment.isSelected()) {
                    stopFragment.selectStop(false);
                } else {
                    stopFragment.selectStop(true);
                }
            } else {
                Log.w(LOG_TAG, "Could not find stop fragment for: " + stopNumber);
            }

        }
    }

    /**
     * Returns null if the child has not been added yet or if any exception occurs, for example
     * when the fragment has no host; callers must check for null.
     */
    public StopListFragment getStopListFragment() {
        StopListFragment fragment = null;
        try {
            FragmentManager mgr = getChildFragmentManager();
            fragment = (StopListFragment) mgr.findFragmentByTag(TAG_STOP_LIST_FRAGMENT);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error getting StopListFragment: " + ex.getMessage());
        }
        return fragment;
    }

    public Load getLoad() {
        return mLoad;
    }

    /**
     * Order matters: the header is re-rendered first, then the stop list receives the new load,
     * and handleActionButtons runs last so its progress or error state is laid over the buttons
     * updateView just rebuilt.
     */
    public void updateLoad(Load load) {
        Log.d(LOG_TAG, "updateLoad()");
        mLoad = load;
        updateView();
        StopListFragment listFragment = getStopListFragment();
        if (listFragment != null) {
            listFragment.updateStops(mLoad);
        }
        handleActionButtons();
    }

    public void updateView() {
        if (mLoad != null) {
            getResources().getBoolean(R.bool.is_tablet);

            // Header dates are formatted in UTC by the Presenter, unlike the weather timestamp,
            // which uses the default zone.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE M/d HH:mm");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            final Presenter p = new Presenter(mRootView, formatter);

            if (mLoad.getCustomerName() != null) {
                p.show(R.id.customer_name);
                p.setText(R.id.customer_name, mLoad.getCustomerName());
            } else {
                p.hide(R.id.customer_name);
            }

            if (mLoad.getShipper() != null) {
                p.show(R.id.short_shipper);
                p.setText(R.id.short_shipper, mLoad.getShipper().getCityState());
            } else {
                p.hide(R.id.short_shipper);
            }

            if (mLoad.getConsignee() != null) {
                p.show(R.id.short_consignee);
                p.setText(R.id.short_consignee, mLoad.getConsignee().getCityState());
            } else {
                p.hide(R.id.short_consignee);
            }

            p.setText(R.id.status, mLoad.getLoadStatusLabel());

            int stopCount = mLoad.getStopCount();
            // With a valid stop list label the header uses the label-plus-count string, otherwise
            // only the count.
            if (Strings.isValid(mLoad.getStopListLabel())) {
                p.setText(R.id.number_of_stops,
                        getString(R.string.label_stops_label_header, mLoad.getStopListLabel(), stopCount));
            } else {
                p.setText(R.id.number_of_stops,
                        getString(R.string.label_stops_header, stopCount));
            }

            if (mLoad.getLoadStatusTitle() != null) {
                p.setText(R.id.label_status, mLoad.getLoadStatusTitle());
            }

            if (mLoad.getFields() != null) {
                mRootView.findViewById(R.id.layout_identifiers).setVisibility(View.VISIBLE);
            } else {
                mRootView.findViewById(R.id.layout_identifiers).setVisibility(View.GONE);
            }

            // The notes block is shown when the notes contain non-blank text or the load has at
            // least one sticker.
            if ((mLoad.getSpecialNotes() != null && mLoad.getSpecialNotes().trim().length() > 0)
                    || (mLoad.getStickers() != null && mLoad.getStickers().size() > 0)) {
                p.show(R.id.notes_container);

                final TextView notes = (TextView) mRootView.findViewById(R.id.special_notes);
                notes.setText(mLoad.getSpecialNotes());
                // Turns text in the notes into links, passing the configured client key to the
                // Presenter.
                p.linkify(R.id.special_notes, mConfig.getClientKey());
                final View readMore = mRootView.findViewById(R.id.notes_read_more);
                readMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleReadMore(v, notes);
                    }
                });

                // set the click listener for sticker container also to toggle read more
                mRootView.findViewById(R.id.sticker_container).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        toggleReadMore(readMore, notes);
                    }
                });

                // The line count is only known after layout. Notes of two lines or fewer with no
                // stickers need no read-more toggle. If the expanded flag is still true from an
                // earlier render, toggleReadMore takes its collapse branch, which resets the icon,
                // the flag and the sticker labels to collapsed for the new views.
                final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (notes.getLineCount() <= 2 && (mLoad == null ||
                                        mLoad.getStickers() == null || mLoad.getStickers().size() == 0)) {
                                    p.hide(R.id.notes_read_more);
                                }

                                if (mIsSpecialInstructionsExpanded) {
                                    toggleReadMore(readMore, notes);
                                }

                                // Removing the listener makes it run once per updateView; releases
                                // before JELLY_BEAN only have the older
                                // removeGlobalOnLayoutListener name.
                                ViewTreeObserver tvo = notes.getViewTreeObserver();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    tvo.removeOnGlobalLayoutListener(this);
                                } else {
                                    tvo.removeGlobalOnLayoutListener(this);
                                }
                            }
                        };

                notes.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            } else {
                p.hide(R.id.notes_container);
            }

            // The container is emptied and refilled with identifiers whose value is non-null and
            // non-empty; if every value is empty it stays visible but has no rows.
            ViewGroup identifierLayout = mRootView.findViewById(R.id.layout_identifiers);
            if (mLoad != null && mLoad.getFields() != null) {
                identifierLayout.removeAllViews();
                for (Identifier identifier : mLoad.getFields()) {
                    if (identifier.getValue() != null && !identifier.getValue().equals("")) {
                        identifierLayout.addView(
                                createIdentifierView(identifier.getLabel(), identifier.getValue()));
                    }
                }
                identifierLayout.setVisibility(View.VISIBLE);
            } else {
                identifierLayout.setVisibility(View.GONE);
            }

            StickerHandler.handleStickers(getActivity(), mLoad, mRootView);

            handleAttachments(mRootView, p);

            // Calling setChecked here fires the switch listener when the value changes, which also
            // tells the stop list to show or hide weather.
            mShowWeather = mLoad.isWeatherShown();
            updateWeatherToggle();

            View containerView = mRootView.findViewById(R.id.action_layout_container);
            // The table is cleared before ActionUtil adds buttons, so repeated updateView calls do
            // not stack duplicates.
            if (mLoad.getActions() != null && mLoad.getActions().length > 0) {
                TableLayout tableLayout = containerView.findViewById(R.id.action_layout);
                tableLayout.removeAllViews();
                List actionList = Arrays.asList(mLoad.getActions());
                ActionUtil.addActionButtons(getActivity(), containerView, actionList, mResourceManager, mLoad, null, 2);
                containerView.setVisibility(View.VISIBLE);
            } else {
                containerView.setVisibility(View.GONE);
            }

            // wire up sent documents button
            mRootView.findViewById(R.id.button_sent_documents).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchDocumentList();
                }
            });

            // wire up rescan button
            long requestCount = mRescanManager.rescanRequestsForLoad(mLoad.getId());
            if (requestCount < 1) {
                p.hide(R.id.button_rescan_requests);
            } else {
                p.show(R.id.button_rescan_requests);
                p.setText(R.id.button_rescan_requests, String.format(getString(R.string.action_rescan), requestCount));

                mRootView.findViewById(R.id.button_rescan_requests).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchRescanRequest();
                    }
                });
            }
        }
    }

    /**
     * Converts the dp lock height to pixels with rounding: 60 dp at density 2.0 gives (int)(120.5)
     * = 120 px. Expanding animates only when the notes are at or below that height and span at
     * least two lines; collapsing animates only when taller than it. In both cases the icon,
     * accessibility text, flag and sticker labels are updated.
     */
    public void toggleReadMore(View v, TextView notes) {
        ImageView readMore = (ImageView) v;
        int lockHeight = getResources().getInteger(R.integer.load_detail_notes_lock_height);
        final int lockHeightPx = (int) (lockHeight * mDensity + 0.5f);
        int h = notes.getHeight();
        int lines = notes.getLineCount();

        Log.d(LOG_TAG, "h " + h + " lockHeight " + lockHeightPx);

        if (!mIsSpecialInstructionsExpanded) {
            if (h <= lockHeightPx && lines >= 2) {
                Anim.expandDownWithFixedWidth(notes, h);
            }
            readMore.setBackgroundResource(R.drawable.ic_holo_light_action_collapse);
            readMore.setContentDescription(getString(R.string.collapse));
            mIsSpecialInstructionsExpanded = true;

            updateStickerLabels(true);
        } else {
            if (h > lockHeightPx) {
                Anim.collapseUp(notes, lockHeightPx);
            }
            readMore.setBackgroundResource(R.drawable.ic_holo_light_action_expand);
            readMore.setContentDescription(getString(R.string.expand));
            mIsSpecialInstructionsExpanded = false;

            updateStickerLabels(false);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        Log.d(LOG_TAG, "onResume(): " + mShowWeather);
        // EventBus delivers to the public onEvent methods only while the fragment is registered,
        // so weather and load-change events are received only between onResume and onPause.
        mEventBus.register(this);

        // show action progress, or an error if the action has not completed within the threshold
        handleActionButtons();
    }

    @Override
    public void onPause() {
        super.onPause();
        mEventBus.unregister(this);
    }

    /**
     * Ignored while weather is hidden. Otherwise the newest updatedAt in the event is shown; with
     * a null or empty list the timestamp falls back to the load's own weather data.
     */
    public void onEvent(WeatherDataReceivedEvent weatherDataReceivedEvent) {
        if (!mShowWeather) {
            return;
        }

        if (weatherDataReceivedEvent.getWeather() != null &&
                weatherDataReceivedEvent.getWeather().size() > 0) {
            Date updatedAt = null;
            for (WeatherData weatherData : weatherDataReceivedEvent.getWeather()) {
                // The first entry is taken even if its date is null, and later non-null dates
                // replace it only when newer. For null, 10:00, 09:00 the result is 10:00.
                if (updatedAt == null || (weatherData.updatedAt != null &&
                        updatedAt.before(weatherData.updatedAt))) {
                    updatedAt = weatherData.updatedAt;
                }
            }
            if (updatedAt != null) {
                mWeatherTimestamp.setVisibility(View.VISIBLE);
                mWeatherTimestamp.setText(getString(R.string.updated) + " " + mFormatter.format(updatedAt));
            } else {
                mWeatherTimestamp.setVisibility(View.INVISIBLE);
            }
        } else {
            updateWeatherTimestamp();
        }
    }

    public void onEvent(LoadChangedEvent loadChangedEvent) {
        Log.d(LOG_TAG, "Received load changed event");
        // Only forwards the load to LoadManager; this handler does not re-render the view itself.
        mLoadManager.updateLoad(loadChangedEvent.getLoad());
    }

    private View createIdentifierView(String label, String value) {
        IdentifierView v = new IdentifierView(getContext());
        v.set(label, value);
        return v;
    }

    /**
     * Three cases against ActionUtil.ACTION_BUTTON_WAIT_TIME: a trigger younger than the wait
     * shows progress; an older one shows an error if it is still after the last sync, otherwise it
     * clears the trigger and hides progress. No trigger, or an age exactly equal to the wait,
     * hides progress.
     */
    public void handleActionButtons() {
        // this is the date-time in millis now, used for Action Triggered comparisons
        long now = System.currentTimeMillis();

        View actionContainer = mRootView.findViewById(R.id.action_layout_container);

        if (mLoad != null && mLoad.getActionTriggered() != null && (
                (now - mLoad.getActionTriggered().getTime()) < ActionUtil.ACTION_BUTTON_WAIT_TIME)) {
            ActionUtil.showActionProgress(actionContainer);
        } else if (mLoad != null && mLoad.getActionTriggered() != null && (
                (now - mLoad.getActionTriggered().getTime()) > ActionUtil.ACTION_BUTTON_WAIT_TIME)) {

            Date last = LoadManager.getLastSynced(getActivity(), mConfig);

            Log.d(LOG_TAG, "Last synced: " + last.toString() + " - triggered: " + mLoad.getActionTriggered().toString());

            // A trigger after the last sync means no sync has happened since the action was
            // started.
            if (mLoad != null && mLoad.getActionTriggered().after(last)) {
                ActionUtil.showActionError(actionContainer);
            } else if (mLoad != null) {
                mLoad.setActionTriggered(null);
                ActionUtil.hideActionProgress(actionContainer);
            }

        } else {
            ActionUtil.hideActionProgress(actionContainer);
        }
    }

    private void handleAttachments(View rootView, Presenter p) {
        if (mLoad == null ||
                mLoad.getAttachments() == null || mLoad.getAttachments().size() <= 0) {
            p.hide(R.id.attachments_container);
            return;
        }

        // The header count includes null entries and entries without a full URL, even though the
        // loop below gives those no thumbnail.
        final int count = mLoad.getAttachments().size();

        p.show(R.id.attachments_container);
        p.setText(R.id.number_of_attachments,
                getString(R.string.label_attachments_header, count));

        rootView.findViewById(R.id.attachments_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchAttachmentList();
            }
        });
        rootView.findViewById(R.id.next_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchAttachmentList();
            }
        });

        LinearLayout attachmentLayout = rootView.findViewById(R.id.attachment_layout);
        attachmentLayout.removeAllViews();
        for (final Attachment attachment : mLoad.getAttachments()) {
            if (attachment == null || attachment.getFullUrl() == null) {
                continue;
            }

            // add the thumbnail
            int thumbWidth = (int) getResources().getDimension(R.dimen.attachment_thumbnail_size);
            int thumbHeight = (int) getResources().getDimension(R.dimen.attachment_thumbnail_size);

            ImageView attachmentThumbnail = new ImageView(getActivity());
            attachmentThumbnail.setLayoutParams(new LinearLayout.LayoutParams(
                    thumbWidth, thumbHeight));
            attachmentLayout.addView(attachmentThumbnail);

            // Size ratio of the thumbnail to the overlay's target image size, passed to the play
            // overlay; for example 96 px over 192 px gives 0.5.
            float scale = (float) thumbWidth / (int) getResources()
                    .getDimension(R.dimen.video_overlay_target_image_size);
            if (attachment.getMediaType() == MediaType.VIDEO) {
                Picasso.with(getActivity())
                        .load(attachment.getThumbnailUrl())
                        .placeholder(R.drawable.thumbnail_placeholder)
                        .error(R.drawable.ic_holo_light_action_picture)
                        .resize(thumbWidth, thumbHeight).centerInside()
                        .transform(new CenterOverlayTransformation(
                                R.drawable.ic_holo_dark_action_play_over_video,
                                getActivity(), scale))
                        .into(attachmentThumbnail);
            } else {
                Picasso.with(getActivity())
                        .load(attachment.getThumbnailUrl())
                        .placeholder(R.drawable.thumbnail_placeholder)
                        .error(R.drawable.ic_holo_light_action_picture)
                        .resize(thumbWidth, thumbHeight).centerInside()
                        .into(attachmentThumbnail);
            }

            // PDFs and images open in WebDetailActivity, videos in VideoActivity with a result
            // code, and any other media type shows an error alert.
            attachmentThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (attachment.getMediaType()) {
                        case PDF:
                        case IMAGE:
                            Intent intent = new Intent(getActivity(), WebDetailActivity.class);
                            intent.putExtra(WebDetailActivity.URL_EXTRA, attachment.getFullUrl());
                            intent.putExtra(WebDetailActivity.PAGE_TITLE_EXTRA, attachment.getTitle());
                            intent.putExtra(WebDetailActivity.MEDIA_TYPE, attachment.getMediaType().name());
                            if (attachment.getMediaType() == MediaType.PDF) {
                                Analytics.logEvent(Analytics.LoadsEvent.LOAD_DETAIL_ATTACHMENT_VIEW_PDF);
                            } else if (attachment.getMediaType() == MediaType.IMAGE) {
                                Analytics.logEvent(Analytics.LoadsEvent.LOAD_DETAIL_ATTACHMENT_VIEW_IMAGE);
                            }
                            getActivity().startActivity(intent);
                            break;
                        case VIDEO:
                            // Reuses the intent variable declared in the PDF/IMAGE case, since all
                            // cases of a switch share one scope.
                            intent = new Intent(getActivity(), VideoActivity.class);
                            intent.putExtra("ADAPTIVE_VIDEO_URL_EXTRA", attachment.getFullUrl());
                            intent.putExtra("VIDEO_URL_EXTRA", attachment.getFullUrl());
                            intent.putExtra("VIDEO_HANDLE", attachment.getId());
                            Analytics.logEvent(Analytics.LoadsEvent.LOAD_DETAIL_ATTACHMENT_PLAY_VIDEO);
                            getActivity().startActivityForResult(intent, AttachmentListActivity.VIDEO_ATTACHMENT_REQUEST_CODE);
                            break;
                        default:
                            Log.d(LOG_TAG, "Unrecognized media type: " + attachment.getMediaType());
                            SimpleAlert.showAlert(getActivity(),
                                    getString(R.string.vlib_media_error_title),
                                    getString(R.string.vlib_media_error_message));
                    }
                }
            });
        }
    }

    public void handleDifficultManeuvers(List<DifficultManeuver> dangerousManeuvers,
                                         List<DifficultManeuver> avoidManeuvers,
                                         List<DifficultManeuver> ignoreManeuvers) {
        Log.d(LOG_TAG, "handleDifficultManeuvers()");
        // Delegates straight to the child list, which must already be added when this is called.
        getStopListFragment().handleManeuvers(dangerousManeuvers, avoidManeuvers, ignoreManeuvers);
    }

    /**
     * Each child of the sticker container must hold a view with id sticker_label; the labels are
     * shown while the notes are expanded and hidden when collapsed.
     */
    private void updateStickerLabels(boolean show) {
        ViewGroup stickerContainer = (ViewGroup) mRootView.findViewById(R.id.sticker_container);
        int n = stickerContainer.getChildCount();
        for (int i = 0; i < n; i++) {
            View v = stickerContainer.getChildAt(i).findViewById(R.id.sticker_label);
            if (show) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    private void updateWeatherToggle() {
        // setChecked here keeps the switch in step with mShowWeather; the timestamp is shown only
        // when weather is on.
        if (mShowWeather) {
            mWeatherButton.setChecked(true);
            updateWeatherTimestamp();
        } else {
            mWeatherButton.setChecked(false);
            mWeatherTimestamp.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the newest weather update time among the shipper, the stops and the consignee, in that
     * order. The shipper's time is taken even when it is null, and each later time replaces it
     * only if the current value is null or the later time is newer. With no time found, the label
     * is made invisible but keeps its space.
     */
    private void updateWeatherTimestamp() {
        Date updatedAt = null;

        if (mLoad != null) {
            if (mLoad.getShipper() != null && mLoad.getShipper().getWeatherData() != null) {
                updatedAt = mLoad.getShipper().getWeatherData().updatedAt;
            }

            if (mLoad.getStops() != null) {
                for (Stop stop : mLoad.getStops()) {
                    if (stop.getWeatherData() != null &&
                            (updatedAt == null || (stop.getWeatherData().updatedAt != null &&
                                    updatedAt.before(stop.getWeatherData().updatedAt)))) {
                        updatedAt = stop.getWeatherData().updatedAt;
                    }
                }
            }

            if (mLoad.getConsignee() != null && mLoad.getConsignee().getWeatherData() != null &&
                    (updatedAt == null || (mLoad.getConsignee().getWeatherData().updatedAt != null &&
                            updatedAt.before(mLoad.getConsignee().getWeatherData().updatedAt)))) {
                updatedAt = mLoad.getConsignee().getWeatherData().updatedAt;
            }
        }
        if (updatedAt != null) {
            mWeatherTimestamp.setVisibility(View.VISIBLE);
            mWeatherTimestamp.setText(getString(R.string.updated) + " " + mFormatter.format(updatedAt));
        } else {
            mWeatherTimestamp.setVisibility(View.INVISIBLE);
        }
    }

    private void launchAttachmentList() {
        Intent intent = new Intent(getActivity(), AttachmentListActivity.class);
        // Every launcher passes the load id under "ARG_LOAD_ID"; the documents and rescan screens
        // also slide in from the left.
        intent.putExtra("ARG_LOAD_ID", mLoad.getId());
        Analytics.logEvent(Analytics.LoadsEvent.ATTACHMENT_LIST);
        getActivity().startActivity(intent);
    }

    private void launchDocumentList() {
        Intent intent = new Intent(getActivity(), DocumentListActivity.class);
        intent.putExtra("ARG_LOAD_ID", this.getLoad().getId());
        Analytics.logEvent(Analytics.LoadsEvent.LOAD_DETAIL_DOCUMENT_LIST);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    private void launchRescanRequest() {
        Intent intent = new Intent(getActivity(), RescanRequestListActivity.class);
        intent.putExtra("ARG_LOAD_ID", this.getLoad().getId());
        Analytics.logEvent(Analytics.LoadsEvent.LOAD_DETAIL_RESCAN);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

    }
}
