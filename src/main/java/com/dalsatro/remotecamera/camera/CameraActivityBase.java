/*
 * Hosts the camera screen and wraps the parts around it. A mode-specific CameraActivityHelper is
 * chosen from the launch intent or stored preferences, and lifecycle, key, touch, battery and
 * state-saving events are forwarded to it. An in-app billing helper and a value in a private
 * preferences file together decide the pay state. That state either hides the ad banner or shows
 * it and runs a stored-timestamp check. Back presses count launches and can lead to a review
 * prompt. Nested dialogs handle finishing, review, recommendation, purchase and update notices,
 * and they call back into the activity's private methods. Several values are stored under indexed
 * keys in prefKeys, which onCreate must fill before any preference access.
 */
package com.dalsatro.remotecamera.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import a.a.a.k;
import a.a.a.o;

import com.dalsatro.remotecamera.CameraApp;
import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.TutorialActivity;
import com.dalsatro.remotecamera.billing.Base64Codec;
import com.dalsatro.remotecamera.billing.InAppBillingHelper;
import com.dalsatro.remotecamera.billing.Inventory;
import com.dalsatro.remotecamera.billing.Purchase;
import com.dalsatro.remotecamera.b.AppLog;
import com.dalsatro.remotecamera.b.ToastHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.plus.PlusOneButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Activity that shows the camera preview.
 */
