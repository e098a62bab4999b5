/*
 * Lets the user write a survey question, choose open-comment, single-choice or multi-choice mode
 * with three radio buttons, add and delete answer rows, and then save the survey. The save button
 * and the save menu item both call showQuestionDialog. It checks the question first, then
 * checkAnswers turns the text and answer rows into currentTag, then askChartType either saves at
 * once or first asks for a chart type before it starts SaveTagTask. The task's success callback
 * closes the activity. answerType, set by setMode, is the shared state that decides which views
 * show, which Tag kind is built and whether the chart prompt appears.
 */
package com.dranetra.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.entities.Tag;
import com.dranetra.entities.TagType;
import com.dranetra.entities.TagValue;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.SaveTagTask;
import com.dranetra.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class NewSurveyActivity extends DataBaseActivity {

    /**
     * Used both for log entries and as the value returned by getTag.
     */
    private static final String TAG = "NewSurveyActivity";

    private EditText surveyQuestion;
    private Button addAnswerBtn;
    private LinearLayout answers;
    private LinearLayout surveyButtons;
    private Button saveSurveyBtn;
    private Button cancelSurveyBtn;

    private int answersCount;
    /**
     * Holds the answer rows in the order they were added and mirrors the children of answers;
     * adding and deleting rows must change both, because checkAnswers reads only this list.
     */
    private List<LinearLayout> answersList;

    /**
     * Starts as OPEN_COMMENT through initViews and changes only through setMode when a radio
     * button becomes checked.
     */
    private TagType answerType;
    /**
     * Rebuilt from scratch on every save attempt by checkAnswers, then used by askChartType and by
     * the chart dialog's click handler.
     */
    private Tag currentTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG)
            .appendLog(this, "onCreate");

        super.onCreate(savedInstanceState);
        // setContentView must come before initViews, since every findViewById there looks up views
        // in this inflated layout.
        setContentView(R.layout.new_survey_activity);
        initActionBar();
        initViews();
    }

    private void initActionBar() {
        getSupportActionBar().setTitle(R.string.activity_new_survey_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        // Survey question
        surveyQuestion = (EditText) findViewById(R.id.new_survey_question);
        // Pressing the keyboard action on the question hides the keyboard but leaves focus in the
        // field.
        surveyQuestion.setOnEditorActionListener(surveyQuestionOnEditorActionListener);

        // Survey type
        RadioButton openCommentRadio = (RadioButton) findViewById(R.id.new_survey_open_comment_radiobutton);
        openCommentRadio.setOnCheckedChangeListener(openCommentOnCheckedChangeListener);

        RadioButton singleSelectionRadio = (RadioButton) findViewById(R.id.new_survey_single_selection_radiobutton);
        singleSelectionRadio.setOnCheckedChangeListener(singleSelectionOnCheckedChangeListener);

        RadioButton multiSelectionRadio = (RadioButton) findViewById(R.id.new_survey_multiple_selection_radiobutton);
        multiSelectionRadio.setOnCheckedChangeListener(multiSelectionOnCheckedChangeListener);

        // Add answer button
        addAnswerBtn = (Button) findViewById(R.id.new_survey_add_answer_btn);
        addAnswerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAnswerView();
            }
        });

        // Answers layout
        answers = (LinearLayout) findViewById(R.id.new_survey_answers);
        // Clearing the layout here makes answers and answersList both start empty and in step.
        answers.removeAllViews();
        answersList = new ArrayList<LinearLayout>();

        // Set the initial mode
        setMode(TagType.OPEN_COMMENT);

        // Fix padding of radio buttons and layout for api level <= 16
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // One LayoutParams object is shared by all three radio buttons; the margin and padding
            // values are raw pixels, not dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, 0, 10);

            openCommentRadio.setPadding(40, 0, 0 ,0);
            openCommentRadio.setLayoutParams(params);

            singleSelectionRadio.setPadding(40, 0, 0 ,0);
            singleSelectionRadio.setLayoutParams(params);

            multiSelectionRadio.setPadding(40, 0, 0 ,0);
            multiSelectionRadio.setLayoutParams(params);
        }

        // Survey buttons (save & cancel)
        surveyButtons = (LinearLayout) findViewById(R.id.new_survey_buttons_layout);
        saveSurveyBtn = (Button) findViewById(R.id.new_survey_save_btn);
        // Goes through the same check-and-save path as the save menu item.
        saveSurveyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuestionDialog();
            }
        });
        cancelSurveyBtn = (Button) findViewById(R.id.new_survey_cancel_btn);
        // Leaves without saving anything typed.
        cancelSurveyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and cancel both just finish; save runs validation; any other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                doBack();
                return true;
            case R.id.action_new_survey_cancel:
                doBack();
                return true;
            case R.id.action_new_survey_save:
                showQuestionDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Close the activity
     */
    private void doBack() {
        // Nothing is saved here, so the question and answers are lost.
        finish();
    }

    /**
     * Check if the survey question is valid
     * @return true if the survey question is valid, false otherwise
     */
    private boolean checkQuestion() {
        // The text is trimmed, so a question of only spaces counts as empty, and the 250 limit
        // applies to the trimmed length, so 250 characters pass and 251 fail.
        String question = surveyQuestion.getText().toString().trim();

        if (question.equals("")) {
            MiscUtils.AlertModule(
                this,
                getString(R.string.alert_title_survey_question_empty),
                getString(R.string.alert_msg_survey_question_empty),
                -1, 1,
                getString(R.string.button_ok),
                "",
                null, null
            );

            return false;
        } else if (question.length() > 250) {
            MiscUtils.AlertModule(
                    this,
                    getString(R.string.alert_title_survey_question_too_long),
                    getString(R.string.alert_msg_survey_question_too_long),
                    -1, 1,
                    getString(R.string.button_ok),
                    "",
                    null, null
            );

            return false;
        } else {
            return true;
        }
    }

    /**
     * Build the tag from the question and check if the answers are valid
     * @return true if the answers are valid, false otherwise
     */
    private boolean checkAnswers() {
        // Stays true unless at least one non-blank answer is added below, which also covers the
        // case of no rows at all.
        boolean allEmptyValues = true;

        // Cleared first so a tag from an earlier, failed attempt can never reach askChartType.
        currentTag = null;

        // An open-comment survey is stored with the Tag.SURVEY_SINGLE kind plus a single blank
        // TagValue of kind OPEN_COMMENT instead of answer choices.
        if (answerType.equals(TagType.OPEN_COMMENT)) {
            currentTag = new Tag(
                    -1L,
                    -1,
                    Tag.SURVEY_SINGLE,
                    surveyQuestion.getText().toString().trim(),
                    -1,
                    0
            );

            // Add a blank value
            currentTag.addValue(new TagValue(
                -1,
                -1,
                TagValue.OPEN_COMMENT,
                ""
            ));
        }

        // For the two choice modes the Tag kind follows answerType, and every answer row becomes a
        // CHECK_BOX value.
        if (answerType.equals(TagType.SURVEY_MULTI) || answerType.equals(TagType.SURVEY_SINGLE)) {
            if (answerType.equals(TagType.SURVEY_SINGLE)) {
                currentTag = new Tag(
                        -1L,
                        -1,
                        Tag.SURVEY_SINGLE,
                        surveyQuestion.getText().toString().trim(),
                        -1,
                        0
                );
            } else {
                currentTag = new Tag(
                        -1L,
                        -1,
                        Tag.SURVEY_MULTI,
                        surveyQuestion.getText().toString().trim(),
                        -1,
                        0
                );
            }

            // Blank rows are skipped, not rejected: rows "Yes", "  ", "No" give two values, "Yes"
            // and "No", in row order.
            for (LinearLayout answerLayout : answersList) {
                EditText answerItem = (EditText) answerLayout.findViewById(R.id.new_survey_item_answer);
                String answerText = answerItem.getText().toString().trim();

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is hidden for every row that is checked, whether or not its text is
                // kept.
                imm.hideSoftInputFromWindow(answerItem.getWindowToken(), 0);

                if (answerText != null && !answerText.equals("")) {
                    // One answer over 250 trimmed characters stops the whole check; values already
                    // added stay on currentTag, but the next attempt rebuilds it from scratch.
                    if (answerText.length() > 250) {
                        MiscUtils.AlertModule(
                                this,
                                getString(R.string.alert_title_survey_answer_too_long),
                                getString(R.string.alert_msg_survey_answer_too_long),
                                -1, 1,
                                getString(R.string.button_ok),
                                "",
                                null, null
                        );
                        return false;
                    }
                    // Add a tag value
                    currentTag.addValue(new TagValue(
                            -1,
                            -1,
                            TagValue.CHECK_BOX,
                            answerText
                    ));

                    allEmptyValues = false;
                }
            }

            // Reached when every row was blank or there were no rows, so a choice survey cannot be
            // saved without at least one answer.
            if (allEmptyValues) {
                MiscUtils.AlertModule(
                    this,
                    getString(R.string.alert_title_survey_responses_empty),
                    getString(R.string.alert_msg_survey_responses_empty),
                    -1, 1,
                    getString(R.string.button_ok),
                    "",
                    null, null
                );

                return false;
            }
        }

        // Reached for an open comment and for a choice survey with at least one valid answer.
        return true;
    }

    /**
     * Save the tag; for surveys with choices, first prompt for the chart type
     */
    private void askChartType() {
        // The order of these labels must match the switch cases below, since the dialog reports
        // the index of the chosen item.
        final CharSequence[] chartTypes = {
                getString(R.string.layout_new_survey_bar_chart),
                getString(R.string.layout_new_survey_pie_chart),
                getString(R.string.layout_new_survey_no_chart)
        };

        // An open comment is saved at once and keeps the report type given when checkAnswers built
        // the tag.
        if (!answerType.equals(TagType.SURVEY_MULTI) && !answerType.equals(TagType.SURVEY_SINGLE)) {
            LoggerFactory.obtainLogger(TAG)
                .appendLog(this, "Adding New Survey; tag: " + currentTag.toString());
            new SaveTagTask(this, dataBaseManager, currentTag, saveTagTaskCallback).execute();
        } else {
            // Choice surveys must pick a chart type before the save starts.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.layout_new_survey_chart_type_prompt));
            // Passing -1 means nothing is preselected; tapping any item closes the dialog and
            // saves straight away.
            builder.setSingleChoiceItems(chartTypes, -1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {
                    dialog.dismiss();
                    // Maps the chosen index to a report type: bar (0) sets 2, pie (1) sets 3, no
                    // chart (2) sets 1.
                    switch (item) {
                        // Bar chart
                        case 0:
                            currentTag.setReportType(2);
                            break;
                        // Pie chart
                        case 1:
                            currentTag.setReportType(3);
                            break;
                        // No chart
                        case 2:
                            currentTag.setReportType(1);
                            break;
                    }

                    // getCurrentActivity is used because this code runs inside the dialog
                    // listener, where "this" is not the activity.
                    LoggerFactory.obtainLogger(TAG)
                        .appendLog(getCurrentActivity(), "Adding New Survey; tag: " + currentTag.toString());
                    new SaveTagTask(
                        getCurrentActivity(),
                        dataBaseManager,
                        currentTag,
                        saveTagTaskCallback
                    ).execute();
                }
            });

            AlertDialog alert = builder.create();
            // With the dialog not cancelable, the only way out is to pick a chart type, and each
            // pick starts a save.
            alert.setCancelable(false);
            alert.show();
        }
    }

    /**
     * Validate the question and answers, then save the survey
     */
    private void showQuestionDialog() {
        // The question is checked first, so checkAnswers always builds the tag from trimmed
        // question text that is 1 to 250 characters long.
        if (!checkQuestion()) {
            return;
        }

        if (!checkAnswers()) {
            return;
        }

        askChartType();
    }

    /**
     * Set the answer type and show or hide the answers accordingly
     * @param mode
     */
    private void setMode(final TagType mode) {
        // Switching to open comment only hides the rows and keeps them; checkAnswers ignores them
        // in that mode, and they come back if a choice mode is picked again.
        answerType = mode;
        if (mode.equals(TagType.OPEN_COMMENT)) {
            answers.setVisibility(View.GONE);
            addAnswerBtn.setVisibility(View.GONE);
        }
        if (mode.equals(TagType.SURVEY_SINGLE) || mode.equals(TagType.SURVEY_MULTI)) {
            answers.setVisibility(View.VISIBLE);
            addAnswerBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Add an editable answer row with a delete button
     */
    private void addAnswerView() {
        answersCount++;

        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The row is inflated with no parent and gets its layout parameters when it is added to
        // answers below.
        final LinearLayout l = (LinearLayout) inflater.inflate(R.layout.new_survey_item, null);

        final EditText answer = (EditText) l.findViewById(R.id.new_survey_item_answer);
        // Hides the save and cancel bar while an answer is being typed and shows it again once the
        // field loses focus.
        answer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    surveyButtons.setVisibility(View.INVISIBLE);
                } else {
                    surveyButtons.setVisibility(View.VISIBLE);
                }
            }
        });
        answer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(answer.getWindowToken(), 0);
                // Clearing focus fires the focus listener above, so the save and cancel bar shows
                // again.
                answer.clearFocus();
                return true;
            }
        });

        ImageView deleteBtn = (ImageView) l.findViewById(R.id.new_survey_item_delete_answer_btn);
        // The button holds its own row as its tag, so the click handler removes exactly that row
        // from both the layout and the list.
        deleteBtn.setTag(l);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answers.removeView((View) v.getTag());
                // remove(Object) finds the row by equals; LinearLayout does not override it, so
                // the match is by identity.
                answersList.remove(v.getTag());

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(answers.getWindowToken(), 0);
            }
        });
        deleteBtn.setVisibility(View.VISIBLE);

        // The row goes into the list and the layout in the same order, keeping the two in step.
        answersList.add(l);

        answers.addView(l);
    }

    private TextView.OnEditorActionListener surveyQuestionOnEditorActionListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
            };

    /**
     * Each radio listener acts only when its button becomes checked, so the button being unchecked
     * during a switch does not call setMode a second time.
     */
    private CompoundButton.OnCheckedChangeListener openCommentOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        setMode(TagType.OPEN_COMMENT);
                    }
                }
            };

    private CompoundButton.OnCheckedChangeListener singleSelectionOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        setMode(TagType.SURVEY_SINGLE);
                    }
                }
            };

    private CompoundButton.OnCheckedChangeListener multiSelectionOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        setMode(TagType.SURVEY_MULTI);
                    }
                }
            };

    /**
     * Runs after SaveTagTask reports success and closes the screen.
     */
    private SaveTagTask.Callback saveTagTaskCallback = new SaveTagTask.Callback() {
        @Override
        public void onSuccess() {
            finish();
        }
    };

    @Override
    protected String getTag() {
        return TAG;
    }
}
