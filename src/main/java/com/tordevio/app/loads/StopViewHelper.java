/*
 * Fills a stop row view from a Stop and its Load, and wires its buttons to open the map,
 * navigation and feedback screens. It also offers a few static helpers that pick stops out of the
 * load's sorted stop list. displayStop sets what is visible from four things: whether the host is
 * the dashboard, whether the stop has coordinates, whether the application holds navigation
 * credentials, and whether the load enables trip planning. The feedback click collects attachments
 * from the activity cache directory: a temp file with the stop's route data, plus GPX and route
 * files looked up by name under a Navigation subfolder. Request codes passed to
 * startActivityForResult are built from LoadDetailActivity constants, so the result can be routed
 * back to the right stop.
 */
package com.tordevio.app.loads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordevio.app.Application;
import com.tordevio.app.Prefs;
import com.tordevio.app.R;
import com.tordevio.app.action.ActionUtil;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.dashboard.DashboardActivity;
import com.tordevio.app.feedback.EleosFeedbackActivity;
import com.tordevio.app.feedback.FeedbackUtil;
import com.tordevio.app.navigation.NavigationActivity;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.Stop;
import com.tordevio.sdk.util.res.ResourceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StopViewHelper {

	private static final String LOG_TAG = StopViewHelper.class.getName();

  /**
   * Update the passed stop view with new stop properties
   * 
   * @param activity		Activity hosting the stop view
   * @param manager		resource manager passed on to the action buttons
   * @param renderExpanded	unused
   * @param load		Load this stop is being displayed in
   * @param stop		The stop to display
   * @param view		Stop view that will be updated with stop properties
   */
  public static void displayStop(final Activity activity, 
		  						 ResourceManager manager,
		  						 boolean renderExpanded, final Load load, final Stop stop, View view) {
	  
	// Dashboard hosts get the plain markers, no expand icon and no feedback row. Every other host
	// gets the unselected markers and the expand icon.
	final boolean isDashboard = (activity instanceof DashboardActivity);
	  
	final View iconExpandDetails = view.findViewById(R.id.icon_expand_details);
	final View stopCurrentIndicator = view.findViewById(R.id.stop_current_indicator);
	view.getResources().getBoolean(
			R.bool.is_tablet);
	
	if (isDashboard) {
		iconExpandDetails.setVisibility(View.GONE);
	} else {
		iconExpandDetails.setVisibility(View.VISIBLE);
	}
	
    String stopLabel;
    // A null, empty or whitespace-only type label falls back to the stop type string.
    if (stop.getStopTypeLabel() != null && stop.getStopTypeLabel().trim().length() > 0) {
      stopLabel = stop.getStopTypeLabel();
    } else {
      stopLabel = stop.getStopType();
    }
    final TextView labelStop = (TextView) view.findViewById(R.id.label_stop);
    labelStop.setText(stopLabel);
    
    // getCurrent returns a Boolean, so the null check keeps an unset value from unboxing into a
    // NullPointerException and treats it as not current.
    if (stop.getCurrent() != null && stop.getCurrent()) {
    	stopCurrentIndicator.setBackgroundColor(labelStop.getResources().getColor(R.color.current_dispatch));
    } else {
    	stopCurrentIndicator.setBackgroundColor(labelStop.getResources().getColor(android.R.color.transparent));
    }

    ((TextView) view.findViewById(R.id.stop_name)).setText(stop.getName());
    ((TextView) view.findViewById(R.id.stop_address)).setText(formatAddress(stop));
    final ImageButton stopMapButton = (ImageButton) view.findViewById(R.id.button_stop_map);
    ImageButton navigationButton = (ImageButton) view.findViewById(R.id.button_navigation);
    ImageView stopIcon = (ImageView) view.findViewById(R.id.stop_icon);

    // Choose Stop Icon based on stop location
    if (load.isFirstStop(stop)) {
    	if (isDashboard) {
    		stopIcon.setImageDrawable(stopIcon.getResources().getDrawable(R.drawable.poi_marker_start));
    	} else {
    		stopIcon.setImageDrawable(stopIcon.getResources().getDrawable(R.drawable.poi_marker_start_unselected));
    	}
    } else if (load.isLastStop(stop)) {
    	if (isDashboard) {
    		stopIcon.setImageDrawable(stopIcon.getResources().getDrawable(R.drawable.poi_marker_end));
    	} else {
    		stopIcon.setImageDrawable(stopIcon.getResources().getDrawable(R.drawable.poi_marker_end_unselected));
    	}
    } else {
    	if (isDashboard) {
    		stopIcon.setImageDrawable(stopIcon.getResources().getDrawable(R.drawable.poi_marker));
    	} else {
    		stopIcon.setImageDrawable(stopIcon.getResources().getDrawable(R.drawable.poi_marker_unselected));
    	}
    }


    boolean hasLocation = stop.hasLatLng();
    boolean hereCredentialsAvailable = ((Application)activity.getApplication()).hasHereCredentials();
    // Trip planning needs both the credentials and the load flag. With credentials but the flag
    // off, this is false and the map button shows.
    boolean tripPlanningAvailable = hereCredentialsAvailable && load.isTripPlannerEnabled();

    // Show the map button only if trip planning is not available
    if (hasLocation && !tripPlanningAvailable) {
      // The map button takes the stop icon's place. Across the three branches the two are never
      // visible together, and without coordinates both are hidden.
      stopMapButton.setVisibility(View.VISIBLE);
      stopIcon.setVisibility(View.GONE);
      
      // A final copy that the anonymous click listener can capture.
      final String label = stopLabel;
      stopMapButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
      	  // getLocation is read at click time, and this listener is only attached when hasLatLng
      	  // held.
      	  Intent intent = new Intent(activity, StopMapActivity.class);

      	  intent.putExtra("LABEL", stop.getName());
      	  intent.putExtra("STOP_TYPE_LABEL", label);
      	  intent.putExtra("LATITUDE", stop.getLocation().getLatitude());
      	  intent.putExtra("LONGITUDE", stop.getLocation().getLongitude());
      	  intent.putExtra("SHOW_CURRENT_LOCATION", stop.getShowCurrentLocation());
      	  Analytics.logEvent(Analytics.LoadsEvent.STOP_LAUNCH_MAP);
      	  activity.startActivity(intent);
        }
      });
    } else if (hasLocation && tripPlanningAvailable) {
    	stopIcon.setVisibility(View.VISIBLE);
    	stopMapButton.setVisibility(View.GONE);
    } else {
        stopIcon.setVisibility(View.GONE);
    	stopMapButton.setVisibility(View.GONE);
    }
    
    // Navigation needs coordinates, credentials and a stop that does not prevent it. Off the
    // dashboard it also needs trip planning to be off, so a detail screen with trip planning on
    // hides the button while the dashboard still shows it.
    if (hasLocation && hereCredentialsAvailable && !stop.getPreventNavigation() && (isDashboard || !tripPlanningAvailable)) {
    	navigationButton.setVisibility(View.VISIBLE);
    	
    	navigationButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Intent intent = new Intent(activity, NavigationActivity.class);
    			Bundle args = new Bundle();
    			// The Stop goes in as a Parcelable with the load id, both wrapped in a nested
    			// bundle under ARG_BUNDLE.
    			args.putParcelable("ARG_DESTINATION", stop);
    			args.putString("ARG_LOAD_ID", load.getId());
    			intent.putExtra("ARG_BUNDLE", args);
    			Analytics.logEvent(Analytics.LoadsEvent.STOP_LAUNCH_NAVIGATION);
    			// The result returns through the host activity's onActivityResult with this
    			// request code.
    			activity.startActivityForResult(intent, LoadDetailActivity.NAVIGATION_RESULT_ID);
    			activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    		}
    	});
    } else {
    	navigationButton.setVisibility(View.GONE);
    }

    final LinearLayout feedbackContainer = (LinearLayout) view.findViewById(R.id.feedback_container);
    View feedbackDivider = view.findViewById(R.id.feedback_divider);

    // Feedback is offered only off the dashboard and only when the stop carries route data, since
    // that data is what gets attached.
    if (stop.getRoutes() != null && ! isDashboard) {
    	feedbackContainer.setVisibility(View.VISIBLE);
    	feedbackDivider.setVisibility(View.VISIBLE);
    	
        feedbackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Bundle args = new Bundle();
            	
            	String hockeyUrl = EleosFeedbackActivity.getHockeyUrl(activity);
                Log.d(LOG_TAG, "Found hockey url: " + hockeyUrl);
                String feedbackToken = stop.getFeedbackToken();
                String initialUserName = null;
                if (Prefs.getIdentity(activity) != null) {
                	initialUserName = Prefs.getIdentity(activity).getUsername();
                }
                
    			Intent intent = new Intent(activity, EleosFeedbackActivity.class);
    			intent.putExtra("url", hockeyUrl);
    			intent.putExtra("initialUserName", initialUserName);
    			
    			// Only writes the Navigation cache contents to the debug log.
    			listFiles(activity);
    			
       			// With no feedback token yet, a report is started with attachments. Once the stop
       			// holds a token, the token is passed instead and no files are attached.
       			if (feedbackToken == null) {
    			
                    // writeToFile returns null when writing throws, and that value still becomes
                    // the first array element.
                    Uri routesFile = writeToFile(activity, stop.getRoutes());

                    Uri gpxFile = findGpxFile(activity, load, stop);
                    if (gpxFile == null) {
                    	Log.e(LOG_TAG, "GPX File is null.");
                    }
                    
                    Uri jsonFile = findJsonFile(activity, load, stop);
                    if (jsonFile == null) {
                    	Log.e(LOG_TAG, "JSON File is null.");
                    }
                    
        			Uri[] files;
        			// The routes file comes first, then whichever of the GPX and route JSON files
        			// exist, in that order, giving one to three entries.
        			if (gpxFile != null && jsonFile != null) {
        				files = new Uri[]{ routesFile, gpxFile, jsonFile };
        			} else if (gpxFile != null) {
        				files = new Uri[]{ routesFile, gpxFile };
        			} else if (jsonFile != null) {
        				files = new Uri[]{ routesFile, jsonFile };
        			} else {
        				files = new Uri[] { routesFile };
        			}
    				intent.putExtra("initialAttachments", files);
       			} else {
       				intent.putExtra("ARG_FEEDBACK_TOKEN", stop.getFeedbackToken());
       			}
       			
       			Analytics.logEvent(Analytics.LoadsEvent.STOP_LAUNCH_FEEDBACK);
       			// The request code is the stop number plus the feedback base; for example, stop 3
       			// gives STARTING_FEEDBACK_RESULT_ID + 3. WorkflowResultHandler subtracts the same
       			// base to find the stop again.
       			activity.startActivityForResult(intent, stop.getStopNumber().intValue() + LoadDetailActivity.STARTING_FEEDBACK_RESULT_ID);
            }
          });
    } else {
    	feedbackContainer.setVisibility(View.GONE);
    	feedbackDivider.setVisibility(View.GONE);
    }
    
    View stopActionLayout = view.findViewById(R.id.stop_action_layout);
    // A null or empty actions array hides the whole action area.
    if ((stop.getActions() != null) && (stop.getActions().length > 0)) {
      Log.d(LOG_TAG, "Updating stop actions: " + stop.getActions().length);
      TableLayout tl = (TableLayout) stopActionLayout.findViewById(R.id.action_layout);
      // Clearing the table first keeps buttons from piling up when displayStop runs again on the
      // same view.
      tl.removeAllViews();
      ActionUtil.addActionButtons(activity, stopActionLayout, Arrays.asList(stop.getActions()), manager, load, stop, 2);
      stopActionLayout.setVisibility(View.VISIBLE);
    } else {
      stopActionLayout.setVisibility(View.GONE);
    }
    
  }

  /**
   * Joins the non-null parts with their separators: address "A", city "B", state "C" and postal
   * code "D" give "A\nB, C D". Each separator is added with its part, so a missing postal code
   * leaves a trailing space after the state.
   */
  private static String formatAddress(Stop stop) {
    StringBuilder s = new StringBuilder();
    if (stop.getAddress() != null) {
      s.append(stop.getAddress()).append("\n");
    }
    if (stop.getCity() != null) {
      s.append(stop.getCity()).append(", ");
    }
    if (stop.getState() != null) {
      s.append(stop.getState()).append(" ");
    }
    if (stop.getPostalCode() != null) {
      s.append(stop.getPostalCode());
    }
    return s.toString();
  }
  
  /**
   * The sorted list must be non-empty, because an empty one makes get(-1) throw
   * IndexOutOfBoundsException.
   */
  public static Stop findDestination(Load load) {
	  List<Stop> stops = load.getSortedStopList();
	  return stops.get(stops.size()-1);
  }
  
  /**
   * Returns the stop just before the first sorted stop that has currentStop's number and
   * coordinates; for example, a match at index 2 returns index 1. A null list, a null currentStop,
   * no match, or a match at index 0 all leave stopIndex at 0, so the result is null.
   */
  public static Stop findOrigin(Load load, Stop currentStop) {
	  List<Stop> stops = load.getSortedStopList();
	  int stopIndex = 0;
	  if (stops != null && currentStop != null) {
		  for (int i = 0 ; i < stops.size(); i ++) {
			  Stop stop = stops.get(i);
			  if (stop.getStopNumber().equals(currentStop.getStopNumber()) &&
					  stop.hasLatLng()) {
				  stopIndex = i;
				  break;
			  }
		  }
	  }

	  Stop previousStop = null;
	  if (stopIndex > 0) {
		  previousStop = stops.get(--stopIndex);
	  }
	  
	  return previousStop;
  }
  
  /**
   * Returns null for two or fewer stops. Otherwise it returns the stops from the matched current
   * stop up to, but not including, the last one. With no match the range starts at 0, so five
   * stops give indices 0 to 3.
   */
  private static ArrayList<Stop> findStopList(Load load, Stop currentStop) {
	  ArrayList<Stop> stops = (ArrayList<Stop>) load.getSortedStopList();
	  if (stops.size() <= 2) {
		  return null;
	  }
	  int stopIndex = 0;
	  if (stops != null && currentStop != null) {
		  for (int i = 0 ; i < stops.size(); i ++) {
			  Stop stop = stops.get(i);
			  if (stop.getStopNumber().equals(currentStop.getStopNumber()) &&
					  stop.hasLatLng()) {
				  stopIndex = i;
				  break;
			  }
		  }
	  }

	  ArrayList<Stop> waypoints = new ArrayList<Stop>();
	  for(int i = stopIndex ; i < (stops.size() -1); i++) {
		  waypoints.add(stops.get(i));
	  }
	  
	  return waypoints;
  }

  /**
   * Returns a file Uri only when both cacheDir/Navigation and the GPX file named by FeedbackUtil
   * for this load and stop exist, and null otherwise.
   */
  private static Uri findGpxFile(Activity activity, Load load, Stop stop) {
	  String SUBFOLDER = "Navigation";
    File root = activity.getCacheDir();
    File directory = new File(root, SUBFOLDER);
    if (!directory.exists()) {
    	Log.i(LOG_TAG, "SUBFOLDER not found.");
    	return null;
    }
    File dirFile = new File(directory.getPath() + File.separator + FeedbackUtil.getGPXFileName(load, stop));
    if (dirFile.exists()) {
	    return Uri.fromFile(dirFile);
    } else {
    	return null;
    }
  }

  /**
   * Same lookup as findGpxFile, but for FeedbackUtil's route file name.
   */
  private static Uri findJsonFile(Activity activity, Load load, Stop stop) {
	  String SUBFOLDER = "Navigation";
    File root = activity.getCacheDir();
    File directory = new File(root, SUBFOLDER);
    if (!directory.exists()) {
    	Log.i(LOG_TAG, "SUBFOLDER not found.");
    	return null;
    }
    String gpxFileName = FeedbackUtil.getGPXFileName(load, stop);
    File dirFile = new File(directory.getPath() + File.separator + FeedbackUtil.getRouteFileName(load, stop));
    if (dirFile.exists()) {
	    return Uri.fromFile(dirFile);
    } else {
    	return null;
    }
  }
  
  /**
   * Log the files found in the navigation cache folder.
   * 
   * @param activity
   */
  private static void listFiles(final Activity activity) {
	  String SUBFOLDER = "Navigation";
    File root = activity.getCacheDir();
    File directory = new File(root, SUBFOLDER);
    if (directory.exists()) {
	    File[] subFiles = directory.listFiles();
	    if (subFiles != null) {
		    for (File f : subFiles) {
		    	Log.d(LOG_TAG, "File: " + f.getAbsolutePath());
		    }
	    }
    }
  }
  
  
  /**
   * Save the route data in a temp file.
   * 
   * @param activity
   * @param routesJson
   * @return Uri of the temp file
   */
  private static Uri writeToFile(final Activity activity, final String routesJson) {
    Uri jsonFile = null;

    try {
        File cacheDir = activity.getCacheDir();
        // A null suffix makes createTempFile use ".tmp" after a generated name part, so each click
        // writes a new file rather than overwriting an earlier one.
        File tempFile = File.createTempFile("feedback.json", null, cacheDir);
        FileWriter fw = new FileWriter(tempFile);
        fw.write(routesJson);
        fw.close();

        jsonFile = Uri.fromFile(tempFile);
        Toast.makeText(activity, "Temporarily saved contents in " +tempFile.getPath(), Toast.LENGTH_LONG).show();
    } catch (IOException e) {
    	// Any IOException, from creating the file or writing it, ends here, and the method returns
    	// null.
    	Log.w(LOG_TAG, "Error saving temp file: " + e.getMessage());
    }
    return jsonFile;
  }

}
