// Replacement of the Hyphenate (Easemob) IM SDK 3.2: client listener, only the 2.x data migration event.
package com.hyphenate;

public interface EMClientListener {

    void onMigrate2x(boolean success);
}
