// Stand-in for Google Play services' +1 button: it shows the view that the app's own
// PlusOneButtonCreator gives and, when tapped, hands the listener an intent to the +1 page.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.plus.a.PlusOneButtonCreator;

public class PlusOneButton extends FrameLayout {
    private static final int SIZE_STANDARD = 3;
    private static final int ANNOTATION_NONE = 0;

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(final String url, final b listener) {
        removeAllViews();
        View button = PlusOneButtonCreator.create(getContext(), SIZE_STANDARD, ANNOTATION_NONE, url, 0);
        button.setOnClickListener(v -> listener.a(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://plus.google.com/share?url=" + Uri.encode(url)))));
        addView(button);
    }

    public interface b {
        void a(Intent intent);
    }
}
