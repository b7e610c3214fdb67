/*
 * An expandable list that draws a separate header view pinned over its top rows, configured by the
 * adapter for the group of the first visible row. onLayout and onScroll find the first visible
 * group and child and pass them to updateHeader. That method asks the adapter for a header state,
 * then fades, positions, shows or hides the header. dispatchDraw paints the header over the rows,
 * and taps on it toggle that group. The adapter records group expansion through setGroupExpanded,
 * which this class calls beside each expand and collapse it makes.
 */
package com.talterel.clean.booster.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class PinnedHeaderExpandableListView extends ExpandableListView
        implements AbsListView.OnScrollListener,
        ExpandableListView.OnGroupClickListener {
    /**
     * Full opacity. It is passed to configureHeader whenever the header is not being pushed away.
     */
    private static final int MAX_ALPHA = 255;

    private PinnedHeaderAdapter groupAdapter;

    /**
     * Not added as a child; this class measures, lays out and draws it itself.
     */
    private View headerView;// header view

    /**
     * Set by updateHeader. It gates both the drawing of the header and its touch handling.
     */
    private boolean headerVisible;// whether the header visible

    private int headerWidth;

    private int headerHeight;

    /**
     * -1 matches no header state, so the first onLayout with a header always lays it out.
     */
    private int lastHeaderState = -1;

    /**
     * Position of the last ACTION_DOWN. ACTION_UP uses it to measure how far the finger moved.
     */
    private float downX;
    private float downY;

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerListeners();
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerListeners();
    }

    public PinnedHeaderExpandableListView(Context context) {
        super(context);
        registerListeners();
    }

    /**
     * set the header view of list
     *
     * @param headerView
     */
    @SuppressWarnings("deprecation")
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        if (this.headerView != null) {
            // The width fills the parent and the height wraps content. measureChild in onMeasure
            // builds the header's specs from these params.
            this.headerView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            setFadingEdgeLength(0);
        }
        // The header is measured only in onMeasure and laid out only in onLayout, so a new one
        // needs a layout pass.
        requestLayout();
    }

    private void registerListeners() {
        setOnScrollListener(this);
        setOnGroupClickListener(this);
    }

    private void toggleGroup() {
        // Uses the group of the first visible row, which is the group the pinned header shows.
        long packedPos = getExpandableListPosition(getFirstVisiblePosition());
        int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
        if (groupAdapter.getGroupState(groupPos) == 1) {
            collapseGroup(groupPos);
            groupAdapter.setGroupExpanded(groupPos, 0);
        } else {
            expandGroup(groupPos);
            groupAdapter.setGroupExpanded(groupPos, 1);
        }
        // Moves the list to the toggled group's row.
        setSelectedGroup(groupPos);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (headerVisible) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    // A press that starts inside the header box, measured from the top-left
                    // corner, is consumed so the row underneath never sees it.
                    if (downX <= headerWidth && downY <= headerHeight) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    float curX = event.getX();
                    float curY = event.getY();
                    float moveX = Math.abs(curX - downX);
                    float moveY = Math.abs(curY - downY);
                    // Toggles only if the finger lifts inside the header and moved no more than
                    // the header size on each axis. For example, with a 1080 by 150 header, a
                    // press down at (100, 50) and up at (300, 90) moves 200 and 40, so the group
                    // toggles.
                    if (curX <= headerWidth
                            && curY <= headerHeight
                            && moveX <= headerWidth
                            && moveY <= headerHeight) {
                        if (headerView != null) {
                            toggleGroup();
                        }
                        return true;
                    }
                    break;
            }
        }
        // Events outside the header, and all events while it is hidden, get normal list handling.
        return super.onTouchEvent(event);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // The adapter must also implement PinnedHeaderAdapter, or this cast throws
        // ClassCastException.
        groupAdapter = (PinnedHeaderAdapter) adapter;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {
        // Returning true below stops the list's own toggle, so the adapter's record and the real
        // state change together. A state other than 0 or 1 changes nothing.
        if (groupAdapter.getGroupState(groupPosition) == 0) {
            groupAdapter.setGroupExpanded(groupPosition, 1);
            parent.expandGroup(groupPosition);
        } else if (groupAdapter.getGroupState(groupPosition) == 1) {
            groupAdapter.setGroupExpanded(groupPosition, 0);
            parent.collapseGroup(groupPosition);
        }
        return true;
    }

    /**
     * The interface to manage the header view
     */
    public interface PinnedHeaderAdapter {

        /**
         * normal status
         */
        int STATE_HIDDEN = 0;

        /**
         * The header view visible status
         */
        int STATE_VISIBLE = 1;

        /**
         * The header view is partially visible. At this point, the header itemView can be
         * moved up or down
         */
        int STATE_PUSHED = 2;

        /**
         * Get the current state of grouping
         *
         * @param groupPosition position of group
         * @return 1 for expanded, 0 for collapsed
         */
        int getGroupState(int groupPosition);

        /**
         * Get the current header's state
         *
         * @param groupPosition
         * @param childPosition
         * @return The current header's state,{@value #STATE_VISIBLE},{@value
         * #STATE_PUSHED} or {@value #STATE_HIDDEN}
         */
        int getHeaderState(int groupPosition, int childPosition);

        /**
         * Configuration header view
         *
         * @param header
         * @param groupPosition
         * @param childPosition
         * @param alpha
         */
        void configureHeader(View header, int groupPosition, int childPosition,
                             int alpha);

        /**
         * Set group to be collapsed or expanded.
         *
         * @param groupPosition
         * @param expanded
         */
        void setGroupExpanded(int groupPosition, int expanded);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the same huge AT_MOST height as NoScrollListView, so the list measures all its
        // rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);

        if (headerView != null) {
            // The header gets the list's own specs. Its measured size becomes the touch box and
            // layout box used elsewhere.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        long packedPos = getExpandableListPosition(getFirstVisiblePosition());
        int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
        // For a group row, the packed child position is -1.
        int childPos = ExpandableListView.getPackedPositionChild(packedPos);
        if (headerView != null && groupAdapter != null) {
            int state = groupAdapter.getHeaderState(groupPos, childPos);
            // Lays the header out at the top only when the state changes. updateHeader handles
            // moves within a state.
            if (state != lastHeaderState) {
                lastHeaderState = state;
                headerView.layout(0, 0, headerWidth, headerHeight);
            }
        }
        updateHeader(groupPos, childPos);
    }

    /**
     * Update header view position
     *
     * @param groupPosition
     * @param childPosition
     */
    public void updateHeader(int groupPosition, int childPosition) {
        // Nothing to position without a header, an adapter, or at least one group.
        if (headerView == null || groupAdapter == null
                || ((ExpandableListAdapter) groupAdapter).getGroupCount() == 0)
            return;

        switch (groupAdapter.getHeaderState(groupPosition, childPosition)) {
            case PinnedHeaderAdapter.STATE_HIDDEN:
                headerVisible = false;
                break;
            case PinnedHeaderAdapter.STATE_VISIBLE:
                groupAdapter.configureHeader(headerView, groupPosition,
                        childPosition, MAX_ALPHA);
                // Lays out again only if the header had been moved away from the top.
                if (headerView.getTop() != 0) {
                    headerView.layout(0, 0, headerWidth, headerHeight);
                }
                headerVisible = true;
                break;
            case PinnedHeaderAdapter.STATE_PUSHED:
                // Bottom of the first visible row. When it is above the header's height, the
                // header is shifted up by the difference and faded.
                int bottomEdge = getChildAt(0).getBottom();
                int laidOutHeight = headerView.getHeight();
                int y;
                int alpha;
                if (bottomEdge < laidOutHeight) {
                    // For example, with header height 150 and bottom edge 90, y is -60 and alpha
                    // is 255 * 90 / 150 = 153.
                    y = (bottomEdge - laidOutHeight);
                    alpha = MAX_ALPHA * (laidOutHeight + y) / laidOutHeight;
                } else {
                    y = 0;
                    alpha = MAX_ALPHA;
                }

                groupAdapter.configureHeader(headerView, groupPosition,
                        childPosition, alpha);
                // Lays out again only when the offset has changed since the last layout.
                if (headerView.getTop() != y) {
                    headerView.layout(0, y, headerWidth, y + headerHeight);
                }
                headerVisible = true;
                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            // Drawn after the rows so it covers them.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        long packedPos = getExpandableListPosition(firstVisibleItem);

        int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
        int childPos = ExpandableListView.getPackedPositionChild(packedPos);
        // Runs on every scroll, so the header follows each change of the first visible row.
        updateHeader(groupPos, childPos);
    }

    /**
     * Required by OnScrollListener; the scroll state plays no part here.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
