package com.dranetra.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * This is a subclass of {@link Gallery} that overrides the
 * {@link Gallery#onFling(MotionEvent, MotionEvent, float, float)} handler. This
 * class emits KEYCODE_DPAD_LEFT or KEYCODE_DPAD_RIGHT in place of the onFling event, and Gallery
 * handles it like a single movement key press.
 * 
 */
public class OneStepScrollingGallery extends Gallery {

    @SuppressWarnings("unused")
    private static final String TAG = OneStepScrollingGallery.class.getSimpleName();

    public OneStepScrollingGallery(final Context context) {
        super(context);
    }

    public OneStepScrollingGallery(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public OneStepScrollingGallery(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onFling(final MotionEvent event1, final MotionEvent event2,
            final float velocityX, final float velocityY) {
        onKeyDown((isScrollingLeft(event1, event2) ? KeyEvent.KEYCODE_DPAD_LEFT
                : KeyEvent.KEYCODE_DPAD_RIGHT), null);
        return true;
    }

    /**
     * Determines if the scrolling events are going left or right (finger based).
     */
    private boolean isScrollingLeft(final MotionEvent event1, final MotionEvent event2) {
        return event2.getX() > event1.getX();
    }

}
