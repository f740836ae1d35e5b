/*
 * Builds the settings screen as a FormFragment form that combines three locally stored fields with
 * the fields of a custom settings form version loaded from the server. When the stored identity
 * has a settings form code, onCreate either restarts the form version loader or asks for a sync
 * whose success event restarts it; onLoadFinished then calls showSettings, which builds the
 * baseline values in mFieldCodes and attaches or updates the fragment, and the fragment gets its
 * field definitions from getFormVersion. A changed field leads to validation, and onValidated
 * saves local values to preferences, diffs the rest against mFieldCodes and sends the changes
 * through AuthManager.verify. The verify and sync events then refresh the status text and the
 * baseline. The logout action view logs out on a tap or after a three-second hold.
 */
package com.tordevio.app.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.collection.ArrayMap;
import androidx.core.view.MenuItemCompat;
import androidx.databinding.DataBindingUtil;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.tordevio.app.Application;
import com.tordevio.app.InjectingActionBarDrawerActivity;
import com.tordevio.app.Prefs;
import com.tordevio.app.R;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.databinding.ActivitySettingsBinding;
import com.tordevio.app.geotab.HOSActivity;
import com.tordevio.app.inmotion.InMotionEvent;
import com.tordevio.sdk.auth.AuthManager;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.auth.event.LogoutEvent;
import com.tordevio.sdk.auth.event.VerifyFailedEvent;
import com.tordevio.sdk.auth.event.VerifySucceededEvent;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.messaging.ConversationService;
import com.tordevio.sdk.messaging.event.FieldValueChangedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeFailedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeSucceededEvent;
import com.tordevio.sdk.messaging.forms.Field;
import com.tordevio.sdk.messaging.forms.Form;
import com.tordevio.sdk.messaging.forms.FormFragment;
import com.tordevio.sdk.messaging.forms.FormVersion;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

