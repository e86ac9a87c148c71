/*
 * A list touch listener that follows one swipe at a time. ACTION_DOWN finds the child row under
 * the finger and starts a VelocityTracker. ACTION_MOVE decides, once the finger passes the touch
 * slop, whether the gesture is a horizontal swipe and then drags the row with it. ACTION_UP uses
 * distance or fling speed to decide between dismissing and snapping back, and ACTION_CANCEL snaps
 * the row back. A dismissed row slides out and then collapses in performDismiss;
 * mDismissAnimationRefCount counts the dismissals still running, and only when it falls to zero
 * are the collected positions reported together and the rows restored. The pause flag works only
 * if the listener from makeScrollListener is set on the same list.
 */
package com.dorderex.timetable.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user swipe a row of an AbsListView sideways to dismiss it. The row slides out and
 * collapses, then the callback gets the dismissed positions, largest first.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * Positions arrive largest first, so removing them in array order leaves the indices still to
     * be removed unchanged.
     */
    public interface DismissCallbacks {
        void onDismiss(AbsListView listView, int[] reverseSortedPositions);
    }

    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private final AbsListView mListView;
    private final DismissCallbacks mCallbacks;
    /**
     * Starts at 1 so it is never zero in the alpha and distance maths; onTouch reads the list
     * width again while the value is below 2.
     */
    private int mViewWidth = 1;

    /**
     * Rows whose collapse has started, kept until every running dismissal has finished.
     */
    private final List<PendingDismiss> mPendingDismisses = new ArrayList<>();
    /**
     * Raised when a row starts sliding out and lowered when its collapse ends.
     */
    private int mDismissAnimationRefCount = 0;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;
    /**
     * Adapter position of the touched row; it may be INVALID_POSITION, which blocks the dismissal
     * on ACTION_UP.
     */
    private int mDownPosition;
    private View mDownView;
    private boolean mPaused;

    public SwipeDismissListViewTouchListener(AbsListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // A fling dismisses only at 16 times the system's minimum fling velocity or more.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    /**
     * While the list scrolls, swiping is paused, so a scroll is not taken for a swipe.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only a finger-driven scroll pauses swiping; a fling or an idle state clears the
                // flag.
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }

                // Find the row that was touched.
                Rect rect = new Rect();
                int[] listViewCoords = new int[2];
                mListView.getLocationOnScreen(listViewCoords);
                // Raw screen coordinates minus the list's own screen position give list-local
                // coordinates, which are compared with each child's hit rect.
                int x = (int) motionEvent.getRawX() - listViewCoords[0];
                int y = (int) motionEvent.getRawY() - listViewCoords[1];
                // Cleared first, so a touch between or below the rows leaves it null; no tracker
                // is started, and the later events of the gesture are ignored.
                mDownView = null;
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    View child = mListView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        mDownView = child;
                        break;
                    }
                }

                if (mDownView != null) {
                    mDownX = motionEvent.getRawX();
                    mDownY = motionEvent.getRawY();
                    mDownPosition = mListView.getPositionForView(mDownView);
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(motionEvent);
                }
                // Returns false so that the list still gets the down for its own clicks and
                // scrolling.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                // No tracker means the down found no row, or the gesture has already been reset.
                if (mVelocityTracker == null) {
                    break;
                }

                // Puts a dragged row back where it was, fully opaque.
                if (mDownView != null && mSwiping) {
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime)
                            .setListener(null);
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                // A unit of 1000 gives pixels per second, the same unit as the ViewConfiguration
                // fling limits.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Distance rule: more than half the list width decides the dismissal. Example:
                // with a width of 1080, a deltaX beyond 540 in either direction dismisses.
                if (Math.abs(deltaX) > mViewWidth / 2f && mSwiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX && mSwiping) {
                    // A fling counts only in the direction of the swipe.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // Example: deltaX -200 with velocityX -3000 dismisses to the left; velocityX
                    // +3000 does not dismiss, and the row snaps back in the branch below.
                    dismissRight = velocityX > 0;
                }
                if (dismiss && mDownPosition != AbsListView.INVALID_POSITION) {
                    // Copied into finals because reset() below clears the fields before the
                    // slide-out animation ends.
                    final View downView = mDownView;
                    final int downPosition = mDownPosition;
                    // Counting at the start of the slide means a collapse that ends while another
                    // row is still sliding out does not report early.
                    ++mDismissAnimationRefCount;
                    mDownView.animate()
                            .translationX(dismissRight ? mViewWidth : -mViewWidth)
                            .alpha(0)
                            .setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(downView, downPosition);
                                }
                            });
                } else if (mSwiping) {
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime)
                            .setListener(null);
                }
                // Every handled up ends the gesture, whatever the outcome.
                reset();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Moves made while the list is touch-scrolling never turn into a swipe.
                if (mVelocityTracker == null || mPaused) {
                    break;
                }

                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                // Swipe test: horizontal travel must pass the slop while vertical travel stays
                // under half of it. Example: with slop 24, dx 30 and dy 10 start a swipe, but dy
                // 20 does not.
                if (Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    // Keeps the list's parents from taking over the gesture.
                    mListView.requestDisallowInterceptTouchEvent(true);

                    // Cancel the list's own handling, so the row is not clicked or long-pressed.
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    // Alpha falls linearly to 0 at half the width. Example: width 1000 and deltaX
                    // 250 give 1 - 0.5 = 0.5.
                    mDownView.setAlpha(Math.max(0f, Math.min(1f,
                            1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    // Consuming the move keeps the list from scrolling while the row is dragged.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private void reset() {
        // Called only after the tracker has been checked to be non-null.
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = AbsListView.INVALID_POSITION;
        mSwiping = false;
    }

    private static class PendingDismiss implements Comparable<PendingDismiss> {
        final int position;
        final View view;

        PendingDismiss(int position, View view) {
            this.position = position;
            this.view = view;
        }

        @Override
        public int compareTo(PendingDismiss other) {
            // Largest position first.
            return other.position - position;
        }
    }

    /**
     * Collapses the dismissed row, and once every running dismissal has collapsed, reports them
     * all together and restores the rows for reuse.
     */
    private void performDismiss(final View dismissView, final int dismissPosition) {
        // The row's own layout params are changed during the collapse and restored to WRAP_CONTENT
        // after the report.
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();

        // Shrinks the height from its measured value down to 1 px over the short animation time.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                --mDismissAnimationRefCount;
                if (mDismissAnimationRefCount == 0) {
                    // Sorting through compareTo puts the largest position first.
                    Collections.sort(mPendingDismisses);

                    int[] dismissPositions = new int[mPendingDismisses.size()];
                    for (int i = mPendingDismisses.size() - 1; i >= 0; i--) {
                        dismissPositions[i] = mPendingDismisses.get(i).position;
                    }
                    // The callback runs before the rows get back their height, alpha and
                    // translation.
                    mCallbacks.onDismiss(mListView, dismissPositions);

                    // Restores every collected row, so a view reused for another item is shown at
                    // full size.
                    for (PendingDismiss pendingDismiss : mPendingDismisses) {
                        pendingDismiss.view.setAlpha(1f);
                        pendingDismiss.view.setTranslationX(0);
                        ViewGroup.LayoutParams params = pendingDismiss.view.getLayoutParams();
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        pendingDismiss.view.setLayoutParams(params);
                    }
                    mPendingDismisses.clear();
                }
            }
        });
        animator.addUpdateListener(valueAnimator -> {
            // Applies each animated height to the row so that the list lays it out smaller.
            lp.height = (Integer) valueAnimator.getAnimatedValue();
            dismissView.setLayoutParams(lp);
        });

        // Added before the animation starts, so it is present when any collapse end checks the
        // count.
        mPendingDismisses.add(new PendingDismiss(dismissPosition, dismissView));
        animator.start();
    }
}
