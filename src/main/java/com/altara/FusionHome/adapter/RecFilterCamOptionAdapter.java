/*
 * Renders each camera as a single text row in a recording filter picker. A camera whose id is
 * empty is shown with the shared "all cams" label, and every other camera is shown by its name.
 * Rows are recycled without a holder, so the TextView is looked up again on every bind.
 */
package com.altara.FusionHome.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.altara.FusionHome.R;
import com.altara.FusionHome.entity.Cam;

import java.util.ArrayList;

public class RecFilterCamOptionAdapter extends ArrayAdapter<Cam> {
    private LayoutInflater mInflater;

    public RecFilterCamOptionAdapter(Context context, int resource, ArrayList<Cam> cams) {
        super(context, resource, cams);
        // The inflater is taken from the system service because only a plain Context is available
        // here, not an Activity.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = mInflater.inflate(R.layout.item_cam_filter, parent, false);
        }

        TextView textView = (TextView) row.findViewById(R.id.filter_cam_option);
        // An empty camera id marks the "all cams" entry. getCamId must not be null, because
        // calling isEmpty on null throws.
        if (getItem(position).getCamId().isEmpty()) {
            textView.setText(getContext().getString(R.string.lbl_common_all_cam));
        } else {
            textView.setText(getItem(position).getName());
        }

        return row;
    }
}
