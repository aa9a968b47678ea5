/*
 * Callback pair that reports whether an action succeeded or failed, carrying no result data.
 */
package com.share.book.utils;

public interface ActionCallback {
    void onSuccess();
    void onFailure();
}
