package com.tordevio.app.todo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.drawerlayout.widget.DrawerLayout;

import com.tordevio.app.Application;
import com.tordevio.app.InjectingActionBarDrawerActivity;
import com.tordevio.app.R;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.dashboard.DashboardActivity;
import com.tordevio.app.documents.DocumentListActivity;
import com.tordevio.app.scanning.PageListActivity;
import com.tordevio.sdk.loads.TodoManager;
import com.tordevio.sdk.loads.dao.Todo;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.messaging.event.TodoCompletedEvent;
import com.tordevio.sdk.messaging.forms.VideoEvent;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.util.IConfig;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class TodoListActivity extends InjectingActionBarDrawerActivity
    implements TodoListFragment.OnListFragmentInteractionListener,
               LoadTodosTaskFragment.Callbacks {
  /**
   * Extra key for a to-do's handle: written into the intents this activity starts, and read back
   * from the result data in onActivityResult to know which to-do to complete.
   */
  public static final String ARG_TODO_HANDLE = "ARG_TODO_HANDLE";
  /**
   * Result extra naming the to-do's type; of all types, only SCAN_FLOW gets its own branch in
   * onActivityResult.
   */
  public static final String ARG_TODO_TYPE = "ARG_TODO_TYPE";
  /**
   * Request code used for every activity this screen starts for a result; onActivityResult only
   * logs it, so all results take the same path.
   */
  public static final int REQUEST_CODE = 888;
  /**
   * When the launching intent carries this extra, onCreate reopens PageListActivity at once and
   * back goes to the dashboard; a cancelled result removes the extra again.
   */
  public static final String ARG_RESTART_PAGE_LIST = "ARG_RESTART_PAGE_LIST";

  protected static final String TAG_TASK_FRAGMENT = "TAG_TASK_FRAGMENT";

  @Inject protected TodoManager mTodoManager;
  @Inject protected ConversationManager mConversationManager;
  @Inject protected EventBus mEventBus;
  @Inject protected IConfig mConfig;

  /**
   * Set only by onSynchronizeStarted while resumed, and cleared on success or failure; while true,
   * empty load results are dropped and the progress spinner is kept on.
   */
  protected boolean mSynchronizing = false;
  protected boolean mCompletingTodo = false; // True while a TODO is being marked complete
  /**
   * All three synchronize callbacks return early while this is false.
   */
  protected boolean mResumed = false; // Track whether this Activity is paused or resumed

  /**
   * Last to-do launched or resumed; in this class it is only read by the log line in onResume.
   */
  private Todo mSelectedTodo;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d("eleos", "TodoListActivity.onCreate(): " + (savedInstanceState == null));
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView; this one lets the sync callbacks
    // toggle the title-bar spinner later.
    supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

    // Reuses REQUEST_CODE so the page list's result also comes back through onActivityResult.
    if (getIntent().hasExtra(ARG_RESTART_PAGE_LIST)) {
      startActivityForResult(new Intent(this, PageListActivity.class), REQUEST_CODE);
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
    setContentView(R.layout.activity_todo_list);
    if (!mEventBus.isRegistered(this)) {
      mEventBus.register(this);
    }

    // The drawer is set up only on a fresh start, not when recreated from saved state.
    if (savedInstanceState == null) {
      setupNavigationDrawer();
    }
  }

  @Override
  public void onResume() {
    Log.d(mConfig.getTag(), "TodoListActivity.onResume(): " + (mSelectedTodo == null));
    super.onResume();
    mResumed = true;
    // Runs on every resume, so the list refreshes whenever the user comes back, e.g. after a
    // launched to-do activity returns.
    setupFragments();
  }

  @Override
  public void onPause() {
    super.onPause();
    mResumed = false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unregisters here rather than in onPause, matching the registration in onCreate.
    if (mEventBus.isRegistered(this)) {
      mEventBus.unregister(this);
    }
  }

  @Override
  public void onBackPressed() {
    Log.d(mConfig.getTag(), "onBackPressed()");
    // If this ToDo Activity was started to resume page list activity, then we must
    // clear back stack so that when user presses back from dash board, they don't
    // see the page list activity again!
    if (getIntent().hasExtra(ARG_RESTART_PAGE_LIST)) {
      Intent dashboardIntent = new Intent(this, DashboardActivity.class);
      // CLEAR_TOP closes any activities above an existing dashboard in the task, so the page list
      // is not shown again on the way back.
      dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(dashboardIntent);
    } else {
      super.onBackPressed();
    }
  }

  protected void setupFragments() {
    if (getTaskFragment() == null) {
      LoadTodosTaskFragment fragment = LoadTodosTaskFragment.newInstance(true);
      // commit() only schedules the transaction, so getTaskFragment() can still return null until
      // it has run.
      getSupportFragmentManager()
          .beginTransaction()
          .add(fragment, TAG_TASK_FRAGMENT)
          .commit();
    } else {
      if (getTaskFragment().getTodos() == null) {
        getTaskFragment().sync(false);
      } else {
        getFragment().setTodos(getTaskFragment().getTodos(), false);
        getTaskFragment().sync(false);
      }
    }
  }

  @Override
  protected DrawerLayout getDrawerLayoutView() {
    return (DrawerLayout) findViewById(R.id.drawer_layout);
  }

  /**
   * Looked up by view id on every call rather than cached; it can return null, which
   * onLoadTodosComplete and onSynchronizeStarted check.
   */
  protected TodoListFragment getFragment() {
    return (TodoListFragment) getSupportFragmentManager().findFragmentById(
        R.id.fragment_todo_list);
  }

  /**
   * Found by tag because it was added without a container view.
   */
  protected LoadTodosTaskFragment getTaskFragment() {
    return (LoadTodosTaskFragment) getSupportFragmentManager().findFragmentByTag(TAG_TASK_FRAGMENT);
  }

  @Override
  public void launchTodoItem(Todo todo) {
    // Called from a row's action button; completion in onActivityResult relies on the handle being
    // returned in the result data, otherwise completeTodo only logs a warning.
    mSelectedTodo = todo;

    Intent i = TodoHelper.buildIntentForTodo(this, todo);
    i.putExtra(ARG_TODO_HANDLE, todo.getHandle());

    Map<String, String> attributes = new HashMap<String, String>();
    attributes.put("TODO_ACTION_TYPE", todo.getType());
    Analytics.logEvent(Analytics.TodoEvent.TODO_LIST_ACTION, attributes);

    startActivityForResult(i, REQUEST_CODE);
  }

  @Override
  public void resumeTodoItem(Todo todo, Document d) {
    // The document reaches PageListActivity through the Application object, not the intent; only
    // the handle travels as an extra.
    mSelectedTodo = todo;
    ((Application) getApplication()).setCurrentDocument(d);
    Intent i = new Intent(this, PageListActivity.class);
    i.putExtra(ARG_TODO_HANDLE, todo.getHandle());
    startActivityForResult(i, REQUEST_CODE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(mConfig.getTag(), "TodoListActivity.onActivityResult(): " + requestCode + ", "
        + resultCode);
    // Removing the extra also lets a later back press finish normally instead of jumping to the
    // dashboard.
    if (resultCode == Activity.RESULT_CANCELED
        && getIntent().hasExtra(ARG_RESTART_PAGE_LIST)) {
      // We do not want the Activity to restart again on exiting the scan
      Log.d(mConfig.getTag(), "Ditching ARG_RESTART_PAGE_LIST after exiting scan");
      getIntent().removeExtra(ARG_RESTART_PAGE_LIST);
    }

    // Any non-cancelled result with data counts as finishing the to-do, except a video that was
    // not fully watched.
    if (resultCode != Activity.RESULT_CANCELED && data != null) {

      String todoHandle = data.getStringExtra(ARG_TODO_HANDLE);
      String todoTypeString = data.getStringExtra(ARG_TODO_TYPE);
      Todo.Type todoType = null;
      if (todoTypeString != null) {
        todoType = Todo.Type.fromString(todoTypeString);
      }

      // Video to-dos: only a result of exactly COMPLETE marks the to-do done; any other value,
      // including null, counts as PARTIAL. The view event is saved either way, with video id 0
      // when VIDEO_ID is missing.
      if (data.hasExtra("COMPLETION_EXTRA")) {
        String completionResult = data.getStringExtra("COMPLETION_EXTRA");
        Analytics.logEvent(Analytics.TodoEvent.TODO_COMPLETED);
        Log.d(mConfig.getTag(), "Completion result: " + completionResult);
        long videoId = data.getLongExtra("VIDEO_ID", 0);
        VideoEvent.Type eventType = "COMPLETE".equals(completionResult) ? VideoEvent.Type.COMPLETE
            : VideoEvent.Type.PARTIAL;
        if (eventType == VideoEvent.Type.COMPLETE) {
          completeTodo(todoHandle);
        } else {
          Log.d(mConfig.getTag(), "Video not finished, do not complete TODO");
        }
        mConversationManager.saveVideoEvent(videoId, eventType);
      } else if (todoType != null && todoType == Todo.Type.SCAN_FLOW) {
        completeTodo(todoHandle);
        mCompletingTodo = false;

        Intent documentListIntent = new Intent(this, DocumentListActivity.class);
        documentListIntent.putExtra("ARG_FROM_SCAN_FLOW", true);
        startActivity(documentListIntent);
      } else {
        completeTodo(todoHandle);
      }
    }
  }

  /**
   * With a null handle nothing is sent and mCompletingTodo is left as it was.
   */
  private void completeTodo(String handle) {
    if (handle != null) {
      mConversationManager.markTodoAsComplete(handle);
      mCompletingTodo = true;
    } else {
      Log.w(mConfig.getTag(), "Unable to find handle, so cannot mark TODO as complete.");
    }
  }

  public void onEvent(TodoCompletedEvent event) {
    Log.d(mConfig.getTag(), "TodoCompleted.");
    mCompletingTodo = false;
    getTaskFragment().sync(true);
  }

  // LoadTodosTaskFragment Callbacks

  @Override
  public void onLoadTodosComplete(List<Todo> todos) {
    if (todos != null && getFragment() != null) {
      // Skip empty results while synchronizing so we don't get a blip of empty screen
      if (!todos.isEmpty() || !mSynchronizing) {
        getFragment().setTodos(todos, !mCompletingTodo);
        mTodoManager.setTodos(todos);
        // Keeps the spinner on when results arrive while a sync is still running.
        if (mSynchronizing) {
          setSupportProgressBarIndeterminateVisibility(true);
        }
      }
    }
  }

  @Override
  public void onSynchronizeStarted() {
    if (!mResumed) {
      return; // Suppress any synchronize notifications if we are paused
    }
    Log.d(mConfig.getTag(), "Synchronize started.");
    if (getFragment() != null) {
      mSynchronizing = true;
      getFragment().setFailed(false);
      // The title-bar spinner is shown only when the fragment already holds a list.
      if (getFragment().hasTodos()) {
        setSupportProgressBarIndeterminateVisibility(true);
      }
    }
  }

  @Override
  public void onSynchronizeSucceeded() {
    if (!mResumed) {
      return; // Suppress any synchronize notifications if we are paused
    }
    Log.d(mConfig.getTag(), "Synchronize finished.");
    mSynchronizing = false;
    setSupportProgressBarIndeterminateVisibility(false);
  }

  @Override
  public void onSynchronizeFailed() {
    if (!mResumed) {
      return; // Suppress any synchronize notifications if we are paused
    }
    Log.d(mConfig.getTag(), "Synchronize failed.");
    mSynchronizing = false;
    setSupportProgressBarIndeterminateVisibility(false);
    // Shows the sync-error text, as the empty-list label or as a list header depending on whether
    // rows are present.
    getFragment().setFailed(true);
  }
}
