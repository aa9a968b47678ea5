// Replacement of the Hyphenate (Easemob) IM SDK 3.2: the result callback of login, sending and downloads.
package com.hyphenate;

public interface EMCallBack {

    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
