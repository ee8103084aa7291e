package com.dalsatro.remotecamera.camera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of the adapter's items, all of the first item's width, scrolled so that the selected item
 * is the first one visible; the scroll is animated over the set duration.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    private int selection;
    private int duration;
    private int scrollOffset;
    private ValueAnimator scroller;
    /**
     * Any change in the adapter rebuilds every child.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // Unregistered so the old adapter stops rebuilding this view.
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        populate();
    }

    private void populate() {
        // Views are not recycled. Adding in layout skips a layout request per child, and one
        // request follows at the end.
        removeAllViewsInLayout();
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = adapter.getView(i, null, this);
            addViewInLayout(child, -1, generateDefaultLayoutParams(), true);
        }
        requestLayout();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public View getSelectedView() {
        // Null when the selection is beyond the children.
        return selection < getChildCount() ? getChildAt(selection) : null;
    }

    /** The scroll time of the next setSelection, in ms. */
    public void setDuration(int ms) {
        duration = ms;
    }

    /** The first item's width; before it is laid out, items count as wide as the strip is high. */
    private int itemWidth() {
        if (getChildCount() > 0 && getChildAt(0).getMeasuredWidth() > 0) {
            return getChildAt(0).getMeasuredWidth();
        }
        // Before layout, the height comes from the layout params. Math.max keeps the width at
        // least 1, so the division in getShowListItemCount cannot be by zero.
        int height = getHeight() > 0 ? getHeight() : getLayoutParams() != null ? getLayoutParams().height : 0;
        return Math.max(1, height);
    }

    /** How many items fit in the view at once. */
    public int getShowListItemCount() {
        // Before layout, the screen width is used. For example, 1080 px with 120 px items gives 9.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return Math.max(1, width / itemWidth());
    }

    /** Scrolls so that the item at the position is the first visible one. */
    @Override
    public void setSelection(int position) {
        selection = position;
        // Assumes every item is as wide as the first. For example, position 3 with 100 px items
        // scrolls to 300.
        int target = position * itemWidth();
        if (scroller != null) {
            // Cancelled so the new scroll starts from the offset the old one reached.
            scroller.cancel();
        }
        scroller = ValueAnimator.ofInt(scrollOffset, target).setDuration(duration);
        scroller.addUpdateListener(animation -> {
            scrollOffset = (Integer) animation.getAnimatedValue();
            requestLayout();
        });
        scroller.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children get the exact height of the strip and unlimited width, so each takes its
        // natural width.
        int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children sit left to right, shifted left by the scroll offset.
        int x = -scrollOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }
}
