/*
 * Builds the rows of a navigation drawer list from DrawerMenuItem entries, choosing per item
 * between a group-header layout and an icon-and-title layout. Each call to getView inflates a
 * fresh row and ignores convertView, so nothing carries over from one row to the next.
 */
package com.dranetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.entities.DrawerMenuItem;

import java.util.ArrayList;

public class DrawerMenuItemAdapter extends ArrayAdapter<DrawerMenuItem> {

    private ArrayList<DrawerMenuItem> drawerMenuItemArrayList;
    private Context context;

    public DrawerMenuItemAdapter(Context context, ArrayList<DrawerMenuItem> drawerMenuItemArrayList) {
        super(context, R.layout.drawer_menu_item, drawerMenuItemArrayList);
        this.context = context;
        this.drawerMenuItemArrayList = drawerMenuItemArrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        // Items are read from the list given to the constructor, the same list handed to
        // ArrayAdapter, so a position means the same item in both.
        DrawerMenuItem drawerMenuItem = drawerMenuItemArrayList.get(position);
        if (drawerMenuItem.getIsGroupHeader()) {
            rowView = inflater.inflate(R.layout.drawer_group_header, parent, false);
            TextView txtGroupHeader = (TextView) rowView.findViewById(R.id.drawer_group_header_title);
            txtGroupHeader.setText(drawerMenuItem.getTitle());
        } else {
            rowView = inflater.inflate(R.layout.drawer_menu_item, parent, false);
            ImageView imgIcon = (ImageView) rowView.findViewById(R.id.drawer_menu_item_icon);
            // An icon value above -1 is used as a drawable resource id. A value of -1 or below
            // hides the icon with INVISIBLE, which still keeps its space in the row's layout.
            if (drawerMenuItem.getIcon() > -1) {
                imgIcon.setImageResource(drawerMenuItem.getIcon());
            } else {
                imgIcon.setVisibility(View.INVISIBLE);
            }
            TextView txtTitle = (TextView) rowView.findViewById(R.id.drawer_menu_item_title);
            txtTitle.setText(drawerMenuItem.getTitle());
        }

        return rowView;
    }
}
