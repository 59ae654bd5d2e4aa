/*
 * Separates list rows with a drawable. getItemOffsets reserves a gap the height of the drawable
 * above every row except adapter position 0, and onDraw paints the drawable into those gaps. Both
 * read the same intrinsic height, so the reserved space and the drawn divider stay the same size.
 */
package me.ixnolor.yarr;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;

    public DividerItemDecoration(Drawable divider) {

        mDivider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // The first adapter item gets no top gap, so no divider appears above the list.
        if (parent.getChildAdapterPosition(view) == 0) {
            return;
        }

        outRect.top = mDivider.getIntrinsicHeight();
    }

    /**
     * Draws a divider directly under each attached child but the last, in the gap reserved above
     * the next one, spanning the width inside the parent's horizontal padding.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount - 1; i++) {

            View view = parent.getChildAt(i);

            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();

            // Starting at the bottom margin puts the divider in the gap reserved at the top of the
            // next row, not over this row's margin.
            int top = view.getBottom() + lp.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
