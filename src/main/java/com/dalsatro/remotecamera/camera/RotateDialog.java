/*
 * Inflates the dialog layout once into the activity's content view and hides it; showing and
 * dismissing only toggle that one view's visibility, so the same instance serves every alert. Each
 * show rewrites the title, message, three buttons, their actions and the check box, while the
 * cancelable flag stays as last set. A button click hides the dialog before it runs that button's
 * action, so the action can show a new alert on the same instance without that alert being hidden
 * right after.
 */
package com.dalsatro.remotecamera.camera;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.ui.Orientable;
import com.dalsatro.remotecamera.camera.ui.RotateLayout;

/**
 * The camera screen's alert dialog, drawn over the screen so that it turns with the device: a
 * title, a message, up to three buttons with their actions and an optional check box.
 */
public class RotateDialog implements Orientable, View.OnClickListener {
	private final View root;
	private final RotateLayout rotateLayout;
	private final TextView title;
	private final TextView message;
	private final CheckBox checkBox;
	/**
	 * Slot i of buttons pairs with slot i of actions; a null action makes that button only close
	 * the dialog.
	 */
	private final Button[] buttons = new Button[3];
	private final Runnable[] actions = new Runnable[3];
	private boolean cancelable = true;

	public RotateDialog(Activity activity, int layoutRes) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Inflating against the content view with attachToRoot false gives root that parent's
		// layout params without adding it; the constructor adds it, hidden, at its end.
		root = LayoutInflater.from(activity).inflate(layoutRes, content, false);
		rotateLayout = (RotateLayout) root.findViewById(R.id.dialog_rotate_layout);
		title = (TextView) root.findViewById(R.id.dialog_title);
		message = (TextView) root.findViewById(R.id.dialog_message);
		checkBox = (CheckBox) root.findViewById(R.id.dialog_check);
		buttons[0] = (Button) root.findViewById(R.id.dialog_button1);
		buttons[1] = (Button) root.findViewById(R.id.dialog_button2);
		buttons[2] = (Button) root.findViewById(R.id.dialog_button3);
		for (Button button : buttons) {
			button.setOnClickListener(this);
		}
		// A tap beside the dialog closes it when it is cancelable.
		root.setOnClickListener(v -> {
			if (cancelable) {
				dismiss();
			}
		});
		// Starts hidden, and isShowing reads only this visibility.
		root.setVisibility(View.GONE);
		content.addView(root);
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void showDialog(String title, String msg, String button1, Runnable action1,
			String button2, Runnable action2) {
		showAlertDialog(title, msg, button1, action1, button2, action2, null, null, null);
	}

	/** Shows the dialog; a null button text leaves that button out, a null label the check box. */
	public void showAlertDialog(String title, String msg, String button1, Runnable action1,
			String button2, Runnable action2, String button3, Runnable action3, String checkboxLabel) {
		this.title.setText(title);
		this.title.setVisibility(title == null ? View.GONE : View.VISIBLE);
		message.setText(msg);
		String[] texts = {button1, button2, button3};
		Runnable[] runs = {action1, action2, action3};
		for (int i = 0; i < 3; i++) {
			// A null text hides the button, so the action stored for it can never run.
			buttons[i].setText(texts[i]);
			buttons[i].setVisibility(texts[i] == null ? View.GONE : View.VISIBLE);
			actions[i] = runs[i];
		}
		// Cleared on every show so that isChecked reports only this alert's choice.
		checkBox.setChecked(false);
		checkBox.setText(checkboxLabel);
		checkBox.setVisibility(checkboxLabel == null ? View.GONE : View.VISIBLE);
		root.setVisibility(View.VISIBLE);
		// Raises the dialog above views added to the content view after it, such as an
		// OnScreenNotice.
		root.bringToFront();
	}

	@Override
	public void onClick(View view) {
		for (int i = 0; i < 3; i++) {
			if (view == buttons[i]) {
				dismiss();
				if (actions[i] != null) {
					actions[i].run();
				}
			}
		}
	}

	public boolean isChecked() {
		return checkBox.isChecked();
	}

	public boolean isShowing() {
		return root.getVisibility() == View.VISIBLE;
	}

	public void dismiss() {
		root.setVisibility(View.GONE);
	}

	@Override
	public void setOrientation(int orientation) {
		// Only the inner rotate layout turns; the root, which also takes the taps that cancel,
		// keeps its layout.
		rotateLayout.setOrientation(orientation);
	}
}
