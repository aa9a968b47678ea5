// Replacement of the Hyphenate (Easemob) IM SDK 3.2: command body (a notice; its data travel as attributes).
package com.hyphenate.chat;

public class EMCmdMessageBody extends EMMessageBody {

    private final String action;

    public EMCmdMessageBody(String action) {
        this.action = action;
    }
}
