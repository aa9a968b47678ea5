// Replacement of the Hyphenate (Easemob) IM SDK 3.2: connection state listener.
package com.hyphenate;

public interface EMConnectionListener {

    void onConnected();

    void onDisconnected(int error);
}
