/*
 * Scroll view that shrinks to fit its child, capped at the first height it measured while visible,
 * so short content stays compact and long content scrolls. It writes the result into its
 * LinearLayout layout parameters, so its parent must be a LinearLayout.
 */
package com.dranetra.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dranetra.logging.LoggerFactory;

public class ShrinkingScrollView extends ScrollView {

    private static final String TAG = "ShrinkingScrollView";
    /**
     * -1 means not yet captured. It is captured once and never updated, so later, larger measured
     * sizes are ignored.
     */
    private int maxAllowedHeight = -1;

    public ShrinkingScrollView(Context context) {
        super(context);
    }

    public ShrinkingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShrinkingScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(ScrollView.VISIBLE == getVisibility() && getChildCount() > 0) {
            if(maxAllowedHeight == -1) {
                maxAllowedHeight = getMeasuredHeight();
            }
            LoggerFactory.obtainLogger(TAG).d("onMeasure# maxAllowedHeight = " + maxAllowedHeight);

            // Get height of scroll view child
            int childHeight = getChildAt(0).getMeasuredHeight();
            LoggerFactory.obtainLogger(TAG).d("onMeasure# childHeight = " + childHeight);

            // Shrink the scroll view to its child, up to the first measured height
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) getLayoutParams();

            // Example: with a cap of 400 px, a child of 250 gives a height of 250 and a child of
            // 600 gives 400. Weight is set to 0 so the parent cannot stretch the view past this
            // height.
            if(childHeight < maxAllowedHeight) {
                LoggerFactory.obtainLogger(TAG).d("onMeasure# childHeight < maxAllowedHeight");
                linearLayoutParams.height = childHeight;
                linearLayoutParams.weight = 0;
            } else {
                LoggerFactory.obtainLogger(TAG).d("onMeasure# childHeight >= maxAllowedHeight");
                linearLayoutParams.height = maxAllowedHeight;
                linearLayoutParams.weight = 0;
            }

            // The measured height is overridden so the clamped value applies in this pass too, not
            // only in the next layout.
            setMeasuredDimension(getMeasuredWidth(), linearLayoutParams.height);
        }
    }
}
