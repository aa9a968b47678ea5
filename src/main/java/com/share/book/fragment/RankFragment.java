/*
 * Fragment that reads a rank type from its arguments, finds its type label and requests rank data
 * over HTTP once, when its view is first created. The response body is parsed into a fastjson
 * JSONObject in parseNetworkResponse before onResponse receives it. An errorCode of "0" passes the
 * object to parseRankList, which takes the list array from data. Any other code shows errorMsg as
 * a toast on the activity captured in onAttach.
 */
package com.share.book.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseFragment;
import com.share.book.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

public class RankFragment extends BaseFragment {
    private View rootView;
    /**
     * Captured in onAttach, which runs before onCreateView, so it is set by the time the request's
     * response needs a toast context.
     */
    private Activity hostActivity;

    private TextView typeView;


    /**
     * Read from the rank_type argument, defaulting to 0 when the key is absent.
     */
    private int rankType = 0;

    /**
     * Reads data before checking errorCode, so a response without data makes the list lookup below
     * fail. Callers pass only objects whose errorCode is already "0".
     */
    private void parseRankList(JSONObject jsonObject) {

        JSONObject data = jsonObject.getJSONObject("data");
        // errorCode is compared as a string; fastjson's getString turns a numeric 0 into "0", so
        // both forms match.
        if(jsonObject.getString("errorCode").equals("0")) {
            JSONArray rankList = data.getJSONArray("list");

            for (int i = 0; i < rankList.size(); i++) {
            }
        }
    }

    private void initData(){
        // The arguments bundle must be present, because getInt is called on it without a check.
        Bundle bundle = getArguments();
        rankType = bundle.getInt("rank_type", 0);
        initViews();

        loadRank();
    }

    private void initViews(){
        typeView = (TextView) rootView.findViewById(R.id.fragment_type);


    }

    private void loadRank() {

        // The "first" tag lets this request be cancelled as a group through OkHttpUtils'
        // cancelTag.
        OkHttpUtils.get()
                .url("")
                .tag("first")
                .build()
                .execute(new Callback() {
                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws IOException, InterruptedIOException,
                            ProtocolException, StreamResetException {
                        // Reads the whole body as text and parses it here, so onResponse receives
                        // a JSONObject; a body that is not JSON throws before onResponse runs.
                        return JSON.parseObject(response.body().string());
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        // The cast matches the object returned by parseNetworkResponse.
                        JSONObject jsonObject = (JSONObject) response;
                        if(jsonObject.getString("errorCode").equals("0")) {
                            parseRankList(jsonObject);
                        }else {
                            // hostActivity serves as the toast context because the fragment's own
                            // context may be unavailable when the response arrives.
                            ToastUtils.makeToast(hostActivity, jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates the layout and starts the request. Later calls reuse the
        // cached view and detach it from its old parent, since a view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_rank, container, false);

            initData();
        } else {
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
        // Keeps the host activity for the response callback's toast.
        hostActivity = activity;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
