/*
 * Loads one form version through a headless task fragment, then shows it in a FormFragment seeded
 * by getInitialValues. Send asks the form fragment to validate. A valid result sets mSaving and
 * calls the subclass's save, and the next NewTransactionSavedEvent while saving sets
 * mSavedResultCode as the result and finishes. Until the form version arrives, Send does nothing.
 */
package com.tordevio.app.messaging;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.tordevio.app.InjectingActionBarMotionActivity;
import com.tordevio.app.R;
import com.tordevio.app.messaging.task.LoadFormVersionTaskFragment;
import com.tordevio.sdk.messaging.event.NewTransactionSavedEvent;
import com.tordevio.sdk.messaging.forms.FormFragment;
import com.tordevio.sdk.messaging.forms.FormVersion;
import com.google.gson.JsonObject;

/**
 * Fills in one form version (extra ARG_FORM_VERSION_ID) in a FormFragment; Send validates the
 * form and saves it (save()), and the saved transaction ends the screen with mSavedResultCode.
 */
public abstract class FormActivity extends InjectingActionBarMotionActivity
    implements FormFragment.Callbacks, LoadFormVersionTaskFragment.Callbacks {
  public static final String ARG_FORM_VERSION_ID = "ARG_FORM_VERSION_ID";
  protected static final String TAG_FORM_FRAGMENT = "TAG_FORM_FRAGMENT";
  protected static final String TAG_TASK_FRAGMENT = "TAG_TASK_FRAGMENT";

  protected FormVersion mFormVersion;
  protected boolean mSaving;
  /**
   * Subclasses may replace this in onCreate to tell the caller what was saved.
   */
  protected int mSavedResultCode = RESULT_OK;

  protected abstract void save(FormFragment formFragment);

  /** The values the form starts with. */
  protected JsonObject getInitialValues() {
    return new JsonObject();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fragment);
    // The task fragment is restored with the activity after recreation, so it is added only once.
    // A missing extra reads as id 0.
    if (getSupportFragmentManager().findFragmentByTag(TAG_TASK_FRAGMENT) == null) {
      getSupportFragmentManager().beginTransaction()
          .add(LoadFormVersionTaskFragment.newInstance(getIntent().getLongExtra(ARG_FORM_VERSION_ID, 0)), TAG_TASK_FRAGMENT)
          .commit();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Once a form version is held, later resumes do not repeat the load.
    if (mFormVersion == null) {
      ((LoadFormVersionTaskFragment) getSupportFragmentManager().findFragmentByTag(TAG_TASK_FRAGMENT)).refresh();
    }
  }

  protected FormFragment getFormFragment() {
    return (FormFragment) getSupportFragmentManager().findFragmentByTag(TAG_FORM_FRAGMENT);
  }

  /**
   * From the task fragment (FormFragment reports here only for forms it loads by code itself).
   */
  @Override
  public void onFormVersionLoaded(FormVersion formVersion) {
    if (formVersion == null) {
      onNoSuchFormVersion();
      return;
    }
    mFormVersion = formVersion;
    setTitle(formVersion.getName());
    if (getFormFragment() == null) {
      // The loader result can arrive after the activity's state is saved, when a plain commit
      // would throw. The form fragment is created only once; later loads just refresh it.
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.fragment_container, FormFragment.newInstance(getInitialValues()), TAG_FORM_FRAGMENT)
          .commitAllowingStateLoss();
    } else {
      getFormFragment().refreshForm();
    }
  }

  @Override
  public void onNoSuchFormVersion() {
    Toast.makeText(this, R.string.form_not_found, Toast.LENGTH_LONG).show();
  }

  @Override
  public FormVersion getFormVersion() {
    return mFormVersion;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.reply, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_send) {
      // Guards against sending before the form is loaded and shown, and against a second send
      // while one is still saving. The answer comes back through onValidated.
      if (getFormFragment() != null && mFormVersion != null && !mSaving) {
        getFormFragment().validate();
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onValidated(boolean isValid) {
    if (!isValid) {
      Toast.makeText(this, R.string.form_invalid, Toast.LENGTH_LONG).show();
      return;
    }
    // Set before save so that the saved-transaction event, which may follow, finishes this screen.
    mSaving = true;
    save(getFormFragment());
  }

  public void onEventMainThread(NewTransactionSavedEvent event) {
    // Without mSaving set, a saved-transaction event leaves this screen open.
    if (mSaving) {
      setResult(mSavedResultCode);
      finish();
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Called after super so the slide-right transition replaces the default one for the closing
    // screen.
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
  }
}
