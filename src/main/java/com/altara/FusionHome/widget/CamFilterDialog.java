/*
 * Shows the given cameras in a single-choice list inside a dialog. The constructor copies the list
 * into the dialog's own ArrayList, so later additions or removals in the caller's list do not
 * appear. The layout and adapter are created in onCreate.
 */
package com.altara.FusionHome.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import com.altara.FusionHome.R;
import com.altara.FusionHome.adapter.RecFilterCamOptionAdapter;
import com.altara.FusionHome.entity.Cam;

import java.util.ArrayList;

public class CamFilterDialog extends Dialog {
    private ArrayList<Cam> mCamList = new ArrayList<Cam>();
    private ListView mListView;

    public CamFilterDialog(Context context, ArrayList<Cam> list) {
        super(context);
        mCamList.addAll(list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cam_filter);
        mListView = (ListView) findViewById(R.id.cam_filter_list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The adapter receives the dialog's own copy of the list.
        mListView.setAdapter(new RecFilterCamOptionAdapter(getContext(), R.layout.item_cam_filter,  mCamList));
    }
}
