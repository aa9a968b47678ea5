package com.share.book.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.share.book.R;
import com.share.book.activity.PersonActivity;
import com.share.book.dao.CmdMsg;
import com.share.book.utils.ImageLoader;
import com.share.book.utils.ToastUtils;

/**
 * Notice list. Only type "1" notices open something: the sender's profile, with the order id field
 * as uid.
 */
public class NoticeMsgAdapter extends com.c.a.a_2<CmdMsg, com.c.a.b_2> {

    public NoticeMsgAdapter(){
        super(R.layout.item_notice_msg);
    }

    @Override
    protected void a(com.c.a.b_2 helper, final CmdMsg msg) {
        helper.a(R.id.msg_name, msg.getTitle());
        helper.a(R.id.msg_content, msg.getContent());
        helper.a(R.id.msg_create_time, msg.getCreateTime());
        helper.c(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Other types only ask the user to update. getType must not be null here.
                if (msg.getType().equals("1")) {
                    intent.setClass(b, PersonActivity.class);
                    intent.putExtra("uid", msg.getOrderId());
                    b.startActivity(intent);
                } else ToastUtils.showToast("请更新到最新版本");
            }
        });
        ImageView imageView = helper.c(R.id.msg_avata);
        ImageLoader.loadImage(b, msg.getImage(), imageView);
    }
}
