package com.tordevio.app.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevio.app.DatePresenter;
import com.tordevio.app.R;
import com.tordevio.app.todo.LoadTodosTaskFragment;
import com.tordevio.app.todo.TodoHelper;
import com.tordevio.app.todo.TodoListActivity;
import com.tordevio.sdk.loads.dao.Todo;
import com.tordevio.sdk.messaging.event.TodoCompletedEvent;
import com.tordevio.sdk.util.DashboardItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard card listing the first open todos. It adds the headless LoadTodosTaskFragment to the
 * dashboard, whose callbacks (the activity) hand the todos back here. A tapped todo is performed
 * for a result, which the dashboard turns into a completion.
 */
public class TodoItemFragment extends DashboardFragment {

  /**
   * The task fragment lives in the activity's FragmentManager under this tag, so it outlives this
   * card's view and is found again on every resume.
   */
  protected static final String TAG_TODOS_TASK_FRAGMENT = "TAG_TODOS_TASK_FRAGMENT";
  protected static final int MAX_TODOS = 3;

  protected LayoutInflater mInflater;
  protected View mProgress;
  protected ViewGroup mTodoList;
  protected View mEmptyMessage;
  protected View mErrorMessage;
  /**
   * The last list handed to onLoadComplete, kept even when there is no view, so that failed can
   * redraw it.
   */
  protected List<Todo> mTodos;
  /**
   * Set by setCompleting and cleared by failed, or by onLoadComplete when it draws.
   */
  protected boolean mCompleting;

  public static TodoItemFragment newInstance(DashboardItem dashboardItem) {
    TodoItemFragment fragment = new TodoItemFragment();
    fragment.setArguments(createArguments(dashboardItem));
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mInflater = inflater;
    ViewGroup card = (ViewGroup) inflater.inflate(R.layout.dashboard_card_todos, container, false);
    setRootView(card);
    updateHeader(card);

    mProgress = card.findViewById(R.id.progress);
    mTodoList = (ViewGroup) card.findViewById(R.id.todo_list);
    mEmptyMessage = card.findViewById(R.id.layout_empty);
    mErrorMessage = card.findViewById(R.id.layout_error);
    card.findViewById(R.id.layout_dashboard_footer_action).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(getActivity(), TodoListActivity.class));
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
      }
    });
    return card;
  }

  @Override
  public void onResume() {
    super.onResume();
    LoadTodosTaskFragment task = getTaskFragment();
    // No task yet: show the spinner until the first result. The add is committed asynchronously,
    // so getTaskFragment can still return null right after this call.
    if (task == null) {
      showProgress();
      getActivity().getSupportFragmentManager().beginTransaction()
          .add(LoadTodosTaskFragment.newInstance(true), TAG_TODOS_TASK_FRAGMENT).commit();
    } else {
      if (task.getTodos() != null) {
        onLoadComplete(task.getTodos());
      }
      task.sync(false);
    }
  }

  protected LoadTodosTaskFragment getTaskFragment() {
    return (LoadTodosTaskFragment) getActivity().getSupportFragmentManager()
        .findFragmentByTag(TAG_TODOS_TASK_FRAGMENT);
  }

  /**
   * While a todo is being marked complete the card shows its spinner.
   */
  public void setCompleting(boolean completing) {
    mCompleting = completing;
    // Before onCreateView the views do not exist, so only the flag is stored.
    if (completing && mProgress != null) {
      showProgress();
    }
  }

  /**
   * The completion is stored, so the todos are synced to show the server's state.
   */
  public void onEventMainThread(TodoCompletedEvent event) {
    LoadTodosTaskFragment task = getTaskFragment();
    if (task != null) {
      task.sync(true);
    }
  }

  /**
   * Reads the stored todos again.
   */
  public void refresh() {
    LoadTodosTaskFragment task = getTaskFragment();
    if (task != null) {
      task.refresh();
    }
  }

  /**
   * A failed sync shows the error unless todos are already shown.
   */
  public void failed() {
    mCompleting = false;
    if (mRootView != null && (mTodos == null || mTodos.isEmpty())) {
      mProgress.setVisibility(View.GONE);
      mTodoList.setVisibility(View.GONE);
      mEmptyMessage.setVisibility(View.GONE);
      mErrorMessage.setVisibility(View.VISIBLE);
    } else if (mRootView != null) {
      onLoadComplete(mTodos);
    }
  }

  /**
   * Null todos (never synced) keep the spinner.
   */
  public void onLoadComplete(List<Todo> todos) {
    mTodos = todos;
    // mTodos is stored before the check, so a list that arrives while there is no view can still
    // be drawn later by failed.
    if (mRootView == null || todos == null) {
      return;
    }
    mCompleting = false;
    List<Todo> open = new ArrayList<Todo>();
    for (Todo todo : todos) {
      if (todo.getCompletedAt() == null && open.size() < MAX_TODOS) {
        open.add(todo);
      }
    }
    mProgress.setVisibility(View.GONE);
    mErrorMessage.setVisibility(View.GONE);
    mEmptyMessage.setVisibility(open.isEmpty() ? View.VISIBLE : View.GONE);
    mTodoList.setVisibility(open.isEmpty() ? View.GONE : View.VISIBLE);
    mTodoList.removeAllViews();
    for (final Todo todo : open) {
      View row = mInflater.inflate(R.layout.dashboard_todo_row, mTodoList, false);
      ((TextView) row.findViewById(R.id.todo_name)).setText(todo.getName());
      ((TextView) row.findViewById(R.id.todo_due_date)).setText(
          DatePresenter.formatRelativeDueDate(todo.getDueDate()));
      if (todo.isSupported()) {
        row.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            launchTodo(todo);
          }
        });
      }
      mTodoList.addView(row);
    }
  }

  protected void launchTodo(Todo todo) {
    Intent intent = TodoHelper.buildIntentForTodo(getActivity(), todo);
    if (intent == null) {
      return;
    }
    intent.putExtra(TodoListActivity.ARG_TODO_HANDLE, todo.getHandle());
    getActivity().startActivityForResult(intent, TodoListActivity.REQUEST_CODE);
    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
  }

  /**
   * Needs the views from onCreateView; onResume and setCompleting call it only after they exist.
   */
  protected void showProgress() {
    mProgress.setVisibility(View.VISIBLE);
    mTodoList.setVisibility(View.GONE);
    mEmptyMessage.setVisibility(View.GONE);
    mErrorMessage.setVisibility(View.GONE);
  }
}
