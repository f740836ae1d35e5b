package com.tordevio.app.todo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.tordevio.app.EnhancedRecyclerView;
import com.tordevio.app.R;
import com.tordevio.app.news.DividerItemDecoration;
import com.tordevio.sdk.loads.TodoManager;
import com.tordevio.sdk.loads.dao.Todo;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.scanning.DocumentManager;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingFragment;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A fragment representing a list of Items.
 */
public class TodoListFragment extends InjectingFragment {

  @Inject protected TodoManager mTodoManager;
  @Inject protected DocumentManager mDocumentManager;
  @Inject protected IConfig mConfig;

  protected OnListFragmentInteractionListener mListener;
  protected EnhancedRecyclerView mRecyclerView;

  protected List<Todo> mTodos;
  protected Todo mLastFirstVisibleTodo;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps this instance, and so mTodos, across activity recreation; the view is still rebuilt in
    // onCreateView.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_todo_list, container, false);

    mRecyclerView = view.findViewById(R.id.todo_list);
    Context context = view.getContext();
    mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
    mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
    mRecyclerView.setEmptyView(view.findViewById(R.id.layout_empty_todos));
    mRecyclerView.setProgressView(view.findViewById(R.id.layout_todo_progress));
    return view;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Throws a RuntimeException when the host activity does not implement the listener.
    if (activity instanceof OnListFragmentInteractionListener) {
      mListener = (OnListFragmentInteractionListener) activity;
    } else {
      throw new RuntimeException(activity.toString()
          + " must implement OnListFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  /**
   * A null list removes the adapter. Otherwise the first list creates the adapter with the current
   * listener, and later lists are passed to that same adapter. Needs onCreateView to have run,
   * since mRecyclerView is used directly.
   */
  public void setTodos(List<Todo> newTodos,
                       boolean animateEntry) {
    mTodos = newTodos;
    if (newTodos != null) {
      if (mRecyclerView.getAdapter() == null) {
        mRecyclerView.setAdapter(new TodoRecyclerViewAdapter(newTodos, mListener,
            animateEntry));
      } else {
        TodoRecyclerViewAdapter adapter = (TodoRecyclerViewAdapter) mRecyclerView.getAdapter();
        adapter.setTodos(newTodos, animateEntry);
      }
    } else {
      mRecyclerView.setAdapter(null);
    }
  }

  /**
   * True for any non-null list, even an empty one.
   */
  public boolean hasTodos() {
    return mTodos != null;
  }

  public void setFailed(boolean fail) {
    TextView label = (TextView) mRecyclerView.getEmptyView().findViewById(R.id.label_empty_todos);
    if (fail) {
      String message = getResources().getString(R.string.message_todo_sync_error,
          mTodoManager.getLastSynced());
      if (mTodos == null || mTodos.isEmpty() || mRecyclerView.getAdapter() == null) {
        label.setText(message);
        setTodos(new ArrayList<Todo>(), false);
      } else {
        TodoRecyclerViewAdapter adapter = (TodoRecyclerViewAdapter) mRecyclerView.getAdapter();
        adapter.setHeaderMessage(message);
      }
    } else {
      label.setText(getResources().getString(R.string.message_empty_todos));
    }
  }

  /**
   * This interface must be implemented by activities that contain this
   * fragment to allow an interaction in this fragment to be communicated
   * to the activity and potentially other fragments contained in that
   * activity.
   */
  public interface OnListFragmentInteractionListener {
    void launchTodoItem(Todo item);

    void resumeTodoItem(Todo item, Document d);
  }
}
