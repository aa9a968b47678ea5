/*
 * Lists command messages, each with a title, content, creation time and image. Only type "1"
 * messages act on tap, opening PersonActivity with the message's orderId as the uid. Other types
 * show a toast instead.
 */
package com.share.book.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.share.book.R;
import com.share.book.activity.PersonActivity;
import com.share.book.dao.CmdMsg;
import com.share.book.utils.ImageLoader;
import com.share.book.utils.ToastUtils;

public class NoticeMsgAdapter extends BaseQuickAdapter<CmdMsg, BaseViewHolder> {

    public NoticeMsgAdapter(){
        super(R.layout.item_notice_msg);
    }

    @Override
    protected void convert(BaseViewHolder helper, final CmdMsg msg) {
        helper.setText(R.id.msg_name, msg.getTitle());
        helper.setText(R.id.msg_content, msg.getContent());
        helper.setText(R.id.msg_create_time, msg.getCreateTime());
        helper.getView(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The type is compared as a string, and any value other than "1" falls through to
                // the toast.
                if (msg.getType().equals("1")) {
                    intent.setClass(mContext, PersonActivity.class);
                    intent.putExtra("uid", msg.getOrderId());
                    mContext.startActivity(intent);
                } else ToastUtils.showToast("请更新到最新版本");
            }
        });
        // The message's image field is loaded into the avatar view.
        ImageView imageView = helper.getView(R.id.msg_avata);
        ImageLoader.loadImage(mContext, msg.getImage(), imageView);
    }
}
