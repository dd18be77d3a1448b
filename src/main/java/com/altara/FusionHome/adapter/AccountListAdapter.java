/*
 * Fills each list row with an account's initials badge, display name, email and an owner or shared
 * label, reusing recycled rows through a ViewHolder kept in the row's tag. The mode passed to the
 * constructor is read only in loadViewTag, so the drawer colors are applied once when a row is
 * inflated and stay with that row whenever it is reused. getView only rebinds text. When an
 * account has no name, the part of its email before the first "@" is used as both the name and the
 * source of the badge letters.
 */
package com.altara.FusionHome.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.altara.FusionHome.R;
import com.altara.FusionHome.entity.account.Account;

import java.util.ArrayList;

public class AccountListAdapter extends ArrayAdapter<Account> {

    public final static String TAG = "AccountListAdapter";
    protected Context mContext;
    private final LayoutInflater mInflater;

    /**
     * Fixed at construction. MODE_LOGIN keeps the layout's own colors and MODE_DRAWER recolors the
     * row. Any other value logs an error and also keeps the layout colors.
     */
    private int mMode;
    public static final int MODE_LOGIN = 1;
    public static final int MODE_DRAWER = 2;

    public AccountListAdapter(Activity activity, int textViewResourceId, ArrayList<Account> account, int mode) {
        super(activity, textViewResourceId, account);
        mInflater = activity.getLayoutInflater();
        mContext = activity.getApplicationContext();
        mMode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Account account = getItem(position);

        // Check if an existing view is being re-used, otherwise inflate the
        // view.
        if (position < getCount()) {

            if (convertView == null) {
                convertView = loadViewTag(parent);
            }

            // Get the ViewHolder back to get fast access to the TextView
            final ViewHolder holder = (ViewHolder) convertView.getTag();

            // Setup. Bind data to the item.
            String name = account.getName();
            // The email comes with the server type attached through the context, and it is also
            // the source for the fallback name below.
            String email = account.getEmailWithServerType(mContext);

            // If name is not set for this account, use a prefix of email as
            // name to display
            if (name == null || name.length() == 0) {
                name = email.split("@")[0];
            }

            // Set the icon
            if (name.length() >= 2) {
                // Trims the name and splits it on runs of spaces, so "Ann   Lee" gives ["Ann",
                // "Lee"] and the badge reads "AL".
                String[] words = name.trim().split(" +");
                if (words.length >= 2) {
                    holder.icon.setText(words[0].substring(0, 1).toUpperCase() + words[1].substring(0, 1).toUpperCase());
                } else {
                    // A single word uses its first two characters, for example "sam" gives "SA".
                    holder.icon.setText(name.substring(0, 2).toUpperCase());
                }
            } else {
                // Names of zero or one character are shown whole, upper-cased, so an empty name
                // leaves the badge blank.
                holder.icon.setText(name.toUpperCase());
            }
            holder.name.setText(name);
            holder.email.setText(email);
            // The label is wrapped in parentheses, giving the owner or shared string inside
            // "(...)".
            String ownerString = "(" + (account.isOwner()? mContext.getString(R.string.msg_account_owner)
                                                         : mContext.getString(R.string.msg_account_shared)) + ")";
            holder.owner.setText(ownerString);
        } // if position < count

        return convertView;
    }

    private View loadViewTag(ViewGroup parent) {

        // attachToRoot is false because the ListView attaches the returned row itself.
        final View row = mInflater.inflate(R.layout.item_switch_account, parent, false);

        // Using the ViewHolder mechanism.
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.icon = (AppCompatButton) row.findViewById(R.id.account_icon);
        viewHolder.name = (TextView) row.findViewById(R.id.account_name);
        viewHolder.email = (TextView) row.findViewById(R.id.account_email);
        viewHolder.owner = (TextView) row.findViewById(R.id.account_owner);
        // Set necessary theme based on the mode
        switch (mMode) {
            case MODE_LOGIN:
                break;
            case MODE_DRAWER:
                viewHolder.icon.setTextColor(mContext.getResources().getColor(R.color.drawer_account_icon_text));

                // A single empty state set matches every view state, so the badge background tint
                // is the same color whether the row is pressed, focused or idle.
                ColorStateList colorList = new ColorStateList( new int[][] { new int[0]},
                                                               new int[] {mContext.getResources().getColor(R.color.drawer_account_icon_bg)});
                viewHolder.icon.setSupportBackgroundTintList(colorList);

                viewHolder.name.setTextColor(mContext.getResources().getColor(R.color.drawer_menu_text));
                viewHolder.email.setTextColor(mContext.getResources().getColor(R.color.drawer_menu_text));
                viewHolder.owner.setTextColor(mContext.getResources().getColor(R.color.drawer_menu_text));
                break;
            default:
                Log.e(TAG, "unhandled adapter mode");
                break;
        }

        // Set the holder as the tag of the row view
        row.setTag(viewHolder);

        return row;
    }
    /**
     * Caches the four child views so that rebinding a recycled row skips findViewById.
     */
    static class ViewHolder {

        AppCompatButton icon;
        TextView name;
        TextView email;
        TextView owner;
    }
}
