/*
 * Lists the stored notice messages from the CmdMsg table, newest first by id, and shows an empty
 * layout when there are none. The view and adapter are built once. loadNotices rereads the table
 * when the view is first built and whenever MessageFragment calls it.
 */
package com.share.book.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.share.book.R;
import com.share.book.activity.ShareApplication;
import com.share.book.activity.base.BaseFragment;
import com.share.book.adapter.NoticeMsgAdapter;
import com.share.book.dao.CmdMsg;
import com.share.book.dao.CmdMsgDao;

import java.util.List;

public class NoticeFragment extends BaseFragment {
    private Activity activity;
    private RecyclerView recyclerView;
    private NoticeMsgAdapter noticeAdapter;
    private View rootView;

    private void initViews() {
        setupRecyclerView();
        // setupRecyclerView must run first, because loadNotices hands the rows to noticeAdapter.
        loadNotices();
    }

    private void setupRecyclerView() {
        recyclerView = rootView.findViewById(R.id.common_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        noticeAdapter = new NoticeMsgAdapter();
        noticeAdapter.openLoadAnimation(1);
        recyclerView.setAdapter(noticeAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_message_notices, container, false);
            initViews();
        } else {
            // A reused rootView is detached from its old parent so the new container can add it.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void loadNotices(){
        // Returns when no view exists yet, because MessageFragment.refreshAll can call this before
        // onCreateView has run.
        if(rootView == null){
            return;
        }
        // Reads every row, ordered by Id descending, so the highest id comes first.
        List<CmdMsg> msgs = ShareApplication.cmdMsgDao.queryBuilder().orderDesc(CmdMsgDao.Properties.Id).list();
        // A null or empty result shows layout_empty, and any rows hide it. In both cases the
        // adapter is given the result, which replaces its rows.
        if(msgs == null || msgs.size() == 0){
            rootView.findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.layout_empty).setVisibility(View.GONE);
        }
        noticeAdapter.setNewData(msgs);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
