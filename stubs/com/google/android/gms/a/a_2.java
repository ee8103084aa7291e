// Stand-in for Google Play services' object wrapper interface (com.google.android.gms.dynamic);
// only the members this project's +1 creator names.
package com.google.android.gms.a;

import android.os.IBinder;
import android.os.IInterface;

public interface a_2 extends IInterface {

    /** Turns a binder received from a remote creator into a wrapper. */
    public static abstract class a_3 {
        public static a_2 a(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            if (binder instanceof a_2) {
                return (a_2) binder;
            }
            return () -> binder;
        }
    }
}
