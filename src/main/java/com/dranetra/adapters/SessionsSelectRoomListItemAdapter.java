/*
 * Displays rooms as rows showing the room name and a max-capacity line, and highlights selected
 * rooms with a distinct background colour. Rows are recycled through a holder kept in the view
 * tag, so each call reapplies every field from the current Room, including the background.
 */
package com.dranetra.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.entities.Room;

import java.util.List;

public class SessionsSelectRoomListItemAdapter extends ArrayAdapter<Room> {

    private final Context context;

    public SessionsSelectRoomListItemAdapter(Context context, List<Room> values) {
        super(context, R.layout.sessions_select_room_list_item, values);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHelper viewHelper;
        View rowView;
        // Inflate the layout and cache its child views only when no recycled row is passed in.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.sessions_select_room_list_item, parent, false);

            viewHelper = new ViewHelper();
            viewHelper.roomLayout = (LinearLayout) rowView.findViewById(R.id.sessions_select_room_list_item_layout);
            viewHelper.roomName = (TextView) rowView.findViewById(R.id.sessions_select_room_list_item_room_name);
            viewHelper.roomCapacity = (TextView) rowView.findViewById(R.id.sessions_select_room_list_item_room_capacity);
            rowView.setTag(viewHelper);
        } else {
            rowView = convertView;
            viewHelper = (ViewHelper) rowView.getTag();
        }
        Room room = getItem(position);
        viewHelper.roomName.setText(room.getRoomName());
        // Capacity is printed as an integer, e.g. a room with max capacity 40 shows "Max Capacity:
        // 40".
        viewHelper.roomCapacity.setText(String.format("Max Capacity: %d", room.getMaxCapacity()));
        // Both branches set a colour, so a recycled row that was highlighted for a selected room
        // does not carry that colour over to an unselected one.
        if (room.getIsSelected()) {
            viewHelper.roomLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.ColorBackgroundSelected));
        } else {
            viewHelper.roomLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.ColorWhite));
        }
        return rowView;
    }

    /**
     * Caches the row layout and text views found at inflation time.
     */
    private class ViewHelper {
        LinearLayout roomLayout;
        TextView roomName;
        TextView roomCapacity;
    }
}
