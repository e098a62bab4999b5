/*
 * EditText for a survey's open comment that acts on a back-key release before the input method
 * sees the key. When the comment text is not blank and the tag on the comment view is a
 * single-choice survey, it unchecks every checked CheckBox that the survey map lists for that tag,
 * then hides the soft keyboard. The three setters must all be called first; until then every key
 * goes to the default EditText handling.
 */
package com.dranetra.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dranetra.entities.Tag;
import com.dranetra.entities.TagType;
import com.dranetra.logging.LoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * EditText for an open comment that, on back key release, unchecks the single-choice survey
 * check boxes when a comment was entered and hides the soft keyboard.
 * 
 */
public class OpenCommentEditText extends EditText {

    private static final String TAG = OpenCommentEditText.class.getSimpleName();

    /**
     * Maps each survey tag to the views shown for it; only CheckBox entries are changed here.
     */
    private Map<Tag, List<View>> surveysViews;
    private View openComment;
    private InputMethodManager inputMethodManager;

    public OpenCommentEditText(final Context context) {
        super(context);
    }

    public OpenCommentEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public OpenCommentEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param openComment
     *            the openComment to set
     */
    public void setOpenComment(final View openComment) {
        this.openComment = openComment;
    }

    /**
     * @param surveysViews
     *            the surveysViews to set
     */
    public void setSurveysViews(final Map<Tag, List<View>> surveysViews) {
        this.surveysViews = surveysViews;
    }

    /**
     * @param inputMethodManager
     *            the inputMethodManager to set
     */
    public void setInputMethodManager(final InputMethodManager inputMethodManager) {
        this.inputMethodManager = inputMethodManager;
    }

    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
        LoggerFactory.obtainLogger(TAG).d(
                "onKeyPreIme# started keyCode = " + keyCode + ", event = " + event);
        if (openComment != null && surveysViews != null && inputMethodManager != null) {
            // Only the release of the back key is handled; a press and every other key go to the
            // default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                // The Tag object is stored on the open-comment view under the tag_id key.
                final Tag tag = (Tag) openComment.getTag(com.dranetra.R.id.tag_id);

                if (getText() != null && !"".equals(getText().toString().trim())
                        && tag.getTagType().equals(TagType.SURVEY_SINGLE)) {
                    List<View> views = surveysViews.get(tag);
                    for (View view : views) {
                        if (view instanceof CheckBox) {
                            CheckBox checkBox = (CheckBox) view;
                            if (checkBox.isChecked()) {
                                checkBox.setChecked(false);
                            }
                        }
                    }
                }

                // Returning false leaves the back event unconsumed, so normal dispatch continues
                // after the keyboard is hidden.
                inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
                return false;
            }
            return super.onKeyPreIme(keyCode, event);
        } else {
            LoggerFactory.obtainLogger(TAG).d(
                    "onKeyPreIme# widget is not set correctly: openComment = " + openComment
                    + ", surveysViews = " + surveysViews + ", inputMethodManager = "
                    + inputMethodManager);
            return super.onKeyPreIme(keyCode, event);
        }
    }

}
