package com.share.book.utils;

import com.share.book.activity.ShareApplication;
import com.share.book.dao.CmdMsg;
import com.share.book.dao.CmdMsgDao;

import java.util.List;

public class CmdMsgHelper {

    public static void saveCmdMsg(CmdMsg msg) {

        // Rows are matched by orderId: if one exists, it is updated from msg; otherwise msg is
        // inserted or replaced.
        List<CmdMsg> messageList = ShareApplication.cmdMsgDao.queryBuilder()
                .where(CmdMsgDao.Properties.orderId.eq(msg.getOrderId()))
                .list();

        if (messageList.size() > 0) {
            // greenDAO updates by key, so msg takes the stored row's key first.
            msg.setPid(messageList.get(0).getPid());
            ShareApplication.cmdMsgDao.update(msg);
        } else {
            ShareApplication.cmdMsgDao.insertOrReplace(msg);
        }
    }
}
