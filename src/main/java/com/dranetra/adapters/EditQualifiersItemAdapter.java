/*
 * Lists qualifier tags, striking through the name of each hidden one, with a button that asks the
 * Callback to hide or unhide it. Rows are recycled through a ViewHelper kept as the row's tag. One
 * shared click listener serves every row's button by reading the row position stored on that
 * button. The adapter only reports clicks and never changes a Tag itself.
 */
package com.dranetra.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.entities.Tag;

import java.util.List;

public class EditQualifiersItemAdapter extends ArrayAdapter<Tag> {

    private Context context;
    private Callback callback;

    /**
     * This one listener serves all rows. It finds its item from the Integer position tag set in
     * getView, and when callback is null a click does nothing.
     */
    private View.OnClickListener hideUnHideQualifierOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Tag qualifier = getItem((int) v.getTag());
            if (callback != null)
                callback.onHideUnHideQualifier(qualifier);
        }
    };

    public EditQualifiersItemAdapter(Context context, List<Tag> qualifiers, Callback callback) {
        super(context, R.layout.edit_qualifiers_item, qualifiers);
        this.context = context;
        this.callback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHelper viewHelper;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.edit_qualifiers_item, parent, false);
            viewHelper = new ViewHelper();
            viewHelper.qualifier = (TextView) convertView.findViewById(R.id.edit_qualifiers_item_name);
            viewHelper.hideUnhideQualifier = (ImageView) convertView.findViewById(R.id.edit_qualifiers_item_hide);
            viewHelper.hideUnhideQualifier.setOnClickListener(hideUnHideQualifierOnClickListener);
            convertView.setTag(viewHelper);
        } else
            viewHelper = (ViewHelper) convertView.getTag();

        Tag qualifier = getItem(position);
        if (qualifier != null) {
            viewHelper.qualifier.setText(qualifier.getName());

            // The flag is added with OR and removed with AND-NOT, so the view's other paint flags
            // stay as they are. Both branches are needed because a recycled TextView keeps the
            // strike-through from the item it showed before.
            if (qualifier.getIsHidden())
                viewHelper.qualifier.setPaintFlags(viewHelper.qualifier.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            else
                viewHelper.qualifier.setPaintFlags(viewHelper.qualifier.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

            // The position is stored again on every bind, because a recycled button would
            // otherwise report the row it used to show.
            viewHelper.hideUnhideQualifier.setTag(position);
            if (qualifier.getIsHidden())
                viewHelper.hideUnhideQualifier.setImageResource(R.drawable.ic_action_new_dark);
            else
                viewHelper.hideUnhideQualifier.setImageResource(R.drawable.ic_action_remove_dark);
        }

        return convertView;
    }

    private class ViewHelper {
        TextView qualifier;
        ImageView hideUnhideQualifier;
    }

    public interface Callback {
        void onHideUnHideQualifier(Tag tag);
    }
}
