package com.tordevio.app.todo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordevio.app.R;
import com.tordevio.sdk.loads.dao.Todo;

import java.util.List;

/**
 * The todo rows of TodoListFragment, under an optional message row (a failed sync). With
 * animateEntry the rows slide in as they are first shown.
 */
public class TodoRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  protected static final int TYPE_HEADER = 0;
  protected static final int TYPE_TODO = 1;

  protected List<Todo> mTodos;
  protected final TodoListFragment.OnListFragmentInteractionListener mListener;
  protected boolean mAnimateEntry;
  protected String mHeaderMessage;
  private int mLastAnimatedIndex = -1;

  public TodoRecyclerViewAdapter(List<Todo> todos,
                                 TodoListFragment.OnListFragmentInteractionListener listener,
                                 boolean animateEntry) {
    mTodos = todos;
    mListener = listener;
    mAnimateEntry = animateEntry;
  }

  /**
   * New todos clear the message row.
   */
  public void setTodos(List<Todo> todos, boolean animateEntry) {
    mTodos = todos;
    mAnimateEntry = animateEntry;
    // Reset so the new list slides in again from its first row.
    mLastAnimatedIndex = -1;
    mHeaderMessage = null;
    notifyDataSetChanged();
  }

  /**
   * A message shown above the rows; null removes it.
   */
  public void setHeaderMessage(String message) {
    mHeaderMessage = message;
    notifyDataSetChanged();
  }

  protected int headerCount() {
    return mHeaderMessage != null ? 1 : 0;
  }

  @Override
  public int getItemViewType(int position) {
    return position < headerCount() ? TYPE_HEADER : TYPE_TODO;
  }

  @Override
  public int getItemCount() {
    return headerCount() + (mTodos == null ? 0 : mTodos.size());
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    if (viewType == TYPE_HEADER) {
      // RecyclerView.ViewHolder is abstract, so the message row uses an empty anonymous subclass.
      return new RecyclerView.ViewHolder(inflater.inflate(R.layout.header_sync_error, parent, false)) { };
    }
    return new TodoViewHolder(inflater.inflate(R.layout.list_item_todo, parent, false));
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (holder instanceof TodoViewHolder) {
      Todo todo = mTodos.get(position - headerCount());
      TodoViewHelper.bindTodo(todo, (TodoViewHolder) holder, true, mListener);
      // Only indexes beyond the last animated one slide in, so scrolling back up leaves earlier
      // rows still.
      if (mAnimateEntry && position - headerCount() > mLastAnimatedIndex) {
        mLastAnimatedIndex = position - headerCount();
        holder.itemView.startAnimation(
            AnimationUtils.loadAnimation(holder.itemView.getContext(), R.anim.slide_in_left));
      }
    } else {
      TextView label = (TextView) holder.itemView.findViewById(R.id.label_error);
      label.setText(mHeaderMessage);
      label.setVisibility(View.VISIBLE);
    }
  }
}
