/*
 * Lists accounts by name and login, each with a remove icon that reports the tapped account to a
 * Callback. One click listener object is shared by every row: each bind stores the row's position
 * as the icon's tag, and the listener reads it back to look up the account. Child views are cached
 * in a holder kept as the row's tag.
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
import com.dranetra.entities.Account;

import java.util.List;

public class ShareShowItemAdapter extends ArrayAdapter<Account> {

    private Context context;
    private Callback callback;

    public ShareShowItemAdapter(Context context, List<Account> values, Callback callback) {
        super(context, R.layout.share_show_item, values);
        this.context = context;
        this.callback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHelper viewHelper;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.share_show_item, parent, false);

            viewHelper = new ViewHelper();
            viewHelper.accountName = (TextView) convertView.findViewById(R.id.share_show_item_account_name);
            viewHelper.accountEmail = (TextView) convertView.findViewById(R.id.share_show_item_account_email);
            viewHelper.removeAccount = (ImageView) convertView.findViewById(R.id.share_show_item_remove_icon);
            // The listener is attached once, at inflation; the position tag is refreshed on each
            // bind below, so a recycled row reports the account it currently shows.
            viewHelper.removeAccount.setOnClickListener(removeAccountOnClickListener);
            convertView.setTag(viewHelper);
        } else {
            viewHelper = (ViewHelper) convertView.getTag();
        }
        Account account = getItem(position);
        if (account != null) {
            viewHelper.accountName.setText(account.getAccountName());
            viewHelper.accountEmail.setText(account.getLogin());
            // Stored as an Integer tag, which the click listener casts back to int to find the
            // account.
            viewHelper.removeAccount.setTag(position);
        }
        return convertView;
    }

    /**
     * Resolves the account at click time from the tagged position; when no callback was supplied,
     * the click does nothing.
     */
    private View.OnClickListener removeAccountOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            Account account = getItem(position);
            if (callback != null) {
                callback.onRemoveAccount(account);
            }
        }
    };

    private class ViewHelper {
        TextView accountName;
        TextView accountEmail;
        ImageView removeAccount;
    }

    /**
     * Implemented by the owner to handle removal; the adapter only reports the account and does
     * not change its own list.
     */
    public interface Callback {
        void onRemoveAccount(Account account);
    }
}