@SuppressWarnings("deprecation")
public class CameraActivityBase extends Activity implements
        InAppBillingHelper.InventoryListener, InAppBillingHelper.PurchaseListener {

    /**
     * Receives a battery reading as the raw level and the scale it is measured against.
     */
    public static interface BatteryLevelListener {
        public void onBatteryChanged(int percent, int scale);
    }

    /**
     * NONE means no stored token. DONE means the stored token matches the digest of its stored
     * payload. YET means billing says the item is not owned, or the token did not match.
     * NOT_SUPPORT means billing setup failed or no digest could be computed; once set,
     * refreshPayState keeps it.
     */
    public enum PayState {
        PAYSTATE_NONE, PAYSTATE_DONE, PAYSTATE_YET, PAYSTATE_NOT_SUPPORT
    }

    /**
     * Registered in onResume and unregistered in onPause, so readings arrive only while the
     * activity is in the foreground.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.info(TAG, "BatteryBroadcastReceiver :" + intent.getAction());
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                // A missing level extra reads as 0 and a missing scale as 100, so an empty intent
                // reports 0 out of 100.
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // cameraHelper is null when onCreate diverted to the tutorial, so the reading is
                // dropped.
                if (cameraHelper != null) {
                    cameraHelper.onBatteryChanged(level, scale);
                }
            }
        }
    }

    /**
     * Asks before closing the activity; used by onBackPressed when no camera helper exists.
     */
    public static class ConfirmFinishDialog extends DialogFragment implements
            DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Only the positive button finishes the activity; the negative button just closes the
            // dialog.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    getActivity().finish();
                    break;
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.confirm_finish_app);
            builder.setPositiveButton(R.string.dialog_ok, this);
            builder.setNegativeButton(R.string.cancel_button, this);
            Dialog d = builder.create();
            return d;
        }
    }

    /**
     * Review prompt that cannot be cancelled by back or by touching outside, so one of its three
     * buttons must be used, and each one ends the activity.
     */
    private static class ReviewDialog extends Dialog
            implements View.OnClickListener {

        CameraActivityBase activity;

        public ReviewDialog(Activity ownerActivity) {
            super(ownerActivity);
            activity = (CameraActivityBase) ownerActivity;
        }

        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.reviewButton) {
                // openReview stores the encrypted current time under key 5 and then opens the
                // store page.
                activity.openReview();
            } else if (id == R.id.laterButton) {
            } else if (id == R.id.neverShowButton) {
                // An install time of 0 makes saveInstallInfo store "0" under key 5; verifyTrial
                // returns early for values that short, leaving reviewEligible false.
                activity.saveInstallInfo(0);
            }
            // Every button path, including "later", ends in dismiss then finish, so the prompt
            // always closes the camera screen.
            dismiss();
            activity.finish();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle(R.string.ask_review_title);
            setContentView(R.layout.ask_review_dialog);
            setCancelable(false);
            findViewById(R.id.reviewButton).setOnClickListener(this);
            findViewById(R.id.laterButton).setOnClickListener(this);
            findViewById(R.id.neverShowButton).setOnClickListener(this);
        }

        @Override
        protected void onStart() {
            super.onStart();
            if (activity == null) {
                // Something is wrong.
                dismiss();
            }
        }

    }

    /**
     * Wraps ReviewDialog in a fragment so the fragment manager can restore and dismiss it.
     */
    public static class ReviewDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new ReviewDialog(getActivity());
        }

    }

    /**
     * Offers sharing via tweet, Facebook or a store review; being cancelable, it can simply be
     * closed.
     */
    private static class RecommendDialog extends Dialog
            implements View.OnClickListener, PlusOneButton.b {

        CameraActivityBase activity;

        public RecommendDialog(Activity ownerActivity) {
            // The layout is set in the constructor, so onCreate can already look up the buttons by
            // id.
            super(ownerActivity, android.R.style.Theme_Holo_Light_Dialog);
            activity = (CameraActivityBase) ownerActivity;
            setContentView(R.layout.recommend_dialog);
            setTitle(R.string.recommend_dialog_title);
            setCancelable(true);
        }

        private void shareOnFacebook() {
            Activity activity = getOwnerActivity();
            Context appContext = activity.getApplicationContext();
            // Both values start empty so the format call below still runs if encoding fails.
            String code = "";
            String label = "";
            try {
                // The store address and app name are URL-encoded so they can be placed as query
                // values in the Facebook URL format string.
                code = URLEncoder.encode(
                        appContext.getString(R.string.play_app_url),
                        "UTF-8");
                label = URLEncoder.encode(appContext.getString(R.string.app_name),
                        "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 must be supported on every Java platform, so this branch is not expected
                // to run; if it did, only the address would be blanked.
                code = "";
            }
            String fbAppUrl = String.format(
                    appContext.getString(R.string.facebook_app_url_format),
                    code, label);
            Uri uri = Uri.parse(fbAppUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The start is made from the application context, which is not an activity, so a new
            // task is required.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }

        private void shareOnTwitter(Context appContext) {
            String tweetText = "";
            try {
                // The message, then the store address, each end in a newline before the whole text
                // is URL-encoded into one parameter.
                String s = appContext.getString(R.string.tweet_message) + "\n"
                        + appContext.getString(R.string.play_app_url) + "\n";
                tweetText = URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            // On an encoding failure tweetText stays empty and the compose URL carries no text.
            String s = String.format(appContext
                    .getString(R.string.tweet_app_url_format), tweetText);
            Uri uri = Uri.parse(s);
            Intent t = new Intent(Intent.ACTION_VIEW, uri);
            t.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(t);
        }

        @Override
        public void a(Intent intent) {
            // Starts the given intent for a result with request code 0; the result arrives in
            // onActivityResult, which passes it on to the billing helper.
            getOwnerActivity().startActivityForResult(intent, 0);
        }

        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.tweetButton) {
                shareOnTwitter(activity.getApplicationContext());
            } else if (id == R.id.facebookButton) {
                shareOnFacebook();
            } else if (id == R.id.reviewButton) {
                activity.openReview();
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            findViewById(R.id.tweetButton).setOnClickListener(this);
            findViewById(R.id.facebookButton).setOnClickListener(this);
            findViewById(R.id.reviewButton).setOnClickListener(this);
        }

        @Override
        protected void onStart() {
            super.onStart();
            // The constructor normally sets activity; this recovers it from the owner activity if
            // it is missing, and dismisses when the owner is not a CameraActivityBase.
            if (activity == null) {
                final Activity a = getOwnerActivity();
                if (a == null || !(a instanceof CameraActivityBase)) {
                    // Something is wrong.
                    dismiss();
                } else {
                    activity = (CameraActivityBase) a;
                }
            }
            PlusOneButton b = (PlusOneButton) findViewById(R.id.plus_one_button);
            b.a("https://play.google.com/store/apps/details?"
                    + "id=com.dalsatro.remotecamera", this);
        }

    }

    /**
     * Fragment wrapper so the recommendation dialog survives configuration changes through the
     * fragment manager.
     */
    public static class RecommendDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new RecommendDialog(getActivity());
        }
    }

    /**
     * Confirms a purchase before the billing flow starts; cancelling leaves the pay state
     * untouched.
     */
    private static class PurchaseDialog extends Dialog implements View.OnClickListener {

       CameraActivityBase activity;

       public PurchaseDialog(Activity ownerActivity) {
           super(ownerActivity);
           // The activity is kept only when the cast is valid; onStart retries through
           // getOwnerActivity when it is null.
           if (ownerActivity instanceof CameraActivityBase) {
               activity = (CameraActivityBase) ownerActivity;
           }
           setContentView(R.layout.purchase_dialog);
           setTitle(R.string.purchase_dialog_title);
           setCancelable(true);
       }

       @Override
       public void onClick(View v) {
           final int id = v.getId();
           if (id == R.id.cancelButton) {
               cancel();
           } else if (id == R.id.purchaseButton) {
               // Dismissing first takes the dialog off screen before the billing flow opens its
               // own purchase screen.
               dismiss();
               if (activity != null) {
                   // launchPurchase uses the billing helper directly, so the activity's onCreate
                   // must already have run initBilling.
                   activity.launchPurchase();
               }
           }
       }

       @Override
       protected void onCreate(Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);
           findViewById(R.id.cancelButton).setOnClickListener(this);
           findViewById(R.id.purchaseButton).setOnClickListener(this);
       }

       @Override
       protected void onStart() {
           super.onStart();
           if (activity == null) {
               final Activity a = getOwnerActivity();
               if (a == null || !(a instanceof CameraActivityBase)) {
                   // Something is wrong.
                   dismiss();
               } else {
                   activity = (CameraActivityBase) a;
               }
           }
       }

   }

    /**
     * Created once by showPurchaseDialog and then reused for later displays.
     */
    public static class PurchaseDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new PurchaseDialog(getActivity());
        }
    }

    /**
     * Shown by onResume while the stored update marker is below 19; pressing OK raises it so the
     * notice stops appearing.
     */
    public static class UpdateDialog extends DialogFragment
            implements DialogInterface.OnClickListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.update_dialog_titile);
            builder.setMessage(R.string.msg_latest_update);
            builder.setPositiveButton(R.string.dialog_ok, this);
            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The cast assumes the hosting activity is a CameraActivityBase, since markUpdateSeen
            // is its private method.
            final CameraActivityBase caller = (CameraActivityBase) getActivity();
            caller.markUpdateSeen();
            dialog.dismiss();
        }

    }

    /**
     * An encapsulation of an ad banner.
     */
    public static class AdBannerController extends AdListener implements k {
        /**
         * Sum of the lengths of the strings passed to updateChecksum; nothing in this class reads
         * it.
         */
        public int checksum;

        /**
         * 0 before show, 1 for the AdView, 2 for nendView, 3 when both are hidden; see setAdState.
         */
        private int adState;
        private AdView adView;
        private ViewGroup adFrame;

        private String encodedNendKey = "SB0bGRpKRh4ZR0lISkpJR0kdRxtGTB5NTE0dT0wZTEhNGk4cSBtGGQ==";
        private o nendView;

        /**
         * True only while nendView is the active view; reloadIfNeeded acts only when this is set
         * and adState is 2.
         */
        private boolean nendActive;

        public AdBannerController(Activity activity, int offset1, int offset2,
                int offset3) {
            // The ad unit id is the concatenation of three code tables, each decoded with its own
            // offset, in fixed order.
            String adUnitId = TimeFormatter.decodeCodes(bannerCodes1, offset1)
                + TimeFormatter.decodeCodes(bannerCodes2, offset2)
                + TimeFormatter.decodeCodes(bannerCodes3, offset3);
            adView = new AdView(activity);
            adView.setAdUnitId(adUnitId);
            int orientation = activity.getResources().getConfiguration().orientation;
            // Tablets and landscape screens get the fixed-size banner; portrait phones get the
            // smart banner that fills the width.
            if (TimeFormatter.isTablet() || orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adView.setAdSize(AdSize.BANNER);
            } else {
                adView.setAdSize(AdSize.SMART_BANNER);
            }
            // The activity's layout must contain adFrameLayout before this constructor runs; both
            // ad views are added to that frame.
            adFrame = (ViewGroup) activity.findViewById(R.id.adFrameLayout);
            adFrame.addView(adView);

            adView.setAdListener(this);
            // NEND initialization
            try {
                Context applicationContext = activity.getApplicationContext();
                // Created from the application context so the view does not hold the activity.
                nendView = new o(applicationContext,
                        262687, TimeFormatter.decodeString(encodedNendKey, 8));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                adFrame.addView(nendView, layoutParams);
            } catch (StackOverflowError e) {
                nendView = null;
            }
            if (nendView != null) {
                nendView.setListener(this);
            }
            // Both views remain visible until show or hide sets a state.
            nendActive = false;
        }

        /**
         * Sets the state.
         * <ul>
         * <li>0: not loaded</li>
         * <li>1: AdMob mode</li>
         * <li>2: NEND mode</li>
         * <li>3: The both failed mode</li>
         * </ul>
         * @param state
         */
        private void setAdState(int state) {
            adState = state;
            // Cleared on every state change; only state 2 sets it again, and only when nendView
            // exists.
            nendActive = false;
            if (state == 1) {
                if (nendView != null) {
                    nendView.e();
                    nendView.setVisibility(View.GONE);
                }
                adView.setVisibility(View.VISIBLE);
                // In state 1 an ad request is made right away; a failure arrives in
                // onAdFailedToLoad, which may switch to state 2.
                loadAd();
            } else if (state == 2) {
                // The AdView is paused before being hidden so it stops refreshing while nendView
                // is in use.
                adView.pause();
                adView.setVisibility(View.GONE);
                if (nendView != null) {
                    nendActive = true;
                    nendView.setVisibility(View.VISIBLE);
                    reloadIfNeeded();
                }
            } else {
                adView.pause();
                adView.setVisibility(View.GONE);
                if (nendView != null) {
                    nendView.e();
                    nendView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Called from setAdState and when the window regains focus; it does nothing unless
         * nendView is the active view.
         */
        private void reloadIfNeeded() {
            if (adState == 2 && nendActive) {
                nendView.b();
                nendView.d();
            }
        }

        /**
         * Loads an admob ad.
         */
        private void loadAd() {
            // The two extras are colour values sent with the AdMob request as network extras.
            Bundle bundle = new Bundle();
            bundle.putString("color_bg", "AAAAFF");
            bundle.putString("color_text", "808080");
            AdMobExtras extras = new AdMobExtras(bundle);
            AdRequest request = new AdRequest.Builder()
                .addNetworkExtras(extras)
                .build();
            adView.loadAd(request);
        }

        public void show() {
            // The frame is made visible first; setAdState then shows one view and hides the other.
            adFrame.setVisibility(View.VISIBLE);
            final Locale defaultLocale = Locale.getDefault();
            if (defaultLocale.equals(Locale.JAPANESE)
                    || defaultLocale.equals(Locale.JAPAN)) {
                if ((float) Math.random() < 1.0F) {
                    adState = 1;
                } else {
                    adState = 2;
                }
            } else {
                adState = 1;
            }
            setAdState(adState);
        }

        /*
         * Called when the NEND view failed to receive an ad.
         */
        @Override
        public void a(o arg0) {
            AppLog.info(TAG, "NendView.onFailedToReceiveAd");
            // The fallback moves one step: from state 2 back to AdMob, otherwise to 3 with both
            // views hidden.
            if (adState == 2) {
                // Retry by AdMob 
                setAdState(1);
            } else {
                setAdState(3);
            }
        }

        public void updateChecksum(String s) {
            // A null string adds nothing; any other string adds its length, for example "abc" adds
            // 3.
            if (s != null) {
                checksum += s.length();
            }
        }


        public void hide() {
            // Unlike setAdState(3), this also collapses the frame, which isHidden checks.
            nendActive = false;
            if (nendView != null) {
                nendView.e();
                nendView.setVisibility(View.GONE);
            }
            adView.pause();
            adView.setVisibility(View.GONE);
            adFrame.setVisibility(View.GONE);
        }

        /*
         * Called when the NEND view received an ad.
         */
        @Override
        public void b(o arg0) {
            nendActive = false;
            AppLog.info(TAG, "NendView.onReceiveAd");
        }

        /*
         * Called when the NEND view is clicked.
         */
        @Override
        public void c(o arg0) {
            AppLog.info(TAG, "NendAdView.onClick");            
        }

        /**
         * The check uses the frame's visibility rather than adState, so only hide() makes it true.
         */
        public boolean isHidden() {
            return (adFrame.getVisibility() == View.GONE);
        }

        /**
         * Only the AdView is paused or resumed here; nendView is left as it is.
         */
        public void pause() {
            adView.pause();
        }

        /*
         * Called when the NEND screen is dismissed.
         */
        @Override
        public void d(o arg0) {
            AppLog.info(TAG, "NendAdView.onDismissScreen");            
        }

        public void resume() {
            adView.resume();
        }

        public void destroy() {
            adView.destroy();
        }

        /* (non-Javadoc)
         * @see com.google.android.gms.ads.AdListener#onAdFailedToLoad(int)
         */
        @Override
        public void onAdFailedToLoad(int code) {
            AppLog.info(TAG, "AdMobView.onAdFailedToLoad code:" + code);
            // AdMob failing in state 1 moves to nendView when it exists; a failure in any other
            // state ends in state 3.
            if (adState == 1 && nendView != null) {
                // Retry by NEND
                setAdState(2);
            } else {
                setAdState(3);
            }
        }

        /* (non-Javadoc)
         * @see com.google.android.gms.ads.AdListener#onAdLoaded()
         */
        @Override
        public void onAdLoaded() {
            AppLog.info(TAG, "AdMobView.onAdLoaded");
        }

    }


    /**
     * Log tag shared by the activity and its nested classes.
     */
    private static final String TAG = "RemoteShutter";

    /**
     * The offsets are passed to TimeFormatter's decoders together with the matching encoded data;
     * changing one without the other gives a different decoded result.
     */
    public static int billingKeyOffset = 24;
    public static int bannerOffset1 = 23;
    public static int bannerOffset2 = 8;
    public static int bannerOffset3 = 64;
    private static final int[] bannerCodes1 = {
        0x7A, 0x79, 0x46,
        0x7B, 0x8B, 0x8C, 0x4A, 0x8E,
        0x94, 0x82, 0x4E};
    private static final int[] bannerCodes2 = {
        0x3D, 0x40, 0x40, 0x43, 0x43,
        0x40, 0x47, 0x46, 0x49, 0x43, 0x43, 0x48,
        0x4B};
    private static final int[] bannerCodes3 = {
        0x71, 0x73, 0x73, 0x72, 0x76, 0x7C, 0x76, 0x7D,
        0x7B, 0x7F, 0x83, 0x81, 0x85, 0x7F};

    public static int skuOffset = 16;
    /**
     * Decoded with offset 3 in onCreate to give the preferences file name stored at prefKeys index
     * 0.
     */
    public static final int[] prefNameCodes = {
        0x76, 0x78, 0x66, 0x78, 0x7b, 0x7d, 0x79, 0x69,
        0x7b, 0x7e, 0x72, 0x74};

    /**
     * Launches counted before the stored count is randomly raised; see incrementLaunchCount.
     */
    private static int reviewThreshold = 2;

    /**
     * Decoded with skuOffset to give the product id used by launchPurchase, onInventoryResult and
     * onPurchaseFinished.
     */
    private String skuEncoded =
        "HB4SGg0eUQ0aEhAJGh4bDBwQElEZFhwUExoNEB0QC1ENGhIQCxo=";
    private String keyTablet =
        "DRoJGCxwQElEZFg0LCxsUQREB0QCwaDAtoMhwUExoN==";
    private String keyPhone = "HRALUQ0aEhALGhweEhoNHhwQElEZFhwUExoNEA==";

    /**
     * The twelve parts are joined by buildKey, which skips some of them depending on the seed.
     */
    private String keyPart4 =
        "BT8/YwggBBR2aOIfUxwREFAEAAEiMAYD1cNAQ9kQyAnAiNg7QZBSZrLgEAMAEDf7bx==";
    private String keyPart11 =
            "ECkzTCwmTywdKgdMS00rPlA9OA4cCywXLxNHTAcOTSoVFitJGw8GGQlIPgY0Ng4bOQ==";
    private String keyPart12 =
        "FxpNKxs5TA8ZSxpJHg80SyYuNjs+Lj49CCwXDVQnCxI4BlAUG00UBxolDDUPDg4HCQ==";
    private String keyPart5 =
            "GwxQBjY6PkcpGQUUJjBJEjYPCTwKPBlQKwwzCxAPVDRUFhMyMAoTCwYSNxcoNC8zFg==";
    private String keyPart6 =
        "SkYYLT0IM0YmOg9HFREVDwtJTy8INi5IOz0mMj0HNx04TTdODTY6LgY3TkYxPRRGSA==";
    private String keyPart7 =
            "YBADCCAQPyggEBAKP2MIIBIjAGA/ZEMgP0pDPz8jM1cNAQEBBQADcRFURBQBAAEGfQ==";
    private String keyPart8 =
        "UE8wRxMKTTsqHg4ZNx4VOjE7BTwYBk9GChglKDIMEho9DgY1LisqOB0aGQw0LgwWKw==";
    private String keyPart1 =
            "jAGA/ZEMgP0pDPz8jM1cNAQEBBQAYBADCCAQPyggEBAKP2MIIBIDcRFURBQBAAEGfQ==";
    private String keyPart10 =
        "NHk1EA4oSE0KDxATlQDzM1EwcnESg8DDM7ERpMws9GEhdJTzgZLjApvPR49PDw4qCQ==";
    private String keyPart2 =
            "PjA8Pi5HPjI2Nj08GDQ8Pi46Pg4lNRgMMjY2PTYVPjE9GBQOFxQWOEYITz0+Ljo5Pg==";
    private String keyPart9 =
            "KT04FjYrBjcoOzM5GyUyCkwUUE0ZNTsFJTgvKREvMRsnRigoODkOKz4lNgUOGygYSA==";
    private String keyPart3 =
            "LhERLAgGPi8eMwcdNywoOzobLRIPHRoxCDM6FwUFSjETLzU8TSYLTjUQBQkWMzQ1Ow==";

    /**
     * Maps small indexes to preference names: 0 is the file name, 1 the purchase payload, 2 and 3
     * the pay payload and token, 4 the launch count, 5 the install info, 6 the first-time flag, 9
     * the update marker.
     */
    private HashMap<Integer, String> prefKeys;
    private String selectedKey;
    private InAppBillingHelper billingHelper;
    /**
     * Set false after checkStartup first reports a start, so it reports at most once per activity
     * instance.
     */
    private boolean startupPending = true;
    private CameraActivityHelper cameraHelper;
    /**
     * Cached copy of the purchase payload stored under key 1; null until it is set or first read.
     */
    private String developerPayload;
    private BatteryReceiver batteryReceiver;
    private AdBannerController adController;
    private ReviewDialogFragment reviewDialogFragment;
    private PurchaseDialogFragment purchaseDialogFragment;
    private RecommendDialogFragment recommendDialogFragment;
    /**
     * Changed by billing callbacks and refreshPayState; handlePayState turns it into ad
     * visibility.
     */
    private PayState payState = PayState.PAYSTATE_NONE;

    /**
     * Loaded from key 4 in onCreate and raised by incrementLaunchCount on each back exit.
     */
    private int launchCount;

    /**
     * Set true only by verifyTrial when key 5 has never been written; required for the review
     * prompt.
     */
    private boolean reviewEligible;

    /**
     * Set by a voice-command intent so the next onResume skips ad and pay-state work once.
     */
    private boolean voiceCommandPending;

    private PayState loadPayState() {
        SharedPreferences prefs = getSharedPreferences(
                prefKeys.get(0), Context.MODE_PRIVATE);
        // Any stored token means a pay record exists; without one the state is NONE.
        String token = prefs.getString(prefKeys.get(3), null);
        PayState state = PayState.PAYSTATE_NONE;
        if (token == null) {
            state = PayState.PAYSTATE_NONE;
        } else {
            String payload = prefs.getString(prefKeys.get(2), null);
            // The token is checked by recomputing the digest of the stored payload; a null digest
            // marks billing as not supported on this device.
            String digest = TimeFormatter.computeToken(this.getApplicationContext(), payload);
            if (digest == null) {
                state = PayState.PAYSTATE_NOT_SUPPORT;
            } else {
                if (digest.equals(token)) {
                    state = PayState.PAYSTATE_DONE;
                } else {
                    state = PayState.PAYSTATE_YET;
                }
            }
        }
        return state;
    }

    private void savePayState(PayState state) {
        SharedPreferences prefs = getSharedPreferences(
                prefKeys.get(0), Context.MODE_PRIVATE);
        // A fresh random payload is stored beside its digest, so loadPayState can recompute and
        // compare them later.
        if (state == PayState.PAYSTATE_DONE) {
            String payload = UUID.randomUUID().toString();
            prefs.edit().putString(prefKeys.get(3),
                    TimeFormatter.computeToken(this.getApplicationContext(), payload))
                    .putString(prefKeys.get(2), payload)
                    .commit();
        } else {
            // For any other state a fixed literal is stored as the token; loadPayState then
            // reports YET unless the digest of key 2 equals it.
            prefs.edit().putString(prefKeys.get(3), "yet").commit();
        }
    }

    private String createPayload() {
        return UUID.randomUUID().toString();
    }
    

    /**
     * Checks if the purchase instance of the given argument is owned.
     * The correct developer payload is obtained from preference.
     * @param purchase A purchase instance to be checked whether it's valid.
     * @return false if the developer payload is invalid.
     */
    private boolean isOwnedPurchase(Purchase purchase) {
        String given = purchase.getDeveloperPayload();
        // On first use the payload written by setDeveloperPayload is read back, defaulting to ""
        // when none was saved.
        if (developerPayload == null) {
            SharedPreferences prefs = getSharedPreferences(prefKeys.get(0),
                    Context.MODE_PRIVATE);
            developerPayload = prefs.getString(prefKeys.get(1), "");
        }
        // The purchase counts as owned only if its payload equals the stored one exactly; a null
        // purchase payload never matches.
        if (developerPayload.equals(given)) {
            return true;
        }
        return false;
    }

    private void showReviewAsk() {
        // The fragment is created once and reused; onPause dismisses it.
        if (reviewDialogFragment == null) {
            reviewDialogFragment = new ReviewDialogFragment();
        }
        reviewDialogFragment.show(getFragmentManager(), "");
    }


    private CameraActivityHelper createCameraHelper(Intent intent) {
        CameraActivityHelper helper;
        final String action = intent.getAction();
        // A capture request from another app gets the single-shot mode, writing to the caller's
        // EXTRA_OUTPUT URI.
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
            helper = new CameraModeBase(this, true,
                    (Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    this.getApplicationContext());
            // An explicit mode in the intent is saved as the new default, so later launches
            // without the extra open the same mode; for example, ":camera_mode" = "2" stores "2"
            // and opens VideoCamera.
            String cameraMode = intent.getStringExtra(":camera_mode");
            if (cameraMode == null) {
                cameraMode = prefs.getString("pref_camera_mode_key",
                        getString(R.string.pref_camera_mode_default));
            } else {
                prefs.edit().putString("pref_camera_mode_key", cameraMode).commit();
            }
            helper = createCameraMode(cameraMode);
        }
        return helper;
    }

    private CameraActivityHelper createCameraMode(String cameraMode) {
        CameraActivityHelper helper;
        // A null or unknown mode string falls through to CameraModeBase in normal, non-capture
        // mode.
        if ("3".equals(cameraMode)) {
            helper = new CameraModeThree(this);
        } else if ("1".equals(cameraMode)) {
            helper = new SequenceCameraMode(this);
        } else if ("2".equals(cameraMode)) {
            helper = new VideoCamera(this);
        } else if ("4".equals(cameraMode)) {
            helper = new StopmotionCameraMode(this);
        } else {
            helper = new CameraModeBase(this, false, null);
        }
        return helper;
    }

    /**
     * Installs a crash handler to the default handler in order to perform crash
     * handling codes. It is static, so the handler holds no activity.
     */
    private static void installCrashHandler() {
        // The previous handler is captured so every crash still reaches it after the camera is
        // closed.
        final Thread.UncaughtExceptionHandler
                defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            // Guards against closing the camera twice if closeCamera itself throws and re-enters
            // this handler.
            private volatile boolean crashing = false;

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    if (!crashing) {
                        crashing = true;
                        AppLog.info(TAG, "uncaughtException");
                        CameraManager.getInstance().closeCamera();
                    }
                } finally {
                    // In finally, so the previous handler runs even when closing the camera fails.
                    defaultHandler.uncaughtException(thread, ex);
                }
            }
        });
    }

    private void initPrefKeys() {
        // A one-character prefix is built from a code point; each key below is that prefix
        // followed by its index.
        String prefix = new String(new int[] {0x70}, 0, 1);
        prefKeys.put(1, prefix + "1");
        prefKeys.put(2, prefix + "2");
        prefKeys.put(3, prefix + "3");
        prefKeys.put(4, prefix + "4");
        prefKeys.put(5, prefix + "5");
        prefKeys.put(6, prefix + "6");
        prefKeys.put(7, prefix + "7");
        prefKeys.put(8, prefix + "8");
        prefKeys.put(9, prefix + "9");
        prefKeys.put(10, prefix + "10");
    }

    /**
     * Selects a key according to whether the device is a tablet.
     */
    private void selectKey() {
        // The tablet key is taken only when no billing helper exists yet and the device is a
        // tablet; otherwise the phone key is chosen.
        if (billingHelper == null && TimeFormatter.isTablet()) {
            selectedKey = keyTablet;
        } else {
            selectedKey = keyPhone;
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.info(TAG, "onActivityResult(" + requestCode + ","
                + resultCode + "," + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Billing results, such as the purchase flow started with request code 10001, are passed
        // on so the helper can finish its flow.
        if (billingHelper != null) {
            billingHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Without a camera helper, as after the tutorial redirect, back asks before finishing.
        if (cameraHelper == null) {
            showConfirmFinish();
        } else {
            // The helper returns true when it lets the back press through; only then is the launch
            // counted and the activity allowed to close.
            if (cameraHelper.onBackPressed2()) {
                incrementLaunchCount();
                // When the review prompt is shown, the default back handling is skipped; the
                // prompt's buttons finish the activity themselves.
                if (!showReviewIfEligible()) {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Builds the billing key from the encoded parts.
     */
    public String buildKey(Context context, int seed) {
        StringBuilder sb = new StringBuilder();
        // A part is skipped whenever the running counter is a multiple of 3. With seed 24 the
        // counter starts at 3, so parts 1, 4, 7 and 10 are skipped and the other eight are joined
        // in order.
        int counter = seed / 8;
        if ((counter % 3) != 0) {
            sb.append(TimeFormatter.decodeString(keyPart1, seed));
        }
        counter++;
        if ((counter % 3) != 0) {
            sb.append(TimeFormatter.decodeString(keyPart2, seed));
        }
        counter++;
        if ((counter % 3) != 0) {
            sb.append(TimeFormatter.decodeString(keyPart3, seed));
        }
        counter++;
        if ((counter % 3) != 0) {
            sb.append(TimeFormatter.decodeString(keyPart4, seed));
        }
        counter++;
        if ((counter % 3) != 0) {
            sb.append(TimeFormatter.decodeString(keyPart5, seed));
        }
        counter++;
        if ((counter % 3) != 0) {
            sb.append(TimeFormatter.decodeString(keyPart6, seed));
        }
        counter++;
        if ((counter % 3) != 0) {
            sb.append(TimeFormatter.decodeString(keyPart7, seed));
        }
        counter++;
        if ((counter % 3) != 0) {
            sb.append(TimeFormatter.decodeString(keyPart8, seed));
        }
        counter++;
        if ((counter % 3) != 0) {
            sb.append(TimeFormatter.decodeString(keyPart9, seed));
        }
        counter++;
        if ((counter % 3) != 0) {
            sb.append(TimeFormatter.decodeString(keyPart10, seed));
        }
        counter++;
        if ((counter % 3) != 0) {
            sb.append(TimeFormatter.decodeString(keyPart11, seed));
        }
        counter++;
        if ((counter % 3) != 0) {
            sb.append(TimeFormatter.decodeString(keyPart12, seed));
        }
        counter++;
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is requested before super.onCreate, so the first layout already uses it:
        // landscape on tablets, portrait otherwise.
        if (TimeFormatter.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final String action = intent.getAction();
        // A capture request bypasses the tutorial so the calling app still gets a result.
        final boolean imageCapture = MediaStore.ACTION_IMAGE_CAPTURE.equals(action);

        installCrashHandler();
        // prefKeys must be filled before any method below that touches preferences.
        prefKeys = new HashMap<Integer, String>();
        String prefName = TimeFormatter.decodeCodes(prefNameCodes, 3);
        prefKeys.put(0, prefName);
        initPrefKeys();
        initBilling();
        selectKey();

        boolean firstTime = loadLaunchState();
        // On the first launch the update notice is marked as seen, the tutorial is opened and this
        // activity finishes without creating a camera helper or ads.
        if (firstTime && !imageCapture) {
            markUpdateSeen();
            Intent tutorialIntent = new Intent();
            tutorialIntent.setClass(this, TutorialActivity.class);
            startActivity(tutorialIntent);
            finish();
        } else {
            cameraHelper = createCameraHelper(getIntent());
            cameraHelper.onCreate2();
            // onCreate2 may finish the activity; no ad banner is built in that case.
            if (!this.isFinishing()) {
                adController = new AdBannerController(
                        this, bannerOffset1, bannerOffset2, bannerOffset3);
            }
        }
        // Created on every path because onResume and onPause register and unregister it even when
        // cameraHelper is null.
        batteryReceiver = new BatteryReceiver();
    }

    @Override
    protected void onDestroy() {
        // The ad view is destroyed before the framework tears down the activity.
        if (adController != null) {
            adController.destroy();
        }
        super.onDestroy();
        if (billingHelper != null) {
            billingHelper.dispose();
            // Clearing the field turns later billing callbacks into no-ops, since they check it
            // for null.
            billingHelper = null;
        }
        if (cameraHelper != null) {
            cameraHelper.onDestroy2();
            cameraHelper = null;
        }
        batteryReceiver = null;
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        AppLog.info(TAG, "onKeyDown  code:" + code + " event:" + event.getAction()
                + event.toString());
        switch (code) {
            // Search and menu keys are consumed by reaching the final return true.
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_MENU:
                if (event.isLongPress()) {
                }
              break;
            case KeyEvent.KEYCODE_BACK:
                return super.onKeyDown(code, event);
            default:
                // Other keys go to the camera helper; with no helper they are consumed as well.
                if (cameraHelper != null) {
                    return cameraHelper.onKeyDown2(code, event);
                }
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        AppLog.info(TAG, "onKeyDown  code:" + keyCode + " event:" + event.getAction()
                + event.toString());
        // Back key releases always go to the framework so onBackPressed runs; every other key goes
        // to the helper when it exists.
        if (keyCode != KeyEvent.KEYCODE_BACK && cameraHelper != null) {
            return cameraHelper.onKeyUp2(keyCode, event);
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that openCameraMode, which reads getIntent(), sees the new
        // EXTRA_OUTPUT.
        setIntent(intent);
        String action = intent.getAction();
        AppLog.info(TAG, "onNewIntent action:" + action);
        if ("android.intent.action.VOICE_COMMAND".equals(action)) {
            voiceCommandPending = true;
            // The ":no_action" extra only marks the voice command; the helper is not told about
            // it.
            if (!intent.getBooleanExtra(":no_action", false)) {
                if (cameraHelper != null) {
                    cameraHelper.onNewIntent2(intent);
                }
            }
        } else if (Intent.ACTION_MAIN.equals(action)) {
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
            // A capture request arriving while the screen is open replaces the current mode with
            // the capture mode.
            openCameraMode(null, true);
        } else {
            String cameraMode = intent.getStringExtra(":camera_mode");
            // Intents without a mode extra leave the current mode in place.
            if (cameraMode != null) {
                openCameraMode(cameraMode, false);
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        AppLog.info(TAG, "CameraActivity onPause");
        super.onPause();
        if (cameraHelper != null) {
            cameraHelper.onPause2();
        }
        // Dismissed so the prompt does not remain over the camera when the user returns.
        if (reviewDialogFragment != null) {
            reviewDialogFragment.dismiss();
        }
        // Pairs with the registerReceiver call in onResume.
        unregisterReceiver(batteryReceiver);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (cameraHelper != null) {
            cameraHelper.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume that follows a voice command skips the ad and pay-state refresh once.
        if (voiceCommandPending) {
            voiceCommandPending = false;
        } else {
            if (adController != null) {
                adController.resume();
                // The stored pay state is reloaded before handlePayState decides whether ads are
                // shown.
                refreshPayState();
                handlePayState();
            }
        }
        if (shouldShowUpdate()) {
            new UpdateDialog().show(getFragmentManager(), "UpdateDialog");
        }
        // Battery broadcasts are sticky, so registering also delivers the latest reading right
        // away.
        IntentFilter batFilter = new IntentFilter();
        batFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, batFilter);
        if (cameraHelper != null) {
            cameraHelper.onResume2();
        }
    }


    /**
     * Saves the camera helper state into the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraHelper != null) {
            cameraHelper.saveState(outState);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Disable universal search.
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adController != null) {
            adController.pause();
        }
        if (cameraHelper != null) {
            cameraHelper.onStop2();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (cameraHelper != null) {
            cameraHelper.onUserInteraction2();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        AppLog.info(TAG, "CameraActivity onWindowFocusChanged.hasFocus=" + hasFocus);
        if (cameraHelper != null) {
            cameraHelper.onWindowFocusChanged2(hasFocus);
        }
        if (hasFocus) {
            // Regaining focus reloads nendView when it is the active ad view.
            adController.reloadIfNeeded();
        }
    }

    /**
     * Saves the current time encrypted with a password derived from the given install time.
     * Zero means opt-out.
     */
    private void saveInstallInfo(long firstInstallTime) {
        // A password is needed even for the opt-out value; a null result throws before anything is
        // stored.
        String password = TimeFormatter.formatInstallTime(firstInstallTime);
        if (password == null) {
            throw new RuntimeException();
        }
        long current = new GregorianCalendar().getTimeInMillis();
        String s = String.valueOf(current);
        SharedPreferences prefs = getSharedPreferences(prefKeys.get(0), Context.MODE_PRIVATE);
        // Zero stores "0", a value short enough that verifyTrial returns early without setting
        // reviewEligible.
        if (firstInstallTime == 0) {
            prefs.edit().putString(prefKeys.get(5), "0").commit();
        } else {
            try {
                String aesName = new String(new char[]{'A', 'E', 'S'});
                // A 128-bit key is derived from the install-time password, so verifyTrial can
                // rebuild the same key from the package's install time.
                byte[] bytes = TimeFormatter.deriveKeyBytes(password, 128);
                SecretKeySpec sks = new SecretKeySpec(bytes, aesName);
                Cipher c = Cipher.getInstance(aesName);
                c.init(Cipher.ENCRYPT_MODE, sks);
                // The current time in milliseconds is encrypted with AES and stored as Base64
                // under key 5; failures are only printed, leaving the old value in place.
                String encoded = Base64Codec.encode(c.doFinal(s.getBytes()));
                prefs.edit().putString(prefKeys.get(5), encoded).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("InlinedApi")
    private boolean isAirplaneModeOn() {
        // Reads the system setting directly; a missing value counts as off.
        return Settings.System.getInt(getContentResolver(),
                                "airplane_mode_on", 0) != 0;
    }

    /**
     * Controls ads by value of payState.
     */
    private void handlePayState() {
        if (adController != null) {
        	switch (payState) {
        		// A confirmed purchase hides every ad; every other state shows them and then runs
        		// verifyTrial.
        		case PAYSTATE_DONE:
        		    adController.hide();
        			break;
        		case PAYSTATE_NONE:
        		case PAYSTATE_NOT_SUPPORT:
        		case PAYSTATE_YET:
        		    adController.show();
        		    verifyTrial();
        			break;
        		default:
        			break;
        	}
        }
    }

    private void incrementLaunchCount() {
        launchCount++;
        SharedPreferences prefs = getSharedPreferences(prefKeys.get(0),
                Context.MODE_PRIVATE);
        // Counts above the threshold are no longer written, so the stored value stays fixed once
        // raised. Trace: launch 1 stores 1, launch 2 stores 2 plus 0 to 99, and later launches in
        // this instance store nothing.
        if (launchCount <= reviewThreshold) {
            // Once the threshold is reached, a randomly raised count is stored.
            int threshold = launchCount;
            if (launchCount == reviewThreshold) {
                threshold += (int) (100 * Math.random());
            }
            prefs.edit().putInt(prefKeys.get(4), threshold).commit();
        }
    }

    /**
     * Opens camera mode.
     * @param cameraMode A mode string.
     * @param imageCapture Indicates if the app is started by ACTION_IMAGE_CAPTURE.
     */
    public void openCameraMode(String cameraMode, boolean imageCapture) {
        // The old helper is stopped and destroyed before the new one is created, so two helpers
        // never hold the camera at once.
        if (cameraHelper != null) {
            cameraHelper.onStop2();
            cameraHelper.onDestroy2();
            cameraHelper = null;
            if (adController != null) {
                adController.pause();
                adController.destroy();
            }
        }
        if (imageCapture) {
            // Uses getIntent(), which onNewIntent has already replaced with the capture request.
            cameraHelper = new CameraModeBase(this, true,
                    (Uri) getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        } else {
            cameraHelper = createCameraMode(cameraMode);
        }
        // The activity's next onResume opens the camera for this mode.
        cameraHelper.onCreate2();
        adController = new AdBannerController(
                this, bannerOffset1, bannerOffset2, bannerOffset3);
    }

    private void refreshPayState() {
        // NOT_SUPPORT comes from billing setup and is kept, so a preference reload cannot override
        // it.
        if (payState != PayState.PAYSTATE_NOT_SUPPORT) {
            payState = loadPayState();
        }
    }

    /**
     * Shows the review request if the user is eligible.
     * @return true if the review request was shown.
     */
    private boolean showReviewIfEligible() {
        boolean ask = false;
        // Three conditions must hold: the stored count is above the threshold, key 5 has never
        // been written, and the app was installed within the last 20 days.
        if (launchCount > reviewThreshold && reviewEligible) {
            try {
                PackageManager manager = getPackageManager();
                PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                long firstInstallTime = info.firstInstallTime;
                GregorianCalendar consumed = new GregorianCalendar();
                // The cutoff is 20 days before now; for example, an install 25 days ago fails the
                // test and no prompt is shown.
                consumed.add(Calendar.DAY_OF_MONTH, -20);
                if (firstInstallTime >= consumed.getTimeInMillis()) {
                    showReviewAsk();
                    ask = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Ignore
            }
        }
        return ask;
    }

    private void openReview() {
        PackageManager manager = getPackageManager();
        try {
            // The install info is saved before the store opens; if the package lookup fails, the
            // user only sees a toast.
            saveInstallInfo(manager.getPackageInfo(getPackageName(), 0).firstInstallTime);
            openPlayStore();
        } catch (PackageManager.NameNotFoundException e) {
            ToastHelper.showToast(this, R.string.msg_failed_to_open_market,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void openPlayStore() {
        Context applicationContext = getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(applicationContext.getString(R.string.play_app_url)));
        // Started from the application context, which needs a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationContext.startActivity(intent);
    }

    private void launchPurchase() {
        // A fresh random payload is stored before the flow starts so isOwnedPurchase can compare
        // it when the result arrives, even after a restart.
        String payload = createPayload();
        setDeveloperPayload(payload);
        billingHelper.launchPurchaseFlow(this,
                TimeFormatter.decodeString(skuEncoded, skuOffset),
                10001/*requestCode*/,
                this/*listener*/, payload/*developerPayload*/);
    }

    private boolean loadLaunchState() {
        SharedPreferences prefs = getSharedPreferences(prefKeys.get(0), Context.MODE_PRIVATE);
        launchCount = prefs.getInt(prefKeys.get(4), 0);
        // The first-time flag defaults to true while key 6 is absent, which sends the launch to
        // the tutorial.
        boolean firstTime = prefs.getBoolean(prefKeys.get(6), true);
        return firstTime;
    }

    private void verifyTrial() {
        SharedPreferences prefs = getSharedPreferences(prefKeys.get(0), Context.MODE_PRIVATE);
        String encrypted = prefs.getString(prefKeys.get(5), null);
        // If key 5 was never written, the user may still be asked for a review.
        if (encrypted == null) {
            reviewEligible = true;
            return;
        }
        // Short values, such as the "0" opt-out marker or the one-character value written below,
        // end the check with ads left as they are.
        if (encrypted.length() <= 2) {
            return;
        }
        String password = null;
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            Long firstInstallTime = info.firstInstallTime;
            // The decryption key is rebuilt from the install time exactly as in saveInstallInfo; a
            // different install time makes doFinal fail and lands in the generic catch.
            password = TimeFormatter.formatInstallTime(firstInstallTime);
            String aesName = new String(new char[]{'A', 'E', 'S'});
            byte[] bytes = TimeFormatter.deriveKeyBytes(password, 128);
            SecretKeySpec sks = new SecretKeySpec(bytes, aesName);
            Cipher c = Cipher.getInstance(aesName);
            c.init(Cipher.DECRYPT_MODE, sks);
            byte[] bytes2 = Base64Codec.decode(encrypted.getBytes());
            byte[] decrypted = c.doFinal(bytes2);
            String s2 = new String(decrypted);
            if (s2 != null) {
                long installTime = Long.valueOf(s2);
                GregorianCalendar consumed = new GregorianCalendar();
                // Installs older than 30 days take the else branch, which stores the millisecond
                // value of that 30-day cutoff.
                consumed.add(Calendar.DAY_OF_MONTH, -30);
                if (firstInstallTime > consumed.getTimeInMillis()) {
                    // Moving forward 23 days puts the cutoff at 7 days before now; a stored time
                    // from before then, or later than now, clears ageVerified.
                    consumed.add(Calendar.DAY_OF_MONTH, 23);
                    GregorianCalendar current = new GregorianCalendar();
                    boolean ageVerified = true;
                    if (installTime < consumed.getTimeInMillis()) {
                        ageVerified = false;
                        String sub = String.valueOf(consumed.getTimeInMillis())
                                .substring(0, 1);
                    } else if (installTime > current.getTimeInMillis()) {
                        ageVerified = false;
                        String sub = s2.substring(0, 1);
                    }
                    // A stored time inside the last 7 days keeps ageVerified true and reaches the
                    // line below.
                    if (ageVerified) {
                        // Dereferencing null here is caught below and hides the ads.
                        String sub = null;
                        if (sub.length() > 2) {
                        }
                    }
                    consumed = current;
                    // The install info is replaced by one character, so later checks stop at the
                    // length test above.
                    String checkString = consumed.toString().substring(0, 1);
                    s2 = checkString;
                } else {
                    s2 = String.valueOf(consumed.getTimeInMillis());
                }
            }
            // The new value is written, and its length is added to the banner's checksum.
            prefs.edit().putString(prefKeys.get(5), s2).commit();
            adController.updateChecksum(s2);
        } catch (NullPointerException e1) {
            adController.hide();
        } catch (Exception e) {
            // Other failures, such as a failed decryption, only add the password length to the
            // checksum and leave key 5 unchanged.
            adController.updateChecksum(password);
        }
        // Whatever path was taken, a collapsed ad frame is reported to the application object.
        if (adController.isHidden()) {
            CameraApp.getInstance().adsHidden = true;
        }
     }

    /**
     * Shows the confirmation to finish app.
     */
    private void showConfirmFinish(){
        ConfirmFinishDialog confirmFinishDialog = new ConfirmFinishDialog();
        confirmFinishDialog.show(getFragmentManager(), "ConfirmFinishDialogFragment");

    }

    private void markUpdateSeen() {
        SharedPreferences prefs = getSharedPreferences(prefKeys.get(0), Context.MODE_PRIVATE);
        // Writes 19, the value shouldShowUpdate compares against.
        prefs.edit().putInt(prefKeys.get(9),
                19).commit();
    }

    private boolean shouldShowUpdate() {
        SharedPreferences prefs = getSharedPreferences(prefKeys.get(0), Context.MODE_PRIVATE);
        // Any stored value below 19, including the default 0, shows the update notice.
        return prefs.getInt(prefKeys.get(9), 0) < 19;
    }

    public void showPurchaseDialog() {
        // Without billing support the purchase dialog is replaced by a toast.
        if (payState == PayState.PAYSTATE_NOT_SUPPORT) {
            ToastHelper.showToast(this.getApplicationContext(), R.string.msg_inapp_purchase_not_supported,
                    Toast.LENGTH_LONG).show();
        } else {
            if (purchaseDialogFragment == null) {
                purchaseDialogFragment = new PurchaseDialogFragment();
            }
            purchaseDialogFragment.show(getFragmentManager(), "AlertDialog");
        }
    }

    public void showRecommendDialog() {
        if (recommendDialogFragment == null) {
            recommendDialogFragment = new RecommendDialogFragment();
        }
        recommendDialogFragment.show(getFragmentManager(), "RecommendDialog");
    }


    /* (non-Javadoc)
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        AppLog.info(TAG, "dispatchKeyEvent code:" + event.getKeyCode());
        // The event is consumed when the camera helper does not let it through.
        boolean handled = cameraHelper != null && !cameraHelper.onBackKey(event);
        if (handled) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The views always receive the touch, but the value returned is the helper's answer, or
        // false when there is no helper.
        super.dispatchTouchEvent(ev);
        return cameraHelper != null ? cameraHelper.onTouchEvent(ev) : false;
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    public boolean checkStartup() {
        // Returns true at most once per instance: "p8" in "startup_pref" must still be true (the
        // default) and airplane mode must be off. With airplane mode on, the start stays pending
        // for a later call.
        if (startupPending) {
            SharedPreferences settings = getSharedPreferences("startup_pref", MODE_PRIVATE);
            startupPending = settings.getBoolean("p8", true);
            if (startupPending && !isAirplaneModeOn()) {
                startupPending = false;
                return true;
            }
        }
        return false;
    }

    public void setDeveloperPayload(String payload) {
        // The payload is cached and also saved under key 1, so it survives a process restart
        // during the purchase flow.
        developerPayload = payload;
        SharedPreferences prefs = getSharedPreferences(
                prefKeys.get(0), Context.MODE_PRIVATE);
        prefs.edit().putString(prefKeys.get(1),
                payload).commit();
    }

    private void initBilling() {
        // The key is built from the encoded parts with billingKeyOffset as seed, giving the
        // eight-part result described at buildKey.
        billingHelper = new InAppBillingHelper(this,
                buildKey(getApplicationContext(), billingKeyOffset));

        billingHelper.startSetup(new InAppBillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(int code) {
                // Code 2 leaves the pay state unchanged; 0 means the setup succeeded.
                if (code != 2) {
                    // Any code other than 0 or 2 marks billing as unsupported; on 0 the inventory
                    // query runs unless the activity has already been destroyed.
                    if (code != 0) {
                        payState = PayState.PAYSTATE_NOT_SUPPORT;
                    } else if (billingHelper != null){
                        billingHelper.queryInventory(CameraActivityBase.this);
                    }
                }
            }
        });
    }

	@Override
	public void onInventoryResult(int code, Inventory inv) {
        if (billingHelper != null) {
            // Non-zero result codes leave the pay state as it was.
            if (code == 0) {
                boolean done = false;
                Purchase billingItem = inv.getPurchase(
                        TimeFormatter.decodeString(skuEncoded, skuOffset));
                // Only a purchase state of 0 for this product counts as owned.
                if (billingItem != null && billingItem.getPurchaseState() == 0) {
                    done = true;
                }

                PayState state = done ? PayState.PAYSTATE_DONE : PayState.PAYSTATE_YET;
                // Preferences are rewritten only on change, so a steady state does not replace the
                // stored token each time.
                if (payState != state) {
                    savePayState(state);
                }
                payState = state;
                handlePayState();
            }
        }
	}

    /* (non-Javadoc)
	 * @see com.dalsatro.remotecamera.billing.InAppBillingHelper.PurchaseListener#onPurchaseFinished(int, com.dalsatro.remotecamera.billing.Purchase)
	 */
	@Override
	public void onPurchaseFinished(int code, Purchase purchase) {
	    int message = 0;
	    // The default is NONE, which stays when code 0 comes with a matching payload but a
	    // different product id.
	    payState = PayState.PAYSTATE_NONE;
	    if (billingHelper != null) {
	        switch(code) {
        		case 7:
        		    message = R.string.msg_failed_to_purchase_already_owned;
        		    payState = PayState.PAYSTATE_YET;
        			break;
        		// This code shows no toast but still saves and applies the NONE state below.
        		case -1005:
        		    message = 0;
        			break;
        		case 0:
                    if (isOwnedPurchase(purchase)) {
                        String sku = TimeFormatter
                                .decodeString(skuEncoded, skuOffset);
                        // A matching payload alone is not enough; the purchased product id must
                        // also equal the decoded one.
                        if (purchase.getSku().equals(sku)) {
                            message = R.string.msg_succeed_to_purchase;
                            payState = PayState.PAYSTATE_DONE;
                        }
                    } else {
                        payState = PayState.PAYSTATE_YET;
                        message = R.string.msg_failed_to_purchase;
                    }
        		    break;
                default:
                    payState = PayState.PAYSTATE_YET;
                    message = R.string.msg_failed_to_purchase;
        		    break;
	        }
	        // Message 0 means no toast; resource ids are positive, so any real message is shown.
	        if (message > 0) {
                Context applicationContext = getApplicationContext();
                ToastHelper.showToast(applicationContext, message, Toast.LENGTH_LONG).show();
	        }
	        // The result is saved and applied to the ads even when no message was shown.
	        savePayState(payState);
	        handlePayState();
	    }
	}


}
