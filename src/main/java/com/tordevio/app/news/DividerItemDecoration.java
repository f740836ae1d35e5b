/*
 * Draws the theme's list divider between neighbouring rows of a linear RecyclerView and makes room
 * for it. getItemOffsets pads every row by the divider's intrinsic size, on the bottom or the
 * right, and onDraw then paints the divider into that gap. Both do nothing when the theme gives no
 * listDivider drawable.
 */
package com.tordevio.app.news;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider between the rows of a linear RecyclerView, below each row for
 * VERTICAL and right of it for HORIZONTAL.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
  protected Drawable mDivider;
  /**
   * Any value other than LinearLayoutManager.VERTICAL is treated as horizontal by both methods.
   */
  protected int mOrientation;

  public DividerItemDecoration(Context context, int orientation) {
    // Only one attribute is asked for, so it sits at index 0; recycle() must come after the
    // drawable is read.
    TypedArray attributes = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
    mDivider = attributes.getDrawable(0);
    attributes.recycle();
    mOrientation = orientation;
  }

  @Override
  public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
    if (mDivider == null) {
      return;
    }
    boolean vertical = mOrientation == LinearLayoutManager.VERTICAL;
    // The loop stops one short, so no divider is drawn after the last child on screen, though
    // getItemOffsets still pads that row.
    for (int i = 0; i < parent.getChildCount() - 1; i++) {
      View child = parent.getChildAt(i);
      if (vertical) {
        int top = child.getBottom();
        // The divider spans the width inside the parent's padding and fills the intrinsic-height
        // gap that getItemOffsets left under the child.
        mDivider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
            top + mDivider.getIntrinsicHeight());
      } else {
        int left = child.getRight();
        mDivider.setBounds(left, parent.getPaddingTop(), left + mDivider.getIntrinsicWidth(),
            parent.getHeight() - parent.getPaddingBottom());
      }
      mDivider.draw(canvas);
    }
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    if (mDivider == null) {
      return;
    }
    if (mOrientation == LinearLayoutManager.VERTICAL) {
      outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
    } else {
      outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
    }
  }
}
