/*
 * Row container that slides an action view in from the end edge over full-size content when the
 * user drags sideways. Open or closed is held in the action view's translationX: actionWidth means
 * hidden, 0 means fully shown. onInterceptTouchEvent claims horizontal drags past the touch slop,
 * onTouchEvent moves and clamps the action view, and release settles it to the nearer state. A tap
 * on the content of an open row closes it. setViews or setViewsByFraction must run first; until
 * then touch input passes through, and the listener hears only real open or closed changes.
 */
package com.taltanex.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

final class SwipeRevealLayout extends FrameLayout {
    interface Listener {
        void onOpened(SwipeRevealLayout row);

        void onClosed(SwipeRevealLayout row);
    }

    /**
     * Duration in milliseconds of the animated snap to open or closed.
     */
    private static final long SETTLE_DURATION_MS = 160;

    private final int touchSlop;
    private View contentView;
    private View actionView;
    private Listener listener;
    /**
     * Action width in pixels, which is also the translation of the closed state.
     */
    private int actionWidth;
    /**
     * Zero means a fixed width; above zero, the width is recomputed from each measured row width.
     */
    private float actionWidthFraction;
    private float downX;
    private float downY;
    /**
     * Translation at ACTION_DOWN, so a drag that starts on an open row moves relative to 0 rather
     * than from the closed position.
     */
    private float startTranslation;
    private boolean dragging;
    /**
     * Set when a press on an open row lands outside the action view; if it ends without a drag it
     * becomes a click that closes the row.
     */
    private boolean interceptOpenContentTap;
    /**
     * Changed only through updateOpenState; while a settle animation runs it keeps the old value
     * until the animation ends.
     */
    private boolean open;

    SwipeRevealLayout(Context context) {
        this(context, null);
    }

    SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClipChildren(true);
    }

    /**
     * The width is held at no less than 1 px, and the fraction is reset so later measuring cannot
     * override this fixed width.
     */
    void setViews(View content, View action, int actionWidth) {
        actionWidthFraction = 0F;
        configureViews(content, action, Math.max(1, actionWidth), LayoutParams.MATCH_PARENT,
                Gravity.END);
    }

    void setViewsByFraction(View content, View action, float widthFraction) {
        setViewsByFraction(content, action, widthFraction, LayoutParams.MATCH_PARENT,
                Gravity.END);
    }

    void setViewsByFraction(
            View content,
            View action,
            float widthFraction,
            int actionHeight,
            int actionGravity
    ) {
        // Accepts only fractions in the range (0, 1].
        if (widthFraction <= 0F || widthFraction > 1F) {
            throw new IllegalArgumentException("Reveal fraction must be greater than 0 and at most 1");
        }
        actionWidthFraction = widthFraction;
        // Before layout getWidth is 0, so 1 px is only a placeholder that onMeasure replaces; e.g.
        // width 1080 with fraction 0.25 gives 270.
        configureViews(content,
                action,
                getWidth() > 0 ? Math.round(getWidth() * actionWidthFraction) : 1,
                actionHeight,
                actionGravity);
    }

    private void configureViews(
            View content,
            View action,
            int actionWidth,
            int actionHeight,
            int actionGravity
    ) {
        // Clears earlier children so the same row can be given new views again, closed.
        removeAllViews();
        // Resets to closed, which fires onClosed if the row had been open.
        updateOpenState(false);
        contentView = content;
        actionView = action;
        this.actionWidth = Math.max(1, actionWidth);

        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LayoutParams actionParams = new LayoutParams(this.actionWidth, actionHeight, actionGravity);
        // Starts shifted by its full width, so it sits past the end edge and is hidden.
        action.setTranslationX(this.actionWidth);
        // Raised above the content so it draws over it while sliding in.
        action.setElevation(content.getElevation() + 1F);
        addView(action, actionParams);
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    boolean isOpen() {
        return open;
    }

    void close(boolean animated) {
        settle(false, animated);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Recomputed on every measure; e.g. a 720 px row at fraction 0.3 gives a 216 px action
        // view.
        if (actionWidthFraction > 0F && widthSize > 0) {
            updateActionWidth(Math.round(widthSize * actionWidthFraction));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (actionWidthFraction > 0F && width > 0) {
            updateActionWidth(Math.round(width * actionWidthFraction));
        }
    }

    private void updateActionWidth(int newActionWidth) {
        // Returns early when there is no action view, the width is not positive or it is
        // unchanged, so repeated measures do not reset the layout params again.
        if (actionView == null || newActionWidth <= 0 || newActionWidth == actionWidth) {
            return;
        }

        actionWidth = newActionWidth;
        LayoutParams actionParams = (LayoutParams) actionView.getLayoutParams();
        actionParams.width = actionWidth;
        actionView.setLayoutParams(actionParams);
        // Keeps the current state's position after a resize: 0 when open, the new width when
        // closed.
        actionView.setTranslationX(open ? 0F : actionWidth);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (contentView == null) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startTranslation = actionView.getTranslationX();
                dragging = false;
                // On an open row, a press outside the action view is claimed at once so the
                // content never sees the tap; a press on the action view goes to its children.
                interceptOpenContentTap = open && !isInsideOpenAction(downX, downY);
                return interceptOpenContentTap;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // A drag starts only once horizontal travel exceeds both the slop and the vertical
                // travel, leaving vertical gestures to the parent.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    // Stops the parent, such as a scrolling list, from taking the rest of this
                    // gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                interceptOpenContentTap = false;
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (contentView == null) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Moves that come straight here (content left the press unconsumed, or an open
                // row took it) start a drag by the same rule as onInterceptTouchEvent.
                if (!dragging) onInterceptTouchEvent(event);
                if (dragging) {
                    // Moving left lowers the translation, revealing the action; the value is
                    // clamped to 0 through actionWidth. E.g. width 200, start 200, finger moved
                    // 120 left gives 80.
                    float nextTranslation = startTranslation + event.getX() - downX;
                    nextTranslation = Math.max(0F, Math.min(actionWidth, nextTranslation));
                    actionView.setTranslationX(nextTranslation);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (interceptOpenContentTap && !dragging) {
                    performClick();
                } else {
                    // Opens when at least 45% is revealed; with width 200 a translation of 110 or
                    // less opens and anything more closes.
                    settle(actionView.getTranslationX() <= actionWidth * 0.55F, true);
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                dragging = false;
                interceptOpenContentTap = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps back to whichever state the row was in.
                settle(open, true);
                getParent().requestDisallowInterceptTouchEvent(false);
                dragging = false;
                interceptOpenContentTap = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (open) {
            close(true);
        }
        return true;
    }

    /**
     * Does nothing until views are configured.
     */
    private void settle(final boolean shouldOpen, boolean animated) {
        if (contentView == null || actionView == null) {
            return;
        }

        float targetTranslation = shouldOpen ? 0F : actionWidth;
        if (!animated) {
            // Stops a running settle so it cannot move the view away from the target set here.
            actionView.animate().cancel();
            actionView.setTranslationX(targetTranslation);
            updateOpenState(shouldOpen);
            return;
        }

        // With animation, the open state and the listener update only in the end action, so isOpen
        // reports the old state until the slide finishes.
        actionView.animate()
                .translationX(targetTranslation)
                .setDuration(SETTLE_DURATION_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        updateOpenState(shouldOpen);
                    }
                })
                .start();
    }

    /**
     * Fires the listener only on a real change; a null listener is allowed.
     */
    private void updateOpenState(boolean nextOpen) {
        if (open == nextOpen) {
            return;
        }
        open = nextOpen;
        if (listener == null) {
            return;
        }
        if (open) {
            listener.onOpened(this);
        } else {
            listener.onClosed(this);
        }
    }

    /**
     * Compares against the action view's layout bounds, which ignore translation; this is only
     * called on an open row, where the translation is 0 and those bounds match what is drawn.
     */
    private boolean isInsideOpenAction(float x, float y) {
        return actionView != null
                && x >= actionView.getLeft()
                && x <= actionView.getRight()
                && y >= actionView.getTop()
                && y <= actionView.getBottom();
    }
}
