// Stand-in for Google Play services' object wrapper (com.google.android.gms.dynamic): wraps a local
// object so that it can be handed to a creator, and unwraps it again.
package com.google.android.gms.a;

import android.os.Binder;
import android.os.IBinder;

public final class b extends Binder implements a_2 {
    private final Object wrapped;

    private b(Object wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public static a_2 a(Object object) {
        return new b(object);
    }

    public static Object a(a_2 wrapper) {
        if (wrapper instanceof b) {
            return ((b) wrapper).wrapped;
        }
        throw new IllegalArgumentException("not a local wrapper");
    }
}
