/*
 * The arguments carry the options, the optional reported end of the driving time and the load.
 * onCreateDialog fills the widgets from them, and the OK listener reads the widgets back into a
 * copy made with the copy constructor, so the options in the arguments stay as they were. The
 * callback lives only in a field, not in the arguments, so it must be set with
 * setHOSOptionsCallback before OK is pressed; without it the result is dropped.
 */
package com.tordevio.app.loads;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.tordevio.app.R;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.Stop;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The trip planner's hours-of-service options: the stop and time the trip starts from, the
 * driving time left, and whether its end is drawn on the route. OK hands a changed copy of the
 * options to the callback; the driving time counts as entered only when it was changed.
 */
public class HOSOptionsDialogFragment extends DialogFragment {

  /**
   * Start times as the HOS bar shows them, e.g. "2:30 PM".
   */
  public static final SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");

  protected static final String ARG_OPTIONS = "ARG_OPTIONS";
  protected static final String ARG_HOS_LIMIT = "ARG_HOS_LIMIT";
  protected static final String ARG_LOAD = "ARG_LOAD";

  public interface HOSOptionsCallback {
    void onHOSOptionsFinished(HOSOptions options);
  }

  protected HOSOptionsCallback mCallback;

  public static HOSOptionsDialogFragment newInstance(HOSOptions options, Date hosLimit, Load load) {
    HOSOptionsDialogFragment fragment = new HOSOptionsDialogFragment();
    Bundle args = new Bundle();
    args.putParcelable(ARG_OPTIONS, options);
    // A null limit leaves the key out, so containsKey in onCreateDialog tells "no limit" apart
    // from a limit at time 0.
    if (hosLimit != null) {
      args.putLong(ARG_HOS_LIMIT, hosLimit.getTime());
    }
    args.putParcelable(ARG_LOAD, load);
    fragment.setArguments(args);
    return fragment;
  }

  public void setHOSOptionsCallback(HOSOptionsCallback callback) {
    mCallback = callback;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // options must be present, since its fields are read below without a null check; the load may
    // be missing.
    final HOSOptions options = getArguments().getParcelable(ARG_OPTIONS);
    Load load = getArguments().getParcelable(ARG_LOAD);

    View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_hos_options, null);
    final Spinner stopSpinner = (Spinner) view.findViewById(R.id.hos_start_stop);
    final CheckBox startNow = (CheckBox) view.findViewById(R.id.hos_start_now);
    final TimePicker startTime = (TimePicker) view.findViewById(R.id.hos_start_time);
    final EditText hours = (EditText) view.findViewById(R.id.hos_hours);
    final EditText minutes = (EditText) view.findViewById(R.id.hos_minutes);
    final CheckBox showOnMap = (CheckBox) view.findViewById(R.id.hos_show_on_map);

    List<String> names = new ArrayList<String>();
    // Without a load the spinner stays empty, and its selection is then -1, which the OK handler
    // clamps to 0.
    if (load != null) {
      for (Stop stop : load.getSortedStopList()) {
        names.add(stop.getName());
      }
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
        android.R.layout.simple_spinner_item, names);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    stopSpinner.setAdapter(adapter);
    // An out-of-range index, e.g. 5 with three stops, leaves the spinner on its default item.
    if (options.startStopIndex >= 0 && options.startStopIndex < names.size()) {
      stopSpinner.setSelection(options.startStopIndex);
    }

    // start is the chosen start time, or now when there is none; it fills the picker and is also
    // the base the remaining driving time is measured from below.
    Calendar start = Calendar.getInstance();
    if (options.startTime != null) {
      start.setTime(options.startTime);
    }
    startTime.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
    startTime.setCurrentMinute(start.get(Calendar.MINUTE));
    startNow.setChecked(options.startTime == null);
    startTime.setEnabled(options.startTime != null);
    startNow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        startTime.setEnabled(!isChecked);
      }
    });

    // The driving time left: the entered one, else the time from the start to the reported end.
    long left = 0;
    // Example: nothing entered, end at 14:30 and start at 10:00 give 16200000 ms, shown as 4 hours
    // 30 minutes; an end already past gives 0 rather than a negative time.
    if (options.durationModified >= 0) {
      left = options.durationModified;
    } else {
      Date end = options.duration;
      if (end == null && getArguments().containsKey(ARG_HOS_LIMIT)) {
        end = new Date(getArguments().getLong(ARG_HOS_LIMIT));
      }
      if (end != null) {
        left = Math.max(0L, end.getTime() - start.getTimeInMillis());
      }
    }
    // Only whole minutes count, so 90 s shows as 0 h 1 m; this same value is what OK compares the
    // fields against.
    final long initialMinutes = left / 60000L;
    hours.setText(String.valueOf(initialMinutes / 60));
    minutes.setText(String.valueOf(initialMinutes % 60));
    showOnMap.setChecked(options.showOnMap);

    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.hos_info_title)
        .setView(view)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.nav_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The copy carries duration and any value the dialog does not show.
            HOSOptions result = new HOSOptions(options);
            // Clamps the empty spinner's -1 to the first stop.
            result.startStopIndex = Math.max(0, stopSpinner.getSelectedItemPosition());
            if (startNow.isChecked()) {
              result.startTime = null;
            } else {
              Calendar cal = Calendar.getInstance();
              cal.set(Calendar.HOUR_OF_DAY, startTime.getCurrentHour());
              cal.set(Calendar.MINUTE, startTime.getCurrentMinute());
              // Seconds and milliseconds are zeroed, so the start falls exactly on the picked
              // minute.
              cal.set(Calendar.SECOND, 0);
              cal.set(Calendar.MILLISECOND, 0);
              // A time already past today means tomorrow.
              if (cal.getTimeInMillis() + 60000L <= System.currentTimeMillis()) {
                cal.add(Calendar.DAY_OF_MONTH, 1);
              }
              result.startTime = cal.getTime();
            }
            // Total minutes from both fields, e.g. 4 and 30 give 270; text that cannot be read
            // counts as 0.
            long entered = parse(hours) * 60 + parse(minutes);
            // Only a change from the shown value counts as entered. Leaving 4 h 30 m untouched
            // keeps durationModified as copied, so the reported end still applies, or an earlier
            // entry stays.
            if (entered != initialMinutes) {
              // Minutes go back to milliseconds. An entry of 0 is stored as 0, which still counts
              // as entered, since only a negative value means unset.
              result.durationModified = entered * 60000L;
            }
            result.showOnMap = showOnMap.isChecked();
            if (mCallback != null) {
              mCallback.onHOSOptionsFinished(result);
            }
          }
        })
        .create();
  }

  /**
   * Trims the text; empty, non-numeric or out-of-range text gives 0, and a negative number becomes
   * 0.
   */
  private static long parse(EditText field) {
    try {
      return Math.max(0L, Long.parseLong(field.getText().toString().trim()));
    } catch (NumberFormatException e) {
      return 0L;
    }
  }
}
