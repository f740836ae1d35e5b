package com.tordevio.app.todo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.tordevio.app.Application;
import com.tordevio.sdk.loads.TodoManager;
import com.tordevio.sdk.loads.dao.Todo;
import com.tordevio.sdk.loads.event.TodoSynchronizeFailedEvent;
import com.tordevio.sdk.loads.event.TodosChangedEvent;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.messaging.forms.TodoCompletion;
import com.tordevio.sdk.util.inject.InjectingFragment;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Headless, retained fragment that reads the stored todos, marks those the driver completed on
 * this device (completions not yet synced) as completed, and syncs the todos with the server. Its
 * host must implement Callbacks.
 */
public class LoadTodosTaskFragment extends InjectingFragment {
  private static final String LOG_TAG = LoadTodosTaskFragment.class.getName();

  protected static final String ARG_SYNC = "ARG_SYNC";

  public interface Callbacks {
    /**
     * todos is null until the first sync.
     */
    void onLoadTodosComplete(List<Todo> todos);

    void onSynchronizeStarted();

    void onSynchronizeSucceeded();

    void onSynchronizeFailed();
  }

  @Inject protected TodoManager mTodoManager;
  @Inject protected ConversationManager mConversationManager;
  @Inject protected EventBus mEventBus;

  /**
   * Null while no activity is attached, e.g. during a configuration change. Every call through it
   * checks for null first.
   */
  protected Callbacks mCallbacks;
  protected List<Todo> mTodos;
  /**
   * Set by sync() and cleared by either outcome event.
   */
  protected boolean mSynchronizing;

  /**
   * sync: whether to sync with the server once created, besides reading the stored todos.
   */
  public static LoadTodosTaskFragment newInstance(boolean sync) {
    LoadTodosTaskFragment fragment = new LoadTodosTaskFragment();
    Bundle args = new Bundle();
    args.putBoolean(ARG_SYNC, sync);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Checked here so a host without Callbacks fails as soon as it attaches.
    if (!(activity instanceof Callbacks)) {
      throw new IllegalStateException("Activity must implement LoadTodosTaskFragment.Callbacks.");
    }
    mCallbacks = (Callbacks) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Because the instance is retained, onCreate runs once across configuration changes. The
    // registration, first load and optional sync are therefore not repeated for each new activity.
    setRetainInstance(true);
    // Registered before any sync starts, so no outcome event is missed. onDestroy unregisters.
    mEventBus.register(this);
    refresh();
    // Arguments are null when the fragment wasn't built by newInstance, and then no sync starts.
    if (getArguments() != null && getArguments().getBoolean(ARG_SYNC)) {
      sync(true);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mEventBus.unregister(this);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mCallbacks = null;
  }

  public List<Todo> getTodos() {
    return mTodos;
  }

  /**
   * Reads the stored todos again.
   */
  public void refresh() {
    LoaderManager.getInstance(this).restartLoader(Application.TODO_LOADER_ID, null, mTodoCallbacks);
  }

  /**
   * Fetches the todos from the server; without force, nothing starts while a sync is running.
   */
  public void sync(boolean force) {
    // For example, a second sync(false) during a running sync returns here, while sync(true) calls
    // synchronize() again. The first outcome event then clears the flag for both calls.
    if (mSynchronizing && !force) {
      return;
    }
    Log.d(LOG_TAG, "sync(): " + force);
    mSynchronizing = true;
    if (mCallbacks != null) {
      mCallbacks.onSynchronizeStarted();
    }
    mTodoManager.synchronize();
  }

  public void onEventMainThread(TodosChangedEvent event) {
    mSynchronizing = false;
    if (mCallbacks != null) {
      mCallbacks.onSynchronizeSucceeded();
    }
    // Only success reloads. After a failure the host keeps the list it already has.
    refresh();
  }

  public void onEventMainThread(TodoSynchronizeFailedEvent event) {
    mSynchronizing = false;
    if (mCallbacks != null) {
      mCallbacks.onSynchronizeFailed();
    }
  }

  protected final LoaderManager.LoaderCallbacks<List<Todo>> mTodoCallbacks =
      new LoaderManager.LoaderCallbacks<List<Todo>>() {
        @Override
        public Loader<List<Todo>> onCreateLoader(int id, Bundle args) {
          return mTodoManager.createLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<Todo>> loader, List<Todo> todos) {
          // Until the completions load finishes, getTodos() returns this list without the local
          // completions marked.
          mTodos = todos;
          // The local completions mark their todos before the list is handed on.
          LoaderManager.getInstance(LoadTodosTaskFragment.this)
              .restartLoader(Application.TODO_COMPLETIONS_LOADER_ID, null, mCompletionCallbacks);
        }

        @Override
        public void onLoaderReset(Loader<List<Todo>> loader) {
        }
      };

  protected final LoaderManager.LoaderCallbacks<List<TodoCompletion>> mCompletionCallbacks =
      new LoaderManager.LoaderCallbacks<List<TodoCompletion>>() {
        @Override
        public Loader<List<TodoCompletion>> onCreateLoader(int id, Bundle args) {
          return mConversationManager.createTodoCompletionsLoader();
        }

        @Override
        public void onLoadFinished(Loader<List<TodoCompletion>> loader, List<TodoCompletion> completions) {
          if (mTodos != null && completions != null) {
            // Keyed by client handle. If two completions share a handle, the later one in the list
            // wins.
            Map<String, TodoCompletion> byHandle = new HashMap<String, TodoCompletion>();
            for (TodoCompletion completion : completions) {
              byHandle.put(completion.getClientHandle(), completion);
            }
            for (Todo todo : mTodos) {
              TodoCompletion completion = byHandle.get(todo.getHandle());
              if (todo.getCompletedAt() == null && completion != null) {
                todo.setCompletedAt(completion.getCompletedAt());
              }
            }
          }
          // Called even when the merge was skipped, so the host may receive a null list.
          if (mCallbacks != null) {
            mCallbacks.onLoadTodosComplete(mTodos);
          }
        }

        @Override
        public void onLoaderReset(Loader<List<TodoCompletion>> loader) {
        }
      };
}
