// Stand-in for Google Play services' local +1 button, shown when no remote creator is present: a
// plain "+1" button of the requested size.
package com.google.android.gms.plus;

import android.content.Context;
import android.widget.Button;

public class a_2 extends Button {
    public a_2(Context context, int size) {
        super(context);
        setText("+1");
        setTag(size);
    }
}
