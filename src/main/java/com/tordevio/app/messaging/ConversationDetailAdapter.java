/*
 * Binds each transaction in the list to a bubble: its direction picks the side and the background
 * color, the form name becomes the title, the body text comes from ConversationViewHelper.getText
 * and the composed time is formatted. The constructor keeps the given list itself, so the caller's
 * order is the display order.
 */
package com.tordevio.app.messaging;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordevio.app.R;
import com.tordevio.sdk.messaging.forms.FormVersion;
import com.tordevio.sdk.messaging.forms.Tx;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * The transactions of one conversation, oldest first: the driver's own (inbound) on the right,
 * those sent to the driver on the left, each with its form's name, its text and when it was
 * composed.
 */
public class ConversationDetailAdapter extends RecyclerView.Adapter<ConversationDetailAdapter.ViewHolder> {
  protected static final int COLOR_INBOUND = 0xFFD6EAF8;
  protected static final int COLOR_OUTBOUND = 0xFFEEEEEE;

  protected Context mContext;
  protected List<Tx> mTransactions;
  /**
   * Month and time are formatted in the default locale; a date in March at 14:05 shows as "Mar 3,
   * 2:05 PM" in English.
   */
  protected SimpleDateFormat mDateFormat = new SimpleDateFormat("MMM d, h:mm a");

  public ConversationDetailAdapter(Context context, List<Tx> transactions) {
    mContext = context;
    mTransactions = transactions;
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    LinearLayout bubble;
    TextView title;
    TextView body;
    TextView date;

    public ViewHolder(View view) {
      super(view);
      bubble = (LinearLayout) view.findViewById(R.id.tx_bubble);
      title = (TextView) view.findViewById(R.id.tx_title);
      body = (TextView) view.findViewById(R.id.tx_body);
      date = (TextView) view.findViewById(R.id.tx_date);
    }
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_transaction, parent, false));
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    Tx tx = mTransactions.get(position);
    // Any direction other than DIRECTION_INBOUND, including null, is drawn as sent to the driver.
    boolean mine = Tx.DIRECTION_INBOUND.equals(tx.getDirection());
    FormVersion form = tx.getFormVersion();
    // Chat forms and transactions without a form get an empty title; the next line hides the title
    // whenever its text is empty, so an empty form name hides it too.
    holder.title.setText(form == null || form.isChatForm() ? "" : form.getName());
    holder.title.setVisibility(holder.title.length() > 0 ? View.VISIBLE : View.GONE);
    holder.body.setText(ConversationViewHelper.getText(mContext, tx));
    // A missing composed time leaves the date empty instead of being passed to format.
    holder.date.setText(tx.getComposedAt() == null ? "" : mDateFormat.format(tx.getComposedAt()));
    ((LinearLayout) holder.itemView).setGravity(mine ? Gravity.END : Gravity.START);
    // Same choice as the gravity above: the driver's own bubbles get the inbound color.
    holder.bubble.setBackgroundColor(mine ? COLOR_INBOUND : COLOR_OUTBOUND);
  }

  @Override
  public int getItemCount() {
    return mTransactions.size();
  }
}
