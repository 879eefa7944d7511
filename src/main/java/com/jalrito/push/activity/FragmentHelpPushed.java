/*
 * Shows a paged list of the user's pushed help entries fetched from a server, with pull-to-refresh
 * and load-more. On activity creation it reads the user id from the "push" preferences, binds the
 * adapter and listeners to the XListView and, the first time only, starts a refresh. Each refresh
 * or load-more starts a worker thread that posts userId, page and size, parses the reply into
 * HelpPushInfo objects and replaces or extends the shared helpPushedList. The worker then sends a
 * what=2 message to mHandler, which refreshes the adapter, reports the count to the host activity
 * and preferences, stops the list's loading indicators and moves the page counter. Tapping a row
 * opens a detail activity for that entry.
 */
package com.jalrito.push.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.jalrito.push.R;
import com.jalrito.push.adapter.HelpPushAdapter;
import com.jalrito.push.model.HelpPushInfo;
import com.jalrito.push.util.PushTools;
import com.jalrito.push.xlistview.IXListViewLoadMore;
import com.jalrito.push.xlistview.IXListViewRefreshListener;
import com.jalrito.push.xlistview.XListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHelpPushed extends FragmentBase {
    private View rootView;

    /**
     * Shared backing list: filled by the worker thread in doGetHelpPushingThread, then handed to
     * the adapter by mHandler.
     */
    private List<HelpPushInfo> helpPushedList = new ArrayList<HelpPushInfo>();
    private HelpPushAdapter helpPushedAdapter;
    private GetHelpPushedThread getHelpPushedThread;
    private XListView helpPushedListView;

    /**
     * Last page loaded successfully. A refresh resets it to 1 and each successful load-more adds
     * one, so after a failed load-more the next attempt asks for the same page again.
     */
    private int helpPushingPage = 1;
    private int size = 10;

    /**
     * Stays true for this fragment instance, so only the first onActivityCreated starts an
     * automatic refresh; later view recreations call NotRefreshAtBegin instead.
     */
    private boolean isLoad = false;

    private SharedPreferences settings;
    private String refreshDate = "";

    private String userId = "";

    /**
     * Total count from the last successful reply; mHandler passes it to the host activity.
     */
    private long helpPushedNum = 0;

    private boolean bFirst = true;

    @Override
    public void loadData() {
        // The list view is null until initComponent has run, so a call before then does nothing.
        if (helpPushedListView != null) {
            helpPushedListView.startRefresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The returned flag is ignored here; the call only logs when the saved bundle is present.
        restoreStateFromArguments();
        init();

        settings = getActivity().getSharedPreferences("push", Context.MODE_PRIVATE);
        // userId must be read before startRefresh below, because every worker request sends it; an
        // empty string is sent if nothing was stored.
        userId = settings.getString("userId", "");

        initComponent();

        if (isLoad == false) {
            isLoad = true;

            refreshDate = getDate();
            helpPushedListView.setRefreshTime(refreshDate);

            // Hands the adapter an empty list so the view starts empty until the first reply
            // arrives.
            List<HelpPushInfo> list = new ArrayList<HelpPushInfo>();
            helpPushedAdapter.addData(list);
            helpPushedAdapter.notifyDataSetChanged();
            helpPushedListView.startRefresh();
        } else {
            helpPushedListView.NotRefreshAtBegin();
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated view is kept and reused when the fragment's view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_help_pushed, null);
        }
        // A view can have only one parent, so the reused view is detached from its old container
        // first; adding it while still attached would throw IllegalStateException.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void init() {
        helpPushedAdapter = new HelpPushAdapter(getActivity(), helpPushedList);
    }

    private void initComponent() {
        helpPushedListView = (XListView) getView().findViewById(R.id.helpPushedListView);
        helpPushedListView.setAdapter(helpPushedAdapter);
        helpPushedListView.setPullRefreshEnable(new MyIXListViewRefreshListener());
        helpPushedListView.setPullLoadEnable(new MyIXListViewLoadMore());

        helpPushedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions are one ahead of adapter indexes here: position 1 selects item 0.
                HelpPushInfo item = (HelpPushInfo) helpPushedAdapter.getItem(position - 1);
                Intent intent = new Intent(getActivity(), HelpPushDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("HelpPushInfo", item);
                intent.putExtras(bundle);
                intent.putExtra("over", true);
                // REORDER_TO_FRONT brings an existing detail activity forward instead of stacking
                // a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
    }

    /**
     * Runs on a worker thread and blocks on the HTTP post. It ends in exactly one what=2 message
     * to mHandler: result 3 or 4 with status 200 on success, otherwise result 1 with no status.
     */
    private void doGetHelpPushingThread(int page, int size, boolean bLoad) {
        JSONObject param = new JSONObject();
        try {
            param.put("userId", userId);
            param.put("page", page);
            param.put("size", size);

            JSONObject result = PushTools.HttpPost(PushTools.getHelpPushedUrl(), param);
            if (result != null) {
                System.out.println("result=" + result.toString());

                int status = result.getInt("status");

                if (status == 200) {

                    // The same count is kept both locally for the message and in helpPushedNum for
                    // the host activity.
                    long count = result.getLong("count");

                    helpPushedNum = result.getLong("count");

                    JSONArray list = result.getJSONArray("list");
                    List<HelpPushInfo> helpPushingTempList = new ArrayList<HelpPushInfo>();

                    for (int i = 0; i < list.length(); i++) {
                        JSONObject helpPushedJson = (JSONObject) list.get(i);
                        HelpPushInfo helpPushInfo = new HelpPushInfo();
                        helpPushInfo.setPushDataId(helpPushedJson.getLong("id"));
                        helpPushInfo.setPushData(helpPushedJson.getString("pushContent"));
                        helpPushInfo.setPushPoint(helpPushedJson.getLong("pointChange"));
                        helpPushInfo.setPushNum(helpPushedJson.getLong("pushedCount"));
                        helpPushInfo.setTotalPushNum(helpPushedJson.getLong("pushTotal"));
                        // Total points are derived, not read: pushTotal 20 times pointChange 5
                        // gives 100.
                        helpPushInfo.setTotalPoint(helpPushInfo.getTotalPushNum()
                                * helpPushInfo.getPushPoint());
                        helpPushInfo.setPushDataImgId(helpPushedJson.getLong("pushDataImgId"));
                        helpPushInfo.setCreateTime(helpPushedJson.getString("createTime"));
                        helpPushInfo.setEndTime(helpPushedJson.getString("updateTime"));

                        // The image id is turned into a decimal string before building the URL,
                        // e.g. id 42 becomes "42".
                        helpPushInfo.setPushDataImg(PushTools.loadpushDataImgUrl(""
                                + helpPushInfo.getPushDataImgId()));

                        helpPushInfo.setStatus(helpPushedJson.getInt("status"));

                        helpPushingTempList.add(helpPushInfo);
                    }

                    Message msg = new Message();
                    msg.what = 2;
                    Bundle data = new Bundle();
                    data.putLong("count", count);

                    setTotalValue(count);

                    // Load-more appends the page to the existing entries and marks result 4; a
                    // refresh replaces all entries and marks result 3.
                    if (bLoad) {
                        helpPushedList.addAll(helpPushingTempList);
                        data.putInt("result", 4);
                    } else {
                        helpPushedList.clear();
                        helpPushedList.addAll(helpPushingTempList);
                        data.putInt("result", 3);
                    }

                    data.putInt("status", status);
                    msg.setData(data);
                    mHandler.sendMessage(msg);
                    // Returning here skips the failure message below.
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached on a null reply, a non-200 status or a JSON error. No status is put, so the
        // handler reads status as 0 and takes its error branch, stopping both indicators.
        Message msg = new Message();
        msg.what = 2;
        Bundle data = new Bundle();
        data.putInt("result", 1);
        data.putLong("count", 0);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    class MyIXListViewRefreshListener implements IXListViewRefreshListener {

        @Override
        public void onRefresh() {
            // A refresh always asks for page 1 and replaces the list.
            getHelpPushedThread = new GetHelpPushedThread(FragmentHelpPushed.this, 1, size, false);
            getHelpPushedThread.start();

        }
    }

    class MyIXListViewLoadMore implements IXListViewLoadMore {

        @Override
        public void onLoadMore() {
            // Asks for the page after the last one loaded; helpPushingPage itself only advances
            // when the reply succeeds.
            getHelpPushedThread = new GetHelpPushedThread(FragmentHelpPushed.this,
                    helpPushingPage + 1, size, true);
            getHelpPushedThread.start();

        }
    }

    private static class GetHelpPushedThread extends Thread {
        /**
         * Held weakly so a pending request does not keep the fragment alive; if it has been
         * collected, run ends without a request.
         */
        WeakReference<FragmentHelpPushed> mThreadActivityRef;
        int page;
        int size;
        boolean bLoad = false;

        public GetHelpPushedThread(FragmentHelpPushed activity, int page, int size, boolean bLoad) {
            mThreadActivityRef = new WeakReference<FragmentHelpPushed>(activity);

            this.page = page;
            this.size = size;
            this.bLoad = bLoad;
        }

        @Override
        public void run() {

            if (mThreadActivityRef == null) {
                System.out.println("--------mThreadActivityRef null----------");
                return;
            }

            if (mThreadActivityRef.get() != null) {
                mThreadActivityRef.get().doGetHelpPushingThread(page, size, bLoad);
            } else {
                System.out.println("--------mThreadActivityRef null   2----------");
                return;
            }
        }
    }

    public String getDate() {
        // Formats the current time as month, day and time, e.g. 5 March 14:07 gives "03月05日
        // 14:07".
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
        return sdf.format(new Date());
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, so list and adapter updates
     * run there rather than on the worker thread.
     */
    private final Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String msgstr = msg.getData().getString("msgdata");
                    if (msgstr != null) {
                        Toast.makeText(PushMainActivity.context, msgstr, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    Bundle data = msg.getData();
                    int status = data.getInt("status");
                    if (status == 200) {
                        // Defaults to -1 when absent, which matches no case below.
                        int result = data.getInt("result", -1);
                        helpPushedAdapter.refresh(helpPushedList);
                        helpPushedAdapter.notifyDataSetChanged();

                        setTotalValue(data.getLong("count"));

                        // getActivity is null once the fragment is detached; otherwise the host is
                        // cast to HelpPushIndexActivity to receive the count.
                        if (getActivity() != null) {
                            HelpPushIndexActivity helpPushIndexActivity = (HelpPushIndexActivity) getActivity();
                            helpPushIndexActivity.updateHelpPushedValue(helpPushedNum);
                        }
                        // commit writes the preference synchronously on this thread.
                        settings.edit().putLong("pushDayNum", data.getLong("count")).commit();

                        if (bFirst) {
                            bFirst = false;
                        }

                        switch (result) {
                            case 1:
                                System.out.println("--------网络信号不佳------------");
                                helpPushedListView.stopRefresh(getDate());
                                helpPushedListView.stopLoadMore();
                                helpPushedListView.NotRefreshAtBegin();
                                break;
                            case 2:
                                helpPushedListView.stopLoadMore();
                                break;
                            case 3:
                                // A successful refresh loaded page 1, so the counter restarts
                                // there.
                                helpPushingPage = 1;
                                helpPushedListView.stopRefresh(getDate());
                                helpPushedListView.stopLoadMore();
                                helpPushedListView.NotRefreshAtBegin();
                                break;
                            case 4:
                                helpPushedListView.stopLoadMore();
                                // Advanced only after the page has been appended, e.g. from 1 to 2
                                // after the first load-more.
                                helpPushingPage++;
                                break;
                        }

                    } else {
                        System.out.println("--------网络信号不佳------------");
                        helpPushedListView.stopRefresh(getDate());
                        helpPushedListView.stopLoadMore();
                        helpPushedListView.NotRefreshAtBegin();
                        // Shows the message for the received status, which is 0 when the worker's
                        // failure path sent the message.
                        PushTools.showErrorMsg(getActivity(), status);
                    }
                    break;
                default:
                    break;
            }
        };
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.e("test", "onSaveInstanceState");
    }

    private boolean restoreStateFromArguments() {
        Bundle b = getArguments();
        if (b != null) {
            // Only checks whether this bundle exists in the arguments; nothing is read from it.
            Bundle savedState = b.getBundle("internalSavedViewState8954201239547");
            if (savedState != null) {
                Log.e("test", "restoreStateFromArguments");
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("test", "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("test", "onDestroyView");
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
