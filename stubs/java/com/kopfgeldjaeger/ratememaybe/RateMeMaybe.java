// Stand-in for the RateMeMaybe library (com.kopfgeldjaeger.ratememaybe), which no registry serves.
// Written from the app's calls: each run() counts one use and keeps the date of the first counted use
// in SharedPreferences; once both the use and the day minimums are met, it shows a dialog asking to
// rate the app. The positive button opens the app's store page and ends the prompting; the negative
// button (or cancelling) starts counting again against the reminding minimums.
package com.kopfgeldjaeger.ratememaybe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateMeMaybe {

    private static final String PREFERENCES = "rate_me_maybe";
    private static final String KEY_USES = "uses";
    private static final String KEY_FIRST_USE = "first_use";
    private static final String KEY_REMINDING = "reminding";
    private static final String KEY_DONE = "done";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Activity mActivity;
    private final SharedPreferences mPreferences;
    private int mUsesBeforePrompting;
    private int mDaysBeforePrompting;
    private int mUsesBeforeReminding;
    private int mDaysBeforeReminding;
    private String mTitle = "Rate this app";
    private String mMessage = "";
    private String mPositive = "Rate";
    private String mNegative = "Not now";

    public RateMeMaybe(Activity activity) {
        mActivity = activity;
        mPreferences = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
    }

    public void setPromptMinimums(int usesBeforePrompting, int daysBeforePrompting,
                                  int usesBeforeReminding, int daysBeforeReminding) {
        mUsesBeforePrompting = usesBeforePrompting;
        mDaysBeforePrompting = daysBeforePrompting;
        mUsesBeforeReminding = usesBeforeReminding;
        mDaysBeforeReminding = daysBeforeReminding;
    }

    public void setDialogTitle(String title) {
        mTitle = title;
    }

    public void setDialogMessage(String message) {
        mMessage = message;
    }

    public void setPositiveBtn(String label) {
        mPositive = label;
    }

    public void setNegativeBtn(String label) {
        mNegative = label;
    }

    /** Counts this use and shows the dialog when the minimums are met. */
    public void run() {
        if (mPreferences.getBoolean(KEY_DONE, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long firstUse = mPreferences.getLong(KEY_FIRST_USE, now);
        int uses = mPreferences.getInt(KEY_USES, 0) + 1;
        mPreferences.edit().putLong(KEY_FIRST_USE, firstUse).putInt(KEY_USES, uses).apply();

        boolean reminding = mPreferences.getBoolean(KEY_REMINDING, false);
        int minUses = reminding ? mUsesBeforeReminding : mUsesBeforePrompting;
        int minDays = reminding ? mDaysBeforeReminding : mDaysBeforePrompting;
        if (uses >= minUses && now - firstUse >= minDays * DAY_MILLIS) {
            showDialog();
        }
    }

    private void showDialog() {
        new AlertDialog.Builder(mActivity)
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setPositiveButton(mPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPreferences.edit().putBoolean(KEY_DONE, true).apply();
                        openStore();
                    }
                })
                .setNegativeButton(mNegative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        remindLater();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        remindLater();
                    }
                })
                .show();
    }

    private void remindLater() {
        mPreferences.edit()
                .putBoolean(KEY_REMINDING, true)
                .putInt(KEY_USES, 0)
                .putLong(KEY_FIRST_USE, System.currentTimeMillis())
                .apply();
    }

    private void openStore() {
        Uri uri = Uri.parse("market://details?id=" + mActivity.getPackageName());
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // No store app on this device: nothing to open.
        }
    }
}
