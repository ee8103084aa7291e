/*
 * Checks two in-window UI pieces on a bare activity. The rotating dialog's buttons run the actions
 * passed to it, and its check box state is read back after it closes. The on-screen notice adds
 * one text view to the content frame and removes it on cancel. The dialog is reused for a second
 * call to show that the check box is cleared and hidden when no check text is given.
 */
package com.dalsatro.remotecamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsatro.remotecamera.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RotateDialogTest {
	/**
	 * A plain activity, set up through resume, hosts both views; the dialog layout is then found
	 * in it by id.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void theChosenButtonRunsItsActionAndTheCheckBoxIsReported() {
		List<String> ran = new ArrayList<>();
		RotateDialog dialog = new RotateDialog(activity, R.layout.rotate_dialog);
		// A null label and null action for the third button must leave it hidden; the last
		// argument labels the check box.
		dialog.showAlertDialog("Airplane mode", "Turn it on?", "OK", () -> ran.add("ok"),
				"Later", () -> ran.add("later"), null, null, "Never show again");
		assertTrue(dialog.isShowing());
		View root = activity.findViewById(R.id.dialog_rotate_layout);
		assertEquals(View.GONE, root.findViewById(R.id.dialog_button3).getVisibility());

		// The box is ticked before button 2, so isChecked still reads true after the dialog has
		// closed.
		root.findViewById(R.id.dialog_check).performClick();
		root.findViewById(R.id.dialog_button2).performClick();
		assertEquals(List.of("later"), ran);
		assertTrue(dialog.isChecked());
		assertFalse(dialog.isShowing());

		// showDialog takes no check text, so it must reset the earlier tick and hide the box.
		dialog.showDialog("Delete", "Delete the clip?", "Delete", () -> ran.add("delete"), null, null);
		assertFalse(dialog.isChecked());
		assertEquals(View.GONE, root.findViewById(R.id.dialog_check).getVisibility());
		root.findViewById(R.id.dialog_button1).performClick();
		assertEquals(List.of("later", "delete"), ran);
	}

	@Test
	public void theNoticeStaysUntilCancelled() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		int before = content.getChildCount();
		OnScreenNotice notice = OnScreenNotice.makeText(activity, "No storage");
		notice.show();
		// Showing twice with new text reuses one view: a single child is added, and it holds the
		// latest text.
		notice.setText("Preparing SD card");
		notice.show();
		assertEquals(before + 1, content.getChildCount());
		assertEquals("Preparing SD card", ((TextView) content.getChildAt(before)).getText().toString());
		notice.cancel();
		assertEquals(before, content.getChildCount());
	}
}
