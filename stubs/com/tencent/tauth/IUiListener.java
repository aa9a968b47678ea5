// Stand-in for the Tencent QQ SDK (QQ sign-in and share): the answer of a call.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
