// Replacement of the Hyphenate (Easemob) IM SDK 3.2: init options. This replacement always keeps read receipts,
// so the option changes nothing.
package com.hyphenate.chat;

public class EMOptions {

    public void setRequireAck(boolean requireAck) {
    }
}
