package com.tordevio.app.todo;

import android.view.View;

import com.tordevio.app.DatePresenter;
import com.tordevio.sdk.loads.dao.Todo;

import java.util.HashMap;
import java.util.Map;

public class TodoViewHelper {
  protected static final String RESUME = "Resume";

  /**
   * Filled once in the static block and only read afterwards; types missing from it get a blank
   * button label.
   */
  protected static final Map<Todo.Type, String> ACTION_LABEL = new HashMap<Todo.Type, String>();

  static {
    ACTION_LABEL.put(Todo.Type.SCAN_FLOW, "Scan");
    ACTION_LABEL.put(Todo.Type.WATCH_VIDEO, "Watch");
    ACTION_LABEL.put(Todo.Type.TRANSACTION_EDITOR, "Send");
  }

  public static void bindTodo(final Todo todo,
                              final TodoViewHolder holder,
                              boolean enabled,
                              final TodoListFragment.OnListFragmentInteractionListener listener) {
    holder.mName.setText(todo.getName());
    holder.mDescription.setText(todo.getDescription());

    holder.mDueDate.setText(DatePresenter.formatRelativeDueDate(todo.getDueDate()));

    // Completion is checked first, so a completed to-do shows pending even if it is unsupported.
    if (todo.getCompletedAt() != null) {
      holder.mPending.setVisibility(View.VISIBLE);
      holder.mAction.setVisibility(View.GONE);
      holder.mUnsupported.setVisibility(View.GONE);
    } else if (!todo.isSupported()) {
      holder.mPending.setVisibility(View.GONE);
      holder.mAction.setVisibility(View.GONE);
      holder.mUnsupported.setVisibility(View.VISIBLE);
    } else {
      holder.mPending.setVisibility(View.GONE);
      holder.mAction.setVisibility(View.VISIBLE);
      holder.mUnsupported.setVisibility(View.GONE);

      Todo.Type todoType = todo.getTodoType();
      if (ACTION_LABEL.containsKey(todoType)) {
        holder.mAction.setText(ACTION_LABEL.get(todoType));
      } else {
        // If we don't have a mapped action type for a todo, however supported it is,
        // set the label to an empty string:
        holder.mAction.setText("");
      }

      // After the first launch the click handler disables the button so a second tap cannot start
      // the same to-do again; the next bind resets it from enabled.
      holder.mAction.setEnabled(enabled);
      holder.mAction.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // With a null listener a tap does nothing and the button stays enabled.
          if (listener != null) {
            listener.launchTodoItem(todo);
            holder.mAction.setEnabled(false);
          }
        }
      });
    }
  }
}
