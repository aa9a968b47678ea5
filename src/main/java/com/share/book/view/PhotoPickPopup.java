/*
 * A full-screen popup over a dimmed background, offering a pick-photo button that can be hidden
 * and a cancel button. Constructing it also changes the host activity's window to hide and
 * translucent the navigation bar. Picking is handled by the caller's listener. Cancel, or a tap
 * released above the content panel, dismisses the popup.
 */
package com.share.book.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.share.book.R;

public class PhotoPickPopup extends PopupWindow {
	private View view;
	private TextView pickPhotoButton;
	private TextView cancelButton;
	
	public PhotoPickPopup(Activity context, View.OnClickListener pickListener, boolean showPickPhoto) {
		super(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// These flags are set on the activity's own window, not the popup's, and nothing here
			// clears them when the popup closes.
			context.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		view = ((LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alert_dialog, null);
		pickPhotoButton = (TextView) view.findViewById(R.id.btn_pick_photo);
		// GONE also removes the button's space from the layout, not just its drawing.
		if (showPickPhoto) {
			pickPhotoButton.setVisibility(View.VISIBLE);
		} else {
			pickPhotoButton.setVisibility(View.GONE);
		}
		cancelButton = (TextView) view.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();

			}
		});
		// The popup does not dismiss itself on pick; the caller's listener must do that if needed.
		pickPhotoButton.setOnClickListener(pickListener);
		this.setContentView(view);
		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.MATCH_PARENT);
		this.setFocusable(true);
		// A semi-transparent black background dims the screen behind the content.
		this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
		// a tap released above the popup's content closes it
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The touch y is in the root view's coordinates, so it is compared directly with
				// the panel's top. Releases on or below the panel leave the popup open. Returning
				// true keeps the root receiving the gesture through ACTION_UP.
				int contentTop = view.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < contentTop) {
						dismiss();
					}
				}
				return true;
			}
		});
	}
}
