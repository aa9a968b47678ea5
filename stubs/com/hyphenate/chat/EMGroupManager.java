// Replacement of the Hyphenate (Easemob) IM SDK 3.2: group manager. The app has no groups, so there is nothing to load.
package com.hyphenate.chat;

public class EMGroupManager {

    EMGroupManager() {
    }

    public void loadAllGroups() {
    }
}
