/*
 * Opens the database through the generated DaoMaster helper but replaces its upgrade step: any
 * version change drops all tables and recreates them empty through onCreate.
 */
package com.tordevio.sdk.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tordevio.sdk.messaging.forms.DaoMaster;
import com.tordevio.sdk.util.IConfig;

import javax.inject.Inject;

public class DbOpenHelper extends DaoMaster.DevOpenHelper {
  @Inject protected IConfig mConfig;

  private Context mContext;

  public DbOpenHelper(Context context, String name,
                      SQLiteDatabase.CursorFactory factory) {
    super(context, name, factory);
    mContext = context;
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
    DaoMaster.dropAllTables(db, true);

    // Removes both forms-sync keys from the preferences file named by the client key, so the saved
    // sync state is cleared along with the dropped tables; mConfig must already be injected.
    SharedPreferences sharedPrefs = mContext.getSharedPreferences(mConfig.getClientKey(), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.remove("HAS_FORMS_SYNCED");
    editor.remove("FORMS_LAST_SYNCED");
    editor.commit();

    onCreate(db);
  }
}
