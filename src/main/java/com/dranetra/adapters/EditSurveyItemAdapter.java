/*
 * Lists survey question tags, each with its answer values as child rows, a strike-through name
 * when hidden, and a button that reports hide or unhide to the Callback. Rows are recycled through
 * a ViewHelper stored as the view's tag. The shared click listener finds its survey from the row
 * position kept as the button's tag. On every bind the answers container is emptied and filled
 * again, so a recycled row never shows another survey's answers.
 */
package com.dranetra.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.entities.Tag;
import com.dranetra.entities.TagType;
import com.dranetra.entities.TagValue;

import java.util.List;

public class EditSurveyItemAdapter extends ArrayAdapter<Tag> {

    private Context context;
    private Callback callback;

    private View.OnClickListener hideUnHideSurveyOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Tag survey = getItem((int) v.getTag());
            if (callback != null)
                callback.onHideUnHideSurvey(survey);
        }
    };

    public EditSurveyItemAdapter(Context context, List<Tag> surveys, Callback callback) {
        super(context, R.layout.edit_survey_item, surveys);
        this.context = context;
        this.callback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHelper viewHelper;
        // The item is fetched before the inflate branch because that branch also reads its values.
        Tag survey = getItem(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.edit_survey_item, parent, false);
            viewHelper = new ViewHelper();
            viewHelper.questionName = (TextView) convertView.findViewById(R.id.edit_survey_item_question_name);
            viewHelper.hideUnhideSurvey = (ImageView) convertView.findViewById(R.id.edit_survey_item_hide_btn);
            viewHelper.hideUnhideSurvey.setOnClickListener(hideUnHideSurveyOnClickListener);
            viewHelper.answers = (LinearLayout) convertView.findViewById(R.id.edit_survey_item_answers);

            // Answer rows are built unless the survey has exactly one value and that value is of
            // type OPEN_COMMENT. For example, values [OPEN_COMMENT] give no rows and values [yes,
            // no] give two. An empty list gives none, and get(0) is never reached there because
            // the size check comes first.
            if (survey.getValues().size() != 1 || survey.getValues().get(0).getValueType() != TagType.OPEN_COMMENT) {
                for (TagValue answer : survey.getValues()) {
                    LayoutInflater answerItemInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View rowView = answerItemInflater.inflate(R.layout.edit_survey_answer_item, parent, false);
                    TextView txtAnswerName = (TextView) rowView.findViewById(R.id.edit_survey_answer_item_answer_name);
                    txtAnswerName.setText(answer.getValue());
                    viewHelper.answers.addView(rowView);
                }
            }
            convertView.setTag(viewHelper);
        } else
            viewHelper = (ViewHelper) convertView.getTag();

        if (survey != null) {
            viewHelper.questionName.setText(survey.getName());
            // Removes every answer row the container holds, whether it was added when the view was
            // created or left from a survey bound earlier, before the loop below adds this
            // survey's rows.
            viewHelper.answers.removeAllViews();

            if (survey.getValues().size() != 1 || survey.getValues().get(0).getValueType() != TagType.OPEN_COMMENT) {
                for (TagValue answer : survey.getValues()) {
                    LayoutInflater answerItemInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Each answer row is inflated with the list as parent, for its layout params,
                    // but with attachToRoot false, and is then attached to the answers container
                    // by addView.
                    View rowView = answerItemInflater.inflate(R.layout.edit_survey_answer_item, parent, false);
                    TextView txtAnswerName = (TextView) rowView.findViewById(R.id.edit_survey_answer_item_answer_name);
                    txtAnswerName.setText(answer.getValue());
                    viewHelper.answers.addView(rowView);
                }
            }

            if (survey.getIsHidden())
                viewHelper.questionName.setPaintFlags(viewHelper.questionName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            else
                viewHelper.questionName.setPaintFlags(viewHelper.questionName.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

            // The position is refreshed on each bind so the shared listener finds the survey this
            // row shows now.
            viewHelper.hideUnhideSurvey.setTag(position);
            if (survey.getIsHidden())
                viewHelper.hideUnhideSurvey.setImageResource(R.drawable.ic_action_new_dark);
            else
                viewHelper.hideUnhideSurvey.setImageResource(R.drawable.ic_action_remove_dark);
        }

        return convertView;
    }

    private class ViewHelper {
        TextView questionName;
        LinearLayout answers;
        ImageView hideUnhideSurvey;
    }

    public interface Callback {
        void onHideUnHideSurvey(Tag tag);
    }
}
