// Replacement of the Hyphenate (Easemob) IM SDK 3.2: the SDK's file locations (image folder in the app's external files).
package com.hyphenate.util;

import com.hyphenate.chat.EMClient;

import java.io.File;

public class PathUtil {

    private static final PathUtil instance = new PathUtil();

    public static PathUtil getInstance() {
        return instance;
    }

    public File getImagePath() {
        File dir = new File(EMClient.getInstance().getContext().getExternalFilesDir(null), "image");
        dir.mkdirs();
        return dir;
    }
}
