/*
 * Dialog with a download button that opens a store page for a fixed package id through a market
 * URI and then dismisses itself; the nested DialogFragment builds it for the hosting activity.
 */
package com.dalsatro.remotecamera.camera;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dalsatro.remotecamera.R;

public class DownloadAppDialog extends Dialog implements View.OnClickListener {
    public DownloadAppDialog(Context context) {
        super(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
    }

    private void openMarketPage() {
        Context context = this.getContext();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.example.timelapseapp"));
        // NEW_TASK lets the start work from a context that is not an Activity and opens the store
        // in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    @Override
    public void onClick(View v) {
        openMarketPage();
        this.dismiss();
    }
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.download_app_dialog);
        View button = this.findViewById(R.id.downloadButton);
        // The layout must contain downloadButton; without it findViewById returns null and this
        // call throws.
        button.setOnClickListener(this);


    }
    /**
     * Lets the fragment manager recreate the dialog when the activity is recreated.
     */
    public static class DownloadAppDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new DownloadAppDialog(getActivity());
        }
    }
}
