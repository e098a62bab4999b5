/*
 * Shows the survey questions for one lead as check boxes and free-text fields, and writes the
 * answers back into that lead before leaving. onResume loads the lead by its scan code in the
 * background, and the callback stores it as currentLead and rebuilds every survey view, pre-filled
 * with the lead's saved answers. Each answer view is tagged with its Tag and TagValue and grouped
 * per Tag in surveysViews, which lets single-choice surveys clear sibling answers. On save, back
 * or pause the views are read back into a clone of each Tag and merged into the lead, which is
 * saved only when marked modified.
 */
package com.dranetra.activities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.entities.EventSettings;
import com.dranetra.entities.Lead;
import com.dranetra.entities.Registration;
import com.dranetra.entities.Tag;
import com.dranetra.entities.TagType;
import com.dranetra.entities.TagValue;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.GetLocalLeadTask;
import com.dranetra.tasks.SaveLeadSilentlyTask;
import com.dranetra.utils.MiscUtils;
import com.dranetra.views.OpenCommentEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveysActivity extends LeadActivity {

    private static final String TAG = "SurveysActivity";

    private TextView addSurveyQuestionText;
    private TextView noSurveysLabel;
    private LinearLayout surveysContainer;
    /**
     * Answer views grouped by the survey they belong to. The map is replaced on each updateInfo,
     * and that same instance is handed to every OpenCommentEditText built in that pass.
     */
    private Map<Tag, List<View>> surveysViews = new HashMap<Tag, List<View>>();
    /**
     * Scan code from the LEAD_ID extra, used to look the lead up in the local database.
     */
    private String scanCode;
    /**
     * Value of the COUNT extra, -1 when absent; it is used only in the action bar title.
     */
    private int leadID;

    /**
     * Used by saveAndExit so the screen closes only after the lead has been written; onPause saves
     * with a null callback and does not navigate.
     */
    private SaveLeadSilentlyTask.Callback saveLeadSilentlyTaskCallback = new SaveLeadSilentlyTask.Callback() {
        @Override
        public void onSuccess() {
            doBack();
        }
    };

    /**
     * Delivers the lead loaded in onResume; currentLead must be set by this before onPause or
     * saveAndExit read it.
     */
    private GetLocalLeadTask.Callback getLocalLeadCallback = new GetLocalLeadTask.Callback() {
        @Override
        public void onSuccess(Lead lead) {
            currentLead = lead;
            onLeadUpdate(lead);
        }

        @Override
        public void onError(String msg){
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.surveys_activity);

        scanCode = getIntent().getStringExtra(LEAD_ID);
        leadID = getIntent().getIntExtra(COUNT, -1);
        initActionBar();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the lead on every resume, so the views are rebuilt from the current lead and
        // survey list after returning from another screen.
        new GetLocalLeadTask(dataBaseManager, scanCode, this, getLocalLeadCallback)
                .execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Captures unsaved answers when the screen goes to the background; the save runs with no
        // callback, so nothing navigates from here.
        updateCurrentLeadAnswers();
        if (currentLead.isModified()) {
            new SaveLeadSilentlyTask(this, dataBaseManager, additionalDataBaseHelper, currentLead, null).execute();
        }
    }

    private void initActionBar() {
        // The title format receives leadID, so a missing COUNT extra shows -1.
        getSupportActionBar().setTitle(String.format(getResources().getString(R.string.activity_surveys_action_bar_title), leadID));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        noSurveysLabel = (TextView) findViewById(R.id.surveys_empty_label);
        surveysContainer = (LinearLayout) findViewById(R.id.surveys_tag_container);
        addSurveyQuestionText = (TextView) findViewById(R.id.surveys_add_survey_text);
        // The add-question link is shown only when the registration allows custom surveys.
        if (new Registration(dataBaseManager).getCustomSurveys()) {
            addSurveyQuestionText.setVisibility(View.VISIBLE);
        } else {
            addSurveyQuestionText.setVisibility(View.GONE);
        }
        addSurveyQuestionText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityNavigator.gotoNewSurveyActivity(getCurrentActivity(), dataBaseToken);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.surveys_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation and the save action both go through saveAndExit, so answers are
            // validated and stored either way.
            case android.R.id.home:
                saveAndExit();
                return true;

            case R.id.action_surveys_save:
                saveAndExit();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void saveAndExit() {
        // A comment over the length limit shows an alert and aborts, leaving the user on the
        // screen to shorten it.
        if (verifyOpenCommentLength()) {
            updateCurrentLeadAnswers();
            // When nothing changed the screen closes at once; otherwise it closes from
            // saveLeadSilentlyTaskCallback after the save succeeds.
            if (currentLead.isModified()) {
                new SaveLeadSilentlyTask(this, dataBaseManager, additionalDataBaseHelper, currentLead, saveLeadSilentlyTaskCallback).execute();
            } else {
                doBack();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the same validation and save as the toolbar instead of closing
        // directly.
        saveAndExit();
    }

    private void doBack(){
        EventSettings settings = new EventSettings(dataBaseManager);
        // With auto-pop on, the note editor opens next, identified by the lead's id, or by its
        // count when the id is -1.
        if(settings.getAutoPop()){
            ActivityNavigator.gotoEditNoteActivity(this, dataBaseToken,  currentLead.getScanCode(), currentLead.getId() != -1 ? currentLead.getId() : currentLead.getCount(), currentLead.getNote());
        }
        finish();
    }

    @Override
    protected void onLeadUpdate(Lead lead) {
        updateInfo(lead);
        EventSettings settings = new EventSettings(dataBaseManager);
        if(settings.getAutoPop()){
            Toast toast = new Toast(this);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 200);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.toast_custom_layout, null);
            TextView title = (TextView) layout.findViewById(R.id.toastHeader);
            TextView msg = (TextView) layout.findViewById(R.id.toastMessage);
            title.setText(R.string.alert_title_autopop_surveys_page);
            msg.setText(R.string.alert_msg_autopop_surveys_page);
            toast.setView(layout);
            toast.show();
        }
    }

    private void updateInfo(Lead lead) {
        // A fresh map, so views from an earlier build do not linger in the groups.
        surveysViews = new HashMap<Tag, List<View>>();

        List<Tag> surveys = dataBaseManager.getSurveys(false);
        // When there are no surveys only the empty label changes; the container is cleared only on
        // the other branch.
        if (surveys.isEmpty()) {
            noSurveysLabel.setVisibility(View.VISIBLE);
        } else {
            noSurveysLabel.setVisibility(View.GONE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Drops the views of the previous build before adding new ones.
            surveysContainer.removeAllViews();

            for (Tag survey : surveys) {
                View surveyItem = inflater.inflate(R.layout.survey_item, null);
                TextView surveyName = (TextView) surveyItem.findViewById(R.id.survey_item_question);
                surveyName.setText(survey.getName());

                LinearLayout surveysTagValueContainer = (LinearLayout) surveyItem.findViewById(R.id.survey_item_answers);
                // Each value becomes a check box or an open-comment field according to its value
                // type; values of any other type get no view.
                for (final TagValue value : survey.getValues()) {
                    if (value.getValueType().equals(TagType.CHECK_BOX)) {
                        CheckBox box = new CheckBox(getCurrentActivity());
                        box.setText(value.getValue());
                        box.setTextColor(getResources().getColor(android.R.color.black));
                        box.setTextSize(20f);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 0, 30);

                        // Padding and the 30-pixel bottom margin are applied only on API 17 and
                        // above; older versions keep the box defaults.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            box.setPadding(30, 0, 0, 0);
                            box.setLayoutParams(params);
                        }
                        // These tags let the listener and updateCurrentLeadAnswers recover the
                        // survey and value from the view itself.
                        box.setTag(R.id.tag_value_id, value);
                        box.setTag(R.id.tag_id, survey);
                        // Set before the listener is attached, so restoring a saved answer does
                        // not trigger the single-choice clearing.
                        box.setChecked(lead.isSurveyChecked(survey, value));
                        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Only a check needs handling. For a single-choice survey every
                                // other box in the group is unchecked and every open comment in it
                                // is emptied and gets its prompt back as hint; for example, with
                                // boxes A and B and a comment, checking B unchecks A and clears
                                // the comment text.
                                if (isChecked) {
                                    Tag tag = (Tag) buttonView.getTag(R.id.tag_id);
                                    if (tag.getTagType().equals(TagType.SURVEY_SINGLE)) {
                                        List<View> views = surveysViews.get(tag);
                                        for (View v : views) {
                                            if (v instanceof CheckBox) {
                                                CheckBox surveyCheckBox = (CheckBox) v;
                                                // Skips the box just checked; unchecking the others
                                                // fires this listener again with isChecked false,
                                                // which does nothing.
                                                if (!surveyCheckBox.equals(buttonView)) {
                                                    surveyCheckBox.setChecked(false);
                                                }
                                            } else {
                                                // Non-checkbox views in a group are open-comment
                                                // layouts, recognised by the value type in their
                                                // tag.
                                                if (v.getTag(R.id.tag_value_id) != null
                                                        && ((TagValue) v.getTag(R.id.tag_value_id)).getValueType().equals(TagType.OPEN_COMMENT)) {
                                                    ((EditText) v.findViewById(R.id.edit_text_item_field)).setText("");
                                                    ((EditText) v.findViewById(R.id.edit_text_item_field)).setHint(((TagValue) v.getTag(R.id.tag_value_id)).getValue());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });

                        surveysTagValueContainer.addView(box);
                        addSurveyView(survey, box);
                    }

                    if (value.getValueType().equals(TagType.OPEN_COMMENT)) {
                        // Each open comment is an inflated layout whose header is hidden; the
                        // layout carries the tags, and its edit field holds the text.
                        final View openComment = inflater.inflate(R.layout.edit_text_item, null);
                        TextView header = (TextView) openComment.findViewById(R.id.edit_text_item_header);
                        header.setVisibility(View.GONE);
                        header.setText(value.getValue());
                        final OpenCommentEditText text = (OpenCommentEditText) openComment.findViewById(R.id.edit_text_item_field);
                        // Hands the field its layout, the shared view map and the keyboard service
                        // for use inside OpenCommentEditText.
                        text.setOpenComment(openComment);
                        text.setSurveysViews(surveysViews);
                        text.setInputMethodManager((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE));
                        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // The survey comes from the layout tags set further down, which
                                // are in place before any editor action can fire.
                                Tag tag = (Tag) openComment.getTag(R.id.tag_id);
                                // On an editor action with non-blank text, a single-choice survey
                                // unchecks all its boxes, so a choice and a comment are not both
                                // kept; the keyboard is hidden in every case.
                                if ((v.getText() != null) && !"".equals(v.getText().toString().trim())) {
                                    if (tag.getTagType().equals(TagType.SURVEY_SINGLE)) {
                                        List<View> views = surveysViews.get(tag);
                                        for (View vI : views) {
                                            if (vI instanceof CheckBox) {
                                                CheckBox surveyCheckBox = (CheckBox) vI;
                                                if (surveyCheckBox.isChecked()) {
                                                    surveyCheckBox.setChecked(false);
                                                }
                                            }
                                        }
                                    }
                                }
                                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                                return true;
                            }
                        });

                        // A saved comment fills the field. Otherwise survey types show the value
                        // text only as a hint, while any other type puts it in as real text, which
                        // updateCurrentLeadAnswers then reads back as an answer.
                        String txt = lead.getSurveyComment(survey, value);
                        if ((txt != null) && !"".equals(txt)) {
                            text.setText(txt);
                        } else {
                            if ((survey.getTagType() == TagType.SURVEY_SINGLE) || (survey.getTagType() == TagType.SURVEY_MULTI)) {
                                text.setHint(value.getValue());
                            } else {
                                text.setText(value.getValue());
                            }
                        }

                        openComment.setTag(R.id.tag_value_id, value);
                        openComment.setTag(R.id.tag_id, survey);
                        surveysTagValueContainer.addView(openComment);
                        addSurveyView(survey, openComment);
                    }
                }

                // The survey Tag on each item lets verifyOpenCommentLength and
                // updateCurrentLeadAnswers map the item back to its survey.
                surveyItem.setTag(survey);
                surveysContainer.addView(surveyItem);
            }
        }
    }

    /**
     * Appends a view to its survey's group, creating the list on first use; HashMap matches keys
     * by Tag's equals and hashCode.
     */
    private void addSurveyView(Tag tag, View view) {
        if (surveysViews.containsKey(tag)) {
            List<View> views = surveysViews.get(tag);
            views.add(view);
        } else {
            List<View> views = new ArrayList<>();
            views.add(view);
            surveysViews.put(tag, views);
        }
    }

    /**
     * Walks the same view tree as updateCurrentLeadAnswers: each survey item, each LinearLayout
     * child of it, and each tagged answer view inside. It returns false with an alert at the first
     * open comment over the limit and true otherwise, including when no surveys are shown.
     */
    private boolean verifyOpenCommentLength(){
        // Iterating through surveys
        if ((surveysContainer != null) && (surveysContainer.getChildCount() > 0)) {
            int surveysCount = surveysContainer.getChildCount();

            for (int i = 0; i < surveysCount; i++) {
                LinearLayout surveysTagItem = (LinearLayout) surveysContainer.getChildAt(i);
                Tag surveyItem = (Tag) surveysTagItem.getTag();
                Tag.clone(surveyItem);

                for (int j = 0; j < surveysTagItem.getChildCount(); j++) {
                    View surveyViews = surveysTagItem.getChildAt(j);

                    if (surveyViews instanceof LinearLayout) {
                        // Iterating over each of survey elements holder
                        for (int k = 0; k < ((LinearLayout) surveyViews).getChildCount(); k++) {
                            View surveyItemView = ((LinearLayout) surveyViews).getChildAt(k);

                            if (surveyItemView.getTag(R.id.tag_value_id) != null) {
                                // Verify if value for note is too long
                                if (((TagValue) surveyItemView.getTag(R.id.tag_value_id)).getValueType().equals(TagType.OPEN_COMMENT)) {
                                    EditText openComment = (EditText) surveyItemView.findViewById(R.id.edit_text_item_field);
                                    if ((openComment != null) && !"".equals(openComment.getText().toString().trim())) {
                                        // Measured on trimmed text: 990 characters pass, 991 fail.
                                        if (openComment.getText().toString().trim().length() > 990) {
                                            MiscUtils.AlertModule(this, getString(R.string.alert_title_note_too_long),
                                                    getString(R.string.alert_msg_note_too_long), -1,
                                                    1, getString(R.string.button_ok), "",
                                                    null, null);
                                            return false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * For each survey item the answers are applied to a clone of its Tag and handed to the lead;
     * only when modifySurvey reports a change is the lead marked modified, so an unchanged visit
     * skips the save. Checked boxes select their value with the value's own comment and unchecked
     * ones unselect it.
     */
    private void updateCurrentLeadAnswers() {
        // Iterating through surveys
        if ((surveysContainer != null) && (surveysContainer.getChildCount() > 0)) {
            int surveysCount = surveysContainer.getChildCount();

            for (int i = 0; i < surveysCount; i++) {
                LinearLayout surveysTagItem = (LinearLayout) surveysContainer.getChildAt(i);
                Tag surveyItem = (Tag) surveysTagItem.getTag();
                // The clone is changed instead of the Tag attached to the view.
                Tag surveyItemClone = Tag.clone(surveyItem);

                for (int j = 0; j < surveysTagItem.getChildCount(); j++) {
                    View surveyViews = surveysTagItem.getChildAt(j);

                    // Only LinearLayout children are searched for answer views.
                    if (surveyViews instanceof LinearLayout) {
                        // Iterating over each of survey elements holder
                        for (int k = 0; k < ((LinearLayout) surveyViews).getChildCount(); k++) {
                            View surveyItemView = ((LinearLayout) surveyViews).getChildAt(k);

                            if (surveyItemView.getTag(R.id.tag_value_id) != null) {
                                TagValue currentSurveyItem = (TagValue) surveyItemView.getTag(R.id.tag_value_id);

                                // Verify state of selected CheckBox
                                if (surveyItemView instanceof CheckBox) {
                                    CheckBox checkBox = (CheckBox) surveyItemView;
                                    if (checkBox.isChecked()) {
                                        surveyItemClone.selectTagValue(currentSurveyItem.getId(), currentSurveyItem.getComment());
                                    } else {
                                        surveyItemClone.unselectTagValue(currentSurveyItem.getId());
                                    }
                                }

                                // Verify if value was entered for note
                                if (currentSurveyItem.getValueType().equals(TagType.OPEN_COMMENT)) {
                                    EditText openComment = (EditText) surveyItemView.findViewById(R.id.edit_text_item_field);
                                    if ((openComment != null) && !"".equals(openComment.getText().toString().trim())) {
                                        // Stores the untrimmed text, although the blank check uses
                                        // the trimmed text; blank text unselects the value.
                                        surveyItemClone.selectTagValue(currentSurveyItem.getId(), openComment.getText().toString());
                                    } else {
                                        surveyItemClone.unselectTagValue(currentSurveyItem.getId());
                                    }
                                }
                            }
                        }
                    }
                }

                if (currentLead.modifySurvey(surveyItemClone)) {
                    currentLead.setModified(true);
                }
            }
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