public class SettingsActivity extends InjectingActionBarDrawerActivity
      implements FormFragment.Callbacks, LoaderManager.LoaderCallbacks {
   /**
    * Preference key for the JSON of the last changed values passed to verify; showSettings treats
    * its presence as a failed update and overlays these values on the baseline.
    */
   public static final String PREF_SAVED_SETTINGS = "PREF_SAVED_SETTINGS";

   /**
    * Tag of the single FormFragment, so showSettings can find and update it instead of adding a
    * second one.
    */
   protected static final String TAG_FORM_FRAGMENT = "TAG_FORM_FRAGMENT";
   protected static final String DATE_FORMAT = "MMMM d, h:mm aaa";

   private static final String LOG_TAG = SettingsActivity.class.getCanonicalName();

   // Form identifiers
   private static final String PRIVACY_POLICY_FIELD_CODE = "_PRIVACY-POLICY-FIELD-CODE";
   /**
    * This code, like the temperature unit and in-motion test codes, is backed by a default shared
    * preference; onValidated stores its value locally and removes it from the values that are
    * diffed and sent to verify.
    */
   private static final String DOCUMENT_VISIBILITY_FIELD_CODE = "_DOCUMENT-VISIBILITY-FIELD-CODE";
   private static final String TEMPERATURE_UNIT_FIELD_CODE = "_TEMPERATURE-UNIT-FIELD-CODE";
   private static final String INMOTION_TEST_FIELD_CODE = "_INMOTION-TEST-FIELD-CODE";
   private static final String SOFTWARE_NOTICES_FIELD_CODE = "_SOFTWARE-NOTICES-FIELD-CODE";
   private static final String VERSION_FIELD_CODE = "_VERSION-FIELD-CODE";
   /**
    * Not added by getFormVersion here, but onValidated still removes it so it is never diffed or
    * sent.
    */
   private static final String MANAGE_MAP_DOWNLOADS = "MANAGE-MAP-DOWNLOADS";

   private static final String PRIVACY_POLICY_URL = "/apps/{client_key}/PLATFORM/privacy";

   @Inject
   protected AuthManager mAuthManager;
   @Inject
   protected ConversationManager mConversationManager;
   private ActivitySettingsBinding mBinding;

   /**
    * Writes snake_case names and keeps nulls; serializes both the pick-list option metadata and
    * the saved changed values.
    */
   protected static Gson sGson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
         .serializeNulls()
         .create();

   private SharedPreferences mPreferences;
   protected String mFormCode;
   /**
    * Baseline of current values keyed by field code; the fragment is filled from it, and both
    * FieldValueChangedEvent and onValidated compare against it to detect a change.
    */
   private JsonObject mFieldCodes;

   /**
    * Server settings form delivered by the loader; it stays null until onLoadFinished sets it,
    * which showSettings and the sync handlers use to tell that the form has not loaded.
    */
   protected FormVersion mFormVersion;
   protected MenuItem mLogoutMenuItem;
   /**
    * Time of the last ACTION_DOWN on the logout button, used on ACTION_UP to tell a hold from a
    * tap.
    */
   private long mThen;
   private static int LONG_CLICK_DURATION = 3 * 1000;
   /**
    * Posts a LogoutEvent directly, without the HOS check in onOptionsItemSelected; it runs only
    * when a touch is held for LONG_CLICK_DURATION.
    */
   Runnable runnable = new Runnable() {

      @Override
      public void run() {
         mEventBus.post(new LogoutEvent());
      }

   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The binding is set first because every later step that shows or hides views goes through
      // mBinding.
      mBinding = DataBindingUtil.setContentView(this, R.layout.activity_settings);

      mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

      // The custom settings form code comes from the stored identity; with no identity it stays
      // null, and only the local fields are shown.
      Authentication authentication = Prefs.getIdentity(this);
      if (authentication != null) {
         mFormCode = authentication.getCustomSettingsFormCode();
      }

      // The drawer is set up only on first creation, not when the activity is recreated from saved
      // state.
      if (savedInstanceState == null) {
         setupNavigationDrawer();
      }

      // With a form code, settings appear only after the form version loads: through refresh at
      // once if a sync has ever happened, or otherwise through the SynchronizeSucceededEvent
      // handler after this sync.
      if (mFormCode != null && mFormCode.length() > 0) {
         if (ConversationService.hasEverSynced(this, mConfig)) {
            refresh();
         } else {
            // If we've never synced, then tell the ConversationManager to do it.
            mConversationManager.sync(false);
         }
      } else {
         showSettings();

         // Without a server form nothing is sent to verify, so the last-updated row is hidden.
         mBinding.updateContainer.setVisibility(View.GONE);
      }
   }

   @Override
   protected DrawerLayout getDrawerLayoutView() {
      return (DrawerLayout) findViewById(R.id.drawer_layout);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.settings, menu);
      mLogoutMenuItem = menu.findItem(R.id.action_logout);
      // A custom action view replaces the plain menu item so that touches on it can be timed.
      MenuItemCompat.setActionView(mLogoutMenuItem, R.layout.settings_layout_menu);
      View b = MenuItemCompat.getActionView(mLogoutMenuItem).findViewById(R.id.button1);
      final Handler handler = new Handler();

      // ACTION_DOWN schedules the runnable, ACTION_UP before 3000 ms cancels it and acts like
      // selecting the item, and ACTION_CANCEL just cancels it; returning true keeps the rest of
      // the gesture coming to this listener.
      b.setOnTouchListener(new View.OnTouchListener() {

         @Override
         public boolean onTouch(View arg0, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
               mThen = System.currentTimeMillis();
               handler.postDelayed(runnable, LONG_CLICK_DURATION);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
               handler.removeCallbacks(runnable);
               // After a hold of more than 3000 ms the runnable has already logged out.
               if (System.currentTimeMillis() - mThen > LONG_CLICK_DURATION) {
                  return false;
               }
               // onOptionsItemSelected disables the item when logout starts, so a second tap after
               // that does nothing.
               if (mLogoutMenuItem.isEnabled()) {
                  onOptionsItemSelected(mLogoutMenuItem);
               }
               return false;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
               handler.removeCallbacks(runnable);
            }
            return true;
         }
      });

      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      int id = item.getItemId();

      if (id == R.id.action_logout) {
         // Disabled at once so that repeated taps cannot start logout twice.
         item.setEnabled(false);
         Analytics.logEvent(Analytics.SettingsEvent.SETTINGS_LOGOUT);
         // Deauthenticate
         Authentication authentication = Prefs.getIdentity(this);
         // When the identity requires a Geotab logout, HOSActivity is started with the logout flag
         // and the caller name; otherwise the LogoutEvent is posted here.
         if (authentication != null && authentication.shouldLogoutGeotab()) {
            Intent i = new Intent(this, HOSActivity.class);
            i.putExtra("ARG_CALLING_ACTIVITY", getClass().getName());
            i.putExtra("ARG_LOGOUT", true);
            startActivity(i);
         } else {
            mEventBus.post(new LogoutEvent());
         }
         return true;
      }

      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      // Plays the slide-out-to-the-right transition when leaving the screen.
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
   }

   /**
    * Restart the form version loader.
    */
   private void refresh() {
      // The loader id must match the check in onLoadFinished.
      this.getSupportLoaderManager().restartLoader(Application.FORM_VERSION_LOADER_ID, null, this);
   }

   /**
    * Returns null until showSettings has committed the fragment.
    */
   private FormFragment getFormFragment() {
      return (FormFragment) getSupportFragmentManager().findFragmentByTag(TAG_FORM_FRAGMENT);
   }

   /**
    * Rebuilds the baseline in layers, where a later addProperty replaces an earlier value for the
    * same key: first the preference values or their defaults, then the identity's custom values,
    * then any saved unsent changes. For example, with no stored visibility the value is "30",
    * unless the custom values hold that code.
    */
   private void showSettings() {
      mBinding.outerContainer.setVisibility(View.VISIBLE);
      mBinding.settingsProgress.setVisibility(View.GONE);

      // A new object on each call keeps values from an earlier call from lingering.
      mFieldCodes = new JsonObject();

      // Set the document visibility
      mFieldCodes.addProperty(DOCUMENT_VISIBILITY_FIELD_CODE,
                              mPreferences.getString(getString(R.string.pref_key_document_visibility), "30"));

      // Set temp unit
      String defaultTempUnit = getDefaultTempUnit();
      mFieldCodes.addProperty(TEMPERATURE_UNIT_FIELD_CODE,
                              mPreferences.getString(getString(R.string.pref_key_temp_unit), defaultTempUnit));
      
      mFieldCodes.addProperty(INMOTION_TEST_FIELD_CODE,
                              mPreferences.getString(getString(R.string.pref_key_inmotion_test), "Normal"));

      // Extract customer settings
      Authentication authentication = Prefs.getIdentity(this);
      if (authentication != null && authentication.getCustom() != null) {
         applyFields(authentication.getCustom());
      }

      // If there are any saved settings hanging here, they probably came from a failed response. Update with
      // those values.
      if (mPreferences.contains(PREF_SAVED_SETTINGS)) {
         String savedSettings = mPreferences.getString(PREF_SAVED_SETTINGS, null);
         if (savedSettings != null) {
            JsonObject obj = new JsonParser().parse(savedSettings).getAsJsonObject();
            applyFields(obj);
         }

         // The status text is picked in this order: saved changes give update-failed, a form code
         // with no loaded form gives failed-to-load, and otherwise the last sync time is shown.
         mBinding.updateTime.setText(getString(R.string.update_failed));
      } else if (mFormCode != null && mFormVersion == null) {
         mBinding.updateTime.setText(getString(R.string.failed_to_load));
      } else {
         updateTime();
      }

      if (getFormFragment() == null) {
         // When initially attaching the fragment, send in all of the fields.
         FormFragment formFragment = FormFragment.newInstance(mFieldCodes);
         // commitAllowingStateLoss lets the commit go through when showSettings runs from a loader
         // or event callback after the activity state has been saved.
         getSupportFragmentManager().beginTransaction()
               .replace(R.id.settings_container, formFragment, TAG_FORM_FRAGMENT)
               .commitAllowingStateLoss();
      } else {
         // Otherwise update the fields of the existing fragment.
         getFormFragment().updateFields(mFieldCodes);
      }
   }

   /**
    * Fahrenheit for a US default locale and Celsius everywhere else; this is used only when no
    * temperature unit preference is stored.
    */
   private String getDefaultTempUnit() {
      String defaultTempUnit;
      if (Locale.getDefault().getCountry().equals("US")) {
         defaultTempUnit = "F";
      } else {
         defaultTempUnit = "C";
      }
      return defaultTempUnit;
   }

   /**
    * Treats a missing value, JSON null and, when one side is missing, boolean false as equal;
    * otherwise it uses JsonElement.equals, which also compares types. So missing versus false is
    * equal, "30" versus "30" is equal, and true versus the string "true" is not.
    */
   private boolean areElementsEqual(JsonElement mapElement, JsonElement compareElement) {
      if (
            mapElement == null && compareElement == null) {
         return true;
      } else if (mapElement != null && mapElement.isJsonNull() && compareElement != null && compareElement.isJsonNull()) {
         return true;
      } else if (mapElement == null && compareElement != null && compareElement.isJsonNull()) {
         return true;
      } else if (compareElement == null && mapElement != null && mapElement.isJsonNull()) {
         return true;
      } else if (mapElement == null && (compareElement.isJsonPrimitive()
                                        && compareElement.getAsJsonPrimitive().isBoolean()) && compareElement.getAsBoolean() == false) {
         return true;
      } else if (compareElement == null && (mapElement.isJsonPrimitive()
                                            && mapElement.getAsJsonPrimitive().isBoolean()) && mapElement.getAsBoolean() == false) {
         return true;
      } else if (mapElement != null && mapElement.equals(compareElement)) {
         return true;
      }

      return false;
   }

   /**
    * When AuthManager has no last sync date, the localized never text is shown inside the
    * updated-at message.
    */
   private void updateTime() {
      SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
      Date lastSynced = AuthManager.getLastSynced(this, mConfig);
      String timeStr = (lastSynced == null) ? getString(R.string.never) : format.format(lastSynced);
      mBinding.updateTime.setText(getString(R.string.updated_at, timeStr));
   }

   /**
    * Pairs the two string arrays by index into {"options":[{"label":…,"value":…}]}. The values
    * array needs at least as many entries as the titles array, or the loop throws.
    */
   private String buildMetadata(int titlesRes, int valuesRes) {
      String[] titles = getResources().getStringArray(titlesRes);
      String[] values = getResources().getStringArray(valuesRes);

      JsonObject metadata = new JsonObject();
      JsonArray options = new JsonArray();

      for (int i = 0; i < titles.length; i++) {
         JsonObject object = new JsonObject();
         object.addProperty("label", titles[i]);
         object.addProperty("value", values[i]);
         options.add(object);
      }
      metadata.add("options", options);
      return sGson.toJson(metadata);
   }

   // The form is valid, but we may not have any changed fields. Iterate through the fields and build a
   // map of non-default fields and their values.
   @Override
   public void onValidated(boolean isValid) {
      // An invalid form saves nothing and sends nothing.
      if (!isValid) {
         return;
      }

      // Pull values straight from the fragment
      FormFragment fragment = getFormFragment();
      fragment.getFormVersion();
      JsonObject formValues = fragment.getValues();

      // Check for document visibility
      JsonElement documentVisibility = formValues.get(DOCUMENT_VISIBILITY_FIELD_CODE);
      // A non-primitive value is not stored, but the key is still removed so that it is never
      // sent; writing the new value into mFieldCodes stops later diffs from counting it as a
      // change.
      if (documentVisibility != null) {
         if (documentVisibility.isJsonPrimitive()) {
            mPreferences.edit()
                  .putString(getString(R.string.pref_key_document_visibility), documentVisibility.getAsString())
                  .commit();
            mFieldCodes.addProperty(DOCUMENT_VISIBILITY_FIELD_CODE, documentVisibility.getAsString());
         }

         formValues.remove(DOCUMENT_VISIBILITY_FIELD_CODE);
      }

      // Check for temperature unit
      JsonElement temperatureUnit = formValues.get(TEMPERATURE_UNIT_FIELD_CODE);
      if (temperatureUnit != null) {
         if (temperatureUnit.isJsonPrimitive()) {
            mPreferences.edit()
                  .putString(getString(R.string.pref_key_temp_unit), temperatureUnit.getAsString())
                  .commit();

            mFieldCodes.addProperty(TEMPERATURE_UNIT_FIELD_CODE, temperatureUnit.getAsString());
         }

         formValues.remove(TEMPERATURE_UNIT_FIELD_CODE);
      }

      // Check for version
      JsonElement version = formValues.get(VERSION_FIELD_CODE);
      if (version != null) {
         formValues.remove(VERSION_FIELD_CODE);
      }
      
      JsonElement inMotionTest = formValues.get(INMOTION_TEST_FIELD_CODE);
      if (inMotionTest != null) {
          if (inMotionTest.isJsonPrimitive()) {
              mPreferences.edit()
                      .putString(getString(R.string.pref_key_inmotion_test), inMotionTest.getAsString())
                      .commit();
              
              mFieldCodes.addProperty(INMOTION_TEST_FIELD_CODE, inMotionTest.getAsString());
          }

          formValues.remove(INMOTION_TEST_FIELD_CODE);
       }

      // Check for privacy policy and software notices
      JsonElement privacyPolicy = formValues.get(PRIVACY_POLICY_FIELD_CODE);
      // Static-text and link rows hold no user value, so they are removed before the diff.
      if (privacyPolicy != null) {
         formValues.remove(PRIVACY_POLICY_FIELD_CODE);
      }
      JsonElement software = formValues.get(SOFTWARE_NOTICES_FIELD_CODE);
      if (software != null) {
         formValues.remove(SOFTWARE_NOTICES_FIELD_CODE);
      }
      JsonElement mapDownloads = formValues.get(MANAGE_MAP_DOWNLOADS);
      if (mapDownloads != null) {
         formValues.remove(MANAGE_MAP_DOWNLOADS);
      }

      // Only values that differ from the baseline are kept. For example, baseline {"A":"x"} and
      // form values {"A":"x","B":false} produce an empty result, because B is missing on one side
      // and false on the other.
      JsonObject changedValues = new JsonObject();
      for (Map.Entry<String, JsonElement> entry : formValues.entrySet()) {
         String key = entry.getKey();
         JsonElement settingsElement = mFieldCodes.get(key);
         JsonElement compareElement = entry.getValue();

         if (!areElementsEqual(settingsElement, compareElement)) {
            changedValues.add(key, compareElement);
         }
      }

      // The changes are written to PREF_SAVED_SETTINGS before verify is called, so showSettings
      // can reapply them if no successful update follows; with no identity nothing is sent.
      if (changedValues.entrySet().size() > 0) {
         Authentication authentication = Prefs.getIdentity(this);
         if (authentication != null) {
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            mBinding.updateTime.setText(getString(R.string.updating));
            mPreferences.edit()
                  .putString(PREF_SAVED_SETTINGS, sGson.toJson(changedValues))
                  .commit();
            // The result comes back as a VerifySucceededEvent or a VerifyFailedEvent, handled
            // below.
            mAuthManager.verify(Prefs.getIdentity(this), params, changedValues);
         }
      } else {
         Log.d(LOG_TAG, "No changes, so skip verify call");
      }
   }

   /**
    * Copies primitive values into mFieldCodes and keeps their boolean, number or string type,
    * which matters because areElementsEqual compares types. Null values are skipped, and arrays or
    * objects are logged and skipped.
    */
   private void applyFields(JsonObject obj) {
      if (obj != null && !obj.isJsonNull()) {
         for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            JsonElement element = entry.getValue();

            if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
               if (element == null || element.isJsonNull()) {
                  continue;
               }
               Log.w(LOG_TAG, "Unrecognized field value for " + key + ": " + element.getClass().getCanonicalName());
               continue;
            }

            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
               mFieldCodes.addProperty(key, element.getAsBoolean());
            } else if (primitive.isNumber()) {
               mFieldCodes.addProperty(key, element.getAsNumber());
            } else {
               mFieldCodes.addProperty(key, element.getAsString());
            }
         }
      }
   }

   /**
    * Only logs; the form definition itself comes from getFormVersion.
    */
   @Override
   public void onFormVersionLoaded(FormVersion formVersion) {
      Log.d(LOG_TAG, "onFormVersionLoaded()");
   }

   @Override
   public void onNoSuchFormVersion() {
   }

   @SuppressWarnings("unchecked")
   @Override
   public FormVersion getFormVersion() {
      Form form = new Form();

      FormVersion formVersion = new FormVersion();
      formVersion.setForm(form);
      formVersion.setName(getString(R.string.title_activity_settings));

      // Copies the server form's scripts so that its visibility and serialization rules apply to
      // the combined form.
      if (this.mFormVersion != null) {
         formVersion.setVisibilityJavascript(this.mFormVersion.getVisibilityJavascript());
         formVersion.setSerializationJavascript(this.mFormVersion.getSerializationJavascript());
      }

      List<Field> fields = new ArrayList<Field>();

      // Document Visibility
      Field documentVisiblity = new Field();
      documentVisiblity.setFieldTypeCode("PICK-LIST");
      documentVisiblity.setLabel(getString(R.string.label_document_visibility));
      documentVisiblity.setCode(DOCUMENT_VISIBILITY_FIELD_CODE);
      documentVisiblity.setMetadata(
            buildMetadata(R.array.pref_document_visibility_titles, R.array.pref_document_visibility_values));
      documentVisiblity.setSortOrder(1);
      documentVisiblity.setVisible(true);
      fields.add(documentVisiblity);

      // Temperature Unit
      Field temperatureUnit = new Field();
      temperatureUnit.setFieldTypeCode("PICK-LIST");
      temperatureUnit.setLabel(getString(R.string.label_temperature_unit));
      temperatureUnit.setCode(TEMPERATURE_UNIT_FIELD_CODE);
      temperatureUnit.setMetadata(
            buildMetadata(R.array.pref_temp_unit_titles, R.array.pref_temp_unit_values));
      temperatureUnit.setSortOrder(2);
      temperatureUnit.setVisible(true);
      fields.add(temperatureUnit);

      int sortOrder = 0;

      // Additional fields
      FormVersion otherFormVersion = mFormVersion;
      if (otherFormVersion != null && otherFormVersion.getFields() != null) {
         fields.addAll(mFormVersion.getFields());
         sortOrder = fields.size();
      }

      Authentication authentication = Prefs.getIdentity(this);
      String clientKey = mConfig.getClientKey();

      // Add the privacy policy link if it exists
      if (authentication != null && authentication.getPrivacyPolicyUrl() != null) {
         String privacyUrl = authentication.getPrivacyPolicyUrl();
         Log.d(LOG_TAG, "Url: " + privacyUrl);

         Field privacyPolicyField = new Field();
         privacyPolicyField.setFieldTypeCode("STATIC-TEXT");
         privacyPolicyField.setCode(PRIVACY_POLICY_FIELD_CODE);
         // The label is an HTML anchor around the localized privacy title, pointing at the
         // identity's privacy URL.
         privacyPolicyField.setLabel("<a href=\"" + privacyUrl + "\"\\>" + getString(R.string.pref_title_privacy)
                                     + "</a>");
         privacyPolicyField.setSortOrder(sortOrder + 1);
         privacyPolicyField.setVisible(true);
         fields.add(privacyPolicyField);
      }

      Field softwareNoticesField = new Field();
      softwareNoticesField.setFieldTypeCode("STATIC-TEXT");
      softwareNoticesField.setCode(SOFTWARE_NOTICES_FIELD_CODE);
      // Links to the custom tordevio-software scheme with the client key as host.
      softwareNoticesField.setLabel("<a href=\"tordevio-software://" + clientKey + "\"\\>"
                                    + getString(R.string.pref_title_notices)
                                    + "</a>");
      softwareNoticesField.setSortOrder(sortOrder + 2);
      softwareNoticesField.setVisible(true);
      fields.add(softwareNoticesField);

      // Add the version display
      Field versionField = new Field();
      versionField.setFieldTypeCode("STATIC-TEXT");
      versionField.setCode(VERSION_FIELD_CODE);
      versionField.setLabel(getString(R.string.pref_title_version) + getString(R.string.version_name));
      versionField.setSortOrder(sortOrder + 4);
      versionField.setVisible(true);
      fields.add(versionField);

      formVersion.setFieldsInTestEnv(fields);
      form.addFormVersionInTestEnv(formVersion);

      return formVersion;
   }

   @Override
   public AsyncTaskLoader<FormVersion> onCreateLoader(int id, Bundle args) {
      // Reached through refresh, which restarts the loader under FORM_VERSION_LOADER_ID with
      // mFormCode set.
      return mConversationManager.createFormVersionLoader(mFormCode);
   }

   @Override
   public void onLoadFinished(Loader formLoader, Object data) {
      // Only results from FORM_VERSION_LOADER_ID, started by refresh(), carry the settings form version.
      if (Application.FORM_VERSION_LOADER_ID == formLoader.getId()) {
         mFormVersion = (FormVersion) data;
         showSettings();
      }
   }

   @Override
   public void onLoaderReset(Loader loader) {
   }

   /**
    * Reads the new value from the view tag and asks the fragment to validate only when it differs
    * from the baseline; onValidated is the callback that then diffs and sends the changes.
    */
   public void onEvent(FieldValueChangedEvent event) {
      View view = event.getView();
      Field field = event.getField();

      JsonElement newValue = (JsonElement) view.getTag(R.id.field_value);

      JsonElement originalValue = mFieldCodes.get(field.getCode());
      Boolean areValuesEqual = areElementsEqual(originalValue, newValue);
      if (!areValuesEqual) {
         getFormFragment().validate();
      }
   }

   public void onEventMainThread(SynchronizeFailedEvent event) {
      Log.d(LOG_TAG, "Synchronize failed.");
      // When a sync fails before the form has loaded, local and saved values are shown with the
      // failed-to-load status instead of leaving the screen waiting.
      if (mFormCode != null && mFormVersion == null) {
         showSettings();
      }
   }

   public void onEventMainThread(SynchronizeSucceededEvent event) {
      Log.d(LOG_TAG, "Synchronize suceeded.");
      // Loads the form after a successful sync if it is not loaded yet; this completes the
      // first-sync path started in onCreate.
      if (mFormCode != null && mFormVersion == null) {
         refresh();
      }
   }

   @Override
   public void onEvent(VerifySucceededEvent event) {
      updateTime();
      if (mFormCode != null) {
         // Rebuilds the baseline from preferences and the refreshed identity custom values,
         // without the saved-changes overlay, so the next diff compares against what the server
         // returned.
         mFieldCodes = new JsonObject();

         // Set the document visibility
         mFieldCodes.addProperty(DOCUMENT_VISIBILITY_FIELD_CODE,
                                 mPreferences.getString(getString(R.string.pref_key_document_visibility), "30"));

         // Set temp unit
         String defaultTempUnit = getDefaultTempUnit();
         mFieldCodes.addProperty(TEMPERATURE_UNIT_FIELD_CODE,
                                 mPreferences.getString(getString(R.string.pref_key_temp_unit), defaultTempUnit));
         
         mFieldCodes.addProperty(INMOTION_TEST_FIELD_CODE,
                                 mPreferences.getString(getString(R.string.pref_key_inmotion_test), "Normal"));

         // Extract customer settings
         Authentication authentication = Prefs.getIdentity(this);

         if (authentication != null) {
            // Reset the fields based on the authentication custom fields.
            applyFields(authentication.getCustom());
            FormFragment fragment = getFormFragment();
            fragment.updateFields(mFieldCodes);

            // Also reset the last synced time.
            updateTime();
         }
      }
   }

   @Override
   public void onEvent(VerifyFailedEvent event) {
      // Leaves the last values in place and only shows the update-failed status.
      mBinding.updateTime.setText(getString(R.string.update_failed));
   }

   @Override
   public void onEvent(InMotionEvent event) {
      // Keeps the latest in-motion state in the inherited field.
      mInMotionState = event.getState();
   }
}
