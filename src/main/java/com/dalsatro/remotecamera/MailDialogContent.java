/*
 * Builds an AlertDialog with a send and a cancel button. Send starts an ACTION_SENDTO intent from
 * the given activity, with a mailto Uri made from the app's address string and a subject extra.
 * When no app can handle the intent, the dialog is only dismissed. Cancel has a null listener, so
 * it just closes the dialog.
 */
package com.dalsatro.remotecamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** Asks whether to mail the developer and opens the mail app with the address and subject. */
public class MailDialogContent extends AlertDialog {

	public MailDialogContent(final Activity activity) {
		super(activity);
		setTitle(R.string.info_mail_title);
		setMessage(activity.getString(R.string.mail_dialog_message));
		setButton(BUTTON_POSITIVE, activity.getString(R.string.mail_dialog_send),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_SENDTO,
								Uri.parse("mailto:" + activity.getString(R.string.mail_address)));
						intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.mail_subject));
						try {
							activity.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							dialog.dismiss();
						}
					}
				});
		setButton(BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (OnClickListener) null);
	}
}
