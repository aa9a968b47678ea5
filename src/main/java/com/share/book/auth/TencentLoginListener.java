/*
 * Receives the Tencent tauth login callbacks: a completed login's response is cast to JSONObject
 * and passed to handleResponse, which subclasses override to read the login data.
 */
package com.share.book.auth;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * 腾讯QQ登录事件监听器
 */
public class TencentLoginListener implements IUiListener {

	@Override
	public void onCancel() {
		// TODO 用户取消
	}

	@Override
	public void onComplete(Object response) {
		JSONObject jObj = (JSONObject) response;
		handleResponse(jObj);
	}

	protected void handleResponse(JSONObject jObj) {
		// TODO 分析返回的登录信息
	}

	@Override
	public void onError(UiError error) {
		// TODO 错误处理
	}

}
