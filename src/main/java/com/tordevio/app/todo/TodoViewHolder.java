package com.tordevio.app.todo;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordevio.app.R;

/**
 * The views of one todo row, filled by TodoViewHelper.bindTodo.
 */
public class TodoViewHolder extends RecyclerView.ViewHolder {
  public final TextView mName;
  public final TextView mDescription;
  public final TextView mDueDate;
  public final View mPending;
  public final View mUnsupported;
  public final Button mAction;

  public TodoViewHolder(View view) {
    super(view);
    // Each lookup gives null when the row layout has no view with that id, so the field then stays
    // null.
    mName = (TextView) view.findViewById(R.id.todo_name);
    mDescription = (TextView) view.findViewById(R.id.todo_description);
    mDueDate = (TextView) view.findViewById(R.id.todo_due_date);
    mPending = view.findViewById(R.id.todo_pending);
    mUnsupported = view.findViewById(R.id.todo_unsupported);
    mAction = (Button) view.findViewById(R.id.todo_action);
  }
}
