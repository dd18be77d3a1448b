/*
 * Shows a paged list of recordings under sticky date headers, with pull-to-refresh, a calendar
 * date filter and a camera filter dialog. The fragment asks RecsFragmentController to fetch the
 * list (getRecsList) or the next page (appendRecsList). The controller answers through the
 * Listener callbacks below, which refill mRecsList in place for the adapter that shares it. While
 * more pages remain, a blank Recording is kept as the last row, and scrolling onto it requests the
 * next page. The host activity must implement RecsFragment.Listener, which receives title changes,
 * recording taps and cookie-unauthorized events.
 */
package com.altara.FusionHome.tabs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.altara.FusionHome.R;
import com.altara.FusionHome.adapter.RecFilterCamOptionAdapter;
import com.altara.FusionHome.adapter.RecordingHeaderAdapter;
import com.altara.FusionHome.controller.RecsFragmentController;
import com.altara.FusionHome.entity.Recording;
import com.altara.FusionHome.entity.RecordingsFilter;
import com.altara.FusionHome.util.MessageUtil;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RecsFragment extends Fragment implements AdapterView.OnItemClickListener,
        RecsFragmentController.Listener {
    public static final String TAG = "RecsFragment";
    private SimpleDateFormat mDateFormat;

    private PullRefreshLayout mSwipeContainer;
    private StickyListHeadersListView mRecordingsListView;
    private TextView mPlaceHolderView;
    private ImageView mDateFilterImageView;
    private TextView mCamFilterTextView;
    private ImageView mCamFilterArrowImageView;

    /**
     * The same instance is handed to mRecsAdapter in onCreate, so every callback clears and
     * refills this list and then notifies the adapter; assigning a new list would leave the
     * adapter showing the old one.
     */
    private ArrayList<Recording> mRecsList;
    private RecordingHeaderAdapter mRecsAdapter;

    private RecsFragmentController mController;
    private MaterialCalendarView mMaterialCalendarView;
    private AlertDialog mCalendarDialog;
    private AlertDialog mCamFilterDialog;
    private Listener mListener;

    private boolean mIsLoading = false;

    /**
     * onCreate looks for the "video_cam_id" key and passes the id to the controller constructor;
     * the no-argument factory sets no arguments, so the controller is built without a camera id.
     */
    public static RecsFragment newInstance(String camId) {
        Log.d(TAG, "newInstance() - IN: camId=" + camId);
        RecsFragment fragment = new RecsFragment();
        Bundle args = new Bundle();
        args.putString("video_cam_id", camId);
        fragment.setArguments(args);
        return fragment;
    }

    public static RecsFragment newInstance() {
        Log.d(TAG, "newInstance()");
        RecsFragment fragment = new RecsFragment();
        return fragment;
    }

    /**
     * Fails at attach time with a ClassCastException naming the activity if the host does not
     * implement Listener, so later calls can rely on mListener until onDetach clears it.
     */
    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach()");
        super.onAttach(context);
        try {
            mListener = (Listener) getActivity();
        } catch (ClassCastException cce) {
            throw new ClassCastException(getActivity().toString() + " must implement Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        // The instance is retained across activity recreation, so onCreate runs once while
        // onCreateView runs again. The list, adapter and controller persist, and the views and
        // dialogs are rebuilt around them.
        setRetainInstance(true);
        mRecsList = new ArrayList<>();
        mRecsAdapter = new RecordingHeaderAdapter(getActivity(), R.layout.fragment_recording_item, mRecsList);
        mDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();

        Bundle args = getArguments();
        // A camera id in the arguments picks the per-camera controller constructor; otherwise the
        // controller is built from the application context alone.
        if  (args != null && args.containsKey("video_cam_id")) {
            mController = new RecsFragmentController(
                    getActivity().getApplicationContext(),
                    args.getString("video_cam_id"));
        } else {
            mController = new RecsFragmentController(getActivity().getApplicationContext());
        }
        // Registers for the controller callbacks; onDestroy unregisters before dropping the
        // controller.
        mController.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView(): IN - savedInstanceState=" + savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_recording, container, false);
        mSwipeContainer = (PullRefreshLayout) rootView.findViewById(R.id.swipeRecordingsContainer);
        mRecordingsListView = (StickyListHeadersListView) rootView.findViewById(R.id.ListViewRecordings);
        mPlaceHolderView = (TextView) rootView.findViewById(R.id.rec_list_placeholder);
        mDateFilterImageView = (ImageView) rootView.findViewById(R.id.date_filter_button);
        mCamFilterTextView = (TextView) rootView.findViewById(R.id.cam_filter_button);
        mCamFilterArrowImageView = (ImageView) rootView.findViewById(R.id.cam_filter_arrow);

        // INVISIBLE rather than GONE keeps the layout space when the controller is locked to one
        // camera, so the date button does not shift.
        if (mController.isCamLocked()) {
            mCamFilterTextView.setVisibility(View.INVISIBLE);
            mCamFilterArrowImageView.setVisibility(View.INVISIBLE);
        }

        // Labels come from the controller's current filter, so rebuilt views of a retained
        // fragment show the filter that is still active.
        updateFilterButtons(mController.getFilter());

        View.OnClickListener camFilterListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCamFilterClicked();
            }
        };
        mCamFilterTextView.setOnClickListener(camFilterListener);
        mCamFilterArrowImageView.setOnClickListener(camFilterListener);

        mDateFilterImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDateFilterClicked();
            }
        });

        mSwipeContainer.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "onRefresh()");
                // A pull always forces a server reload, even when rows are already cached.
                loadRecList(true);
            }
        });

        int[] colorArray = getResources().getIntArray(R.array.refresh_bar);
        mSwipeContainer.setColorSchemeColors(colorArray);

        mRecordingsListView.setAdapter(mRecsAdapter);
        mRecordingsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A list whose only row is the trailing blank recording returns here, so it never
                // triggers appendRecsList.
                if (mRecsList.size() == 1) { // the last item is it, dont load more
                    return;
                }

                // True once the last visible row is the last item. For example, firstVisibleItem
                // 12 plus visibleItemCount 8 equals totalItemCount 20, so the next page is
                // requested if the last entry is the blank loading row.
                boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;
                if (!mRecsList.isEmpty() && loadMore &&
                        mRecsList.get(mRecsList.size() - 1).isEmptyRecording()) {
                    // Scroll events keep firing while a page loads. The flag allows only one
                    // appendRecsList at a time and is cleared by the update, fail and timeout
                    // callbacks, and where the request is cancelled.
                    if (!mIsLoading) {
                        mIsLoading = true;
                        mController.appendRecsList();
                    }
                }
            }
        });

        mRecordingsListView.setOnItemClickListener(this);

        // create view
        View dialogView = inflater.inflate(R.layout.layout_calendar, null, false);
        mMaterialCalendarView = (MaterialCalendarView) dialogView.findViewById(R.id.calendar_view);
        mCalendarDialog = initCalendarDialog(dialogView);
        mCamFilterDialog = initCamFilterDialog();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing false fetches only when the list is empty, so returning to a retained fragment
        // keeps the rows it already has instead of reloading.
        loadRecList(false);
        mListener.onActionBarTitleChange(getString(R.string.lbl_menu_events));
        Log.d(TAG, "onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        mRecsAdapter.stopAllLoadingThumbnail();
        Log.d(TAG, "onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // Stops any in-flight fetch and clears the flag, so the scroll listener can request a page
        // again after the fragment restarts.
        mController.stopGettingRecordings();
        mIsLoading = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView()");
        // Dismissed here so neither dialog stays on screen once its view is gone; onCreateView
        // builds new ones.
        mCamFilterDialog.dismiss();
        mCalendarDialog.dismiss();
        mCalendarDialog = null;
        mCamFilterDialog = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");

        // Unregistering first means a late controller callback cannot reach this destroyed
        // fragment.
        mController.setListener(null);
        mController = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach()");
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick()");
        // mListener is null after onDetach. The trailing loading row is no recording to open.
        if (mListener != null && !mRecsList.get(position).isEmptyRecording())
            mListener.onRecordingClicked(mRecsList.get(position));
    }

    /**
     * Replaces the rows with list and appends a blank Recording while isFinished is false. For
     * example, 20 results not finished become 21 rows, the last being the loading row. The
     * placeholder is hidden when list has results and shown only when an empty result comes from a
     * reload; an empty appended page leaves it unchanged.
     */
    @Override
    public void onRecsListUpdate(
            ArrayList<Recording> list,
            Boolean isReloading,
            boolean isFinished) {
        mRecsList.clear();
        mRecsList.addAll(list);
        if (!isFinished) mRecsList.add(new Recording());
        if (mRecsAdapter != null) mRecsAdapter.notifyDataSetChanged();
        mIsLoading = false;
        mSwipeContainer.setRefreshing(false);
        if(!list.isEmpty()) {
            mPlaceHolderView.setVisibility(View.GONE);
        } else if (isReloading) {
            mPlaceHolderView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The toast text depends on whether the controller's filter names any cameras: one message for
     * a camera-filtered fetch, another for all events.
     */
    @Override
    public void onGetRecsListFail() {
        mIsLoading = false;
        mSwipeContainer.setRefreshing(false);
        if (mRecsList.isEmpty()) {
            mPlaceHolderView.setVisibility(View.VISIBLE);
        }
        if (!mController.getFilter().getFilterCams().isEmpty()) {
            MessageUtil.showToast(getActivity(), MessageUtil.ERR_SERVER_GET_MONITOR_EVENT);
        } else {
            MessageUtil.showToast(getActivity(), MessageUtil.ERR_SERVER_GET_ALL_EVENT);
        }
    }

    /**
     * Same recovery as a failure: the flag and spinner are reset, and the placeholder appears only
     * if nothing is listed. A generic network message is shown instead.
     */
    @Override
    public void onGetRecsListTimeout() {
        Log.d(TAG, "onGetRecsListTimeout");
        mIsLoading = false;
        mSwipeContainer.setRefreshing(false);
        if (mRecsList.isEmpty()) {
            mPlaceHolderView.setVisibility(View.VISIBLE);
        }
        MessageUtil.showToast(getActivity(), MessageUtil.ERR_GENERAL_NETWORK_ISSUE);
    }

    @Override
    public void onCookieUnauthorized() {
        mListener.onCookieUnauthorized();
    }

    /**
     * Clears the rows and hides the placeholder while the spinner runs, then sets the header
     * grouping and the empty text for the new filter before forcing a reload. Without a date
     * filter, headers group by month; with one, they group by day and the empty text names that
     * date.
     */
    @Override
    public void onFilterChanged(RecordingsFilter filter) {
        Log.i(TAG, "onFilterChanged");
        mSwipeContainer.setRefreshing(true);
        mPlaceHolderView.setVisibility(View.INVISIBLE);
        mRecsList.clear();
        mRecsAdapter.notifyDataSetChanged();
        updateFilterButtons(filter);

        // update place holder
        if (filter.isDateFilterEmpty()) {
            mRecsAdapter.setHeaderDateMode(RecordingHeaderAdapter.DATE_MODE_MONTH);
            mPlaceHolderView.setText(
                    getString(R.string.lbl_common_no_event));
        } else {
            mRecsAdapter.setHeaderDateMode(RecordingHeaderAdapter.DATE_MODE_DAY);
            // The device's locale date pattern is copied into a new SimpleDateFormat, which
            // formats the filter's start date given in epoch milliseconds.
            SimpleDateFormat fmt = (SimpleDateFormat) DateFormat.getDateFormat(getActivity()
                    .getApplicationContext());
            String pattern = fmt.toPattern();
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            String dateString = format.format(new Date(filter.getStartDate()));
            mPlaceHolderView.setText(
                    getString(R.string.lbl_common_no_event_on_date,
                            dateString));
        }
        loadRecList(true);
    }

    /**
     * Each call first stops the current fetch and clears mIsLoading, so a pending page append
     * cannot land on top of the new load. A checkServer value of true always refetches; false
     * fetches only when no rows are held. For example, onResume with 21 cached rows fetches
     * nothing.
     */
    public void loadRecList(boolean checkServer) {
        Log.d(TAG, "loadRecList(): forcedRefresh= " + checkServer);

        mController.stopGettingRecordings();
        mIsLoading = false;
        if (checkServer) {
            mSwipeContainer.setRefreshing(true);
            mController.getRecsList();
        } else if (mRecsList.isEmpty()) {
            Log.d(TAG, "loadRecList: mRecsAdapter is empty");
            mSwipeContainer.setRefreshing(true);
            mController.getRecsList();
        }
    }

    /**
     * On OK, the selected date is applied, or the date filter is cleared when nothing is selected.
     * The negative button always clears it. The date listener is attached after create() so that
     * it can dismiss this same dialog.
     */
    private AlertDialog initCalendarDialog(final View dialogView) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        final AlertDialog dialog = dialogBuilder
                .setView(dialogView)
                .setPositiveButton(R.string.btn_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mMaterialCalendarView.getSelectedDate() == null) {
                            mController.clearFilter(RecordingsFilter.CLEAR_MODE_DATE);
                            Log.i(TAG, "OnClick - date not selected");
                        } else {
                            mController.setDateFilter(mMaterialCalendarView.getSelectedDate().getDate().getTime());
                            Log.d(TAG, "onClick - calendarView.getDate() - " + mMaterialCalendarView.getSelectedDate().getDate().getTime());

                        }
                    }
                }).setNegativeButton(R.string.lbl_common_reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mController.clearFilter(RecordingsFilter.CLEAR_MODE_DATE);
                    }
                })
                .create();

        // Tapping a day applies it as the date filter and closes the dialog at once, without
        // waiting for OK.
        mMaterialCalendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(
                    @NonNull MaterialCalendarView widget,
                    @NonNull CalendarDay date, boolean selected) {
                Log.d(TAG, "calendarView - onClick");
                mController.setDateFilter(date.getDate().getTime());
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Rows come from the controller's camera list, and a tap passes the row index to setCamFilter
     * before closing the dialog.
     */
    private AlertDialog initCamFilterDialog() {
        Log.i(TAG, "initCamFilterDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final AlertDialog dialog = builder
                .setAdapter(new RecFilterCamOptionAdapter(getActivity().getApplicationContext(),
                        R.layout.item_cam_filter, mController.getCamFilterList()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "onClick - which= " + which);
                                mController.setCamFilter(which);
                                dialog.dismiss();
                            }
                        }).setTitle(R.string.title_event_select_cam_filter)
                .create();
        dialog.getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        return dialog;
    }

    /**
     * A getMaxServicesDay of 0 means no calendar is offered. Otherwise the selectable range runs
     * from the service start date up to today. The current filter date is preselected when one is
     * set (not -1) and the controller reports it in range; otherwise today is preselected.
     */
    private void onDateFilterClicked() {
        Log.d(TAG, "onDateFilterClicked()");

        if (mController.getMaxServicesDay() == 0) {
            Log.d(TAG, "onDateFilterClicked - Live only, no need show calendar");
            return;
        }

        Calendar today = mController.getToday();
        Calendar startDate = mController.getServiceStartDate();
        mMaterialCalendarView.state()
                .edit()
                .setMaximumDate(today)
                .setMinimumDate(startDate)
                .commit();

        if (mController.getFilter().getStartDate() != -1 && mController.isSelectedDateInRange()) {
            mMaterialCalendarView.setSelectedDate(new Date(mController.getFilter().getStartDate()));
        } else {
            mMaterialCalendarView.setSelectedDate(today);
        }

        Log.d(TAG, "today = " + today.getTime());
        mCalendarDialog.show();
    }

    private void onCamFilterClicked() {
        Log.d(TAG, "onCamFilterClicked");
        mCamFilterDialog.getListView().setSelector(R.color.grey);
        mCamFilterDialog.show();
    }

    /**
     * When the controller's filter holds any cameras, the label shows the name of the first camera
     * in the given filter; otherwise it shows the all-cameras string.
     */
    private void updateFilterButtons(RecordingsFilter filter) {
        Log.i(TAG, "updateFilterButtons");
        if (!mController.getFilter().getFilterCams().isEmpty()) {
            mCamFilterTextView.setText(filter.getFilterCams().get(0).getName());
        } else {
            mCamFilterTextView.setText(getString(R.string.lbl_common_all_cam));
        }

        if (mController.getFilter().getStartDate() != -1) {
        }
    }

    /**
     * Implemented by the host activity, as enforced in onAttach. It receives the tab title, taps
     * on real recordings, and the controller's cookie-unauthorized event forwarded unchanged.
     */
    public interface Listener {
        void onActionBarTitleChange(String actionBarTitle);

        void onRecordingClicked(Recording recording);

        void onCookieUnauthorized();
    }

}
