// Replacement of the Hyphenate (Easemob) IM SDK 3.2: image body. Sender and addressee share one device here, so
// the local file is also the thumbnail.
package com.hyphenate.chat;

import java.io.File;

public class EMImageMessageBody extends EMFileMessageBody {

    EMDownloadStatus thumbnailStatus = EMDownloadStatus.SUCCESSED;

    public EMImageMessageBody(File imageFile) {
        super(imageFile.getPath());
    }

    public String thumbnailLocalPath() {
        return getLocalUrl();
    }

    public EMDownloadStatus thumbnailDownloadStatus() {
        return thumbnailStatus;
    }
}
