/*
 * A themed confirmation dialog with a title, an optional info line and cancel/commit buttons.
 * Building it inflates the layout, looks up the views and attaches one shared click listener to
 * both buttons. Callers then fill it in through chainable setters and attach optional callbacks.
 * Either button dismisses the dialog before it runs its callback.
 */
package com.share.book.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.share.book.R;

public class ConfirmDialog extends Dialog {
	private OnCommitListener commitListener;
	private OnCancelListener cancelListener;
	private TextView titleView;
	private TextView infoView;
	private Button cancelButton;
	private Button commitButton;
	private Activity activity;
	
	public ConfirmDialog(Context context) {
		this(context, R.style.MyDialogStyle);
		// The cast requires an Activity context and throws ClassCastException for any other
		// Context. The two-argument constructor leaves activity null.
		this.activity = (Activity) context;
	}
	
	public ConfirmDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_public);
		// findViews must run before bindClicks, because bindClicks uses the buttons that findViews
		// assigns.
		findViews();
		bindClicks();
	}

	private void bindClicks() {
		cancelButton.setOnClickListener(clickListener);
		commitButton.setOnClickListener(clickListener);
	}

	private void findViews() {
		titleView = (TextView) findViewById(R.id.txt_tip);
		cancelButton = (Button) findViewById(R.id.bt_cancel);
		commitButton = (Button) findViewById(R.id.bt_commit);
		infoView = (TextView) findViewById(R.id.txt_info);
	}
	
	public ConfirmDialog setMainText(String text) {
		// Text containing '#' must split into at least three parts, or strings[2] is out of range.
		// The middle part is shown in colour via HTML. For example, "Delete #3# books" becomes
		// "Delete ", "3" and " books", and the 3 is coloured.
		if (text != null && text.contains("#")) {
			String[] strings = text.split("#");
			titleView.setText(Html.fromHtml(strings[0] + " " + "<font color='#ca2837'>" + strings[1] + "</font>" + " " + strings[2]));
		} else {
			titleView.setText(text);
		}
		return this;
	}
	
	public void setCommitListener(OnCommitListener commitListener) {
		this.commitListener = commitListener;
	}
	
	public void setCancelListener(OnCancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}
	
	public ConfirmDialog setInfo(String info) {
		infoView.setVisibility(View.VISIBLE);
		infoView.setText(info);
		return this;
	}
	
	public ConfirmDialog setCancelText(String string) {
		cancelButton.setText(string);
		return this;
	}
	
	public ConfirmDialog setCommitText(String string) {
		commitButton.setText(string);
		return this;
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The button is identified by its view id, and ids that match neither button are
			// ignored.
			switch (v.getId()) {
			case R.id.bt_cancel:
				dismiss();
				if(cancelListener != null) {
					cancelListener.onCancel();
				}
				break;
			case R.id.bt_commit:
				dismiss();
				if (commitListener != null) {
					commitListener.onCommit();
				}
				break;
			default:
				break;
			}
		}
	};
	
	public interface OnCommitListener {
		public void onCommit();
	}
	
	public interface OnCancelListener {
		public void onCancel();
	}
}
