/*
 * A key whose identity is the Object array built in the constructor. equals, hashCode and toString
 * all work on that array element by element, so two keys are equal exactly when their arrays hold
 * equal elements in the same order.
 */
package com.google.android.gms.internal;

import com.google.android.gms.ads.internal.zzd;

import java.util.Arrays;

@os
class InterstitialAdPoolKey {
    private final Object[] values;

    InterstitialAdPoolKey(gj request, String str, int i) {
        this.values = zzd.zza(il.aY.c(), request, str, i, null);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InterstitialAdPoolKey)) {
            return false;
        }
        return Arrays.equals(this.values, ((InterstitialAdPoolKey) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.values);
    }

    @Override
    public String toString() {
        return "[InterstitialAdPoolKey " + Arrays.toString(this.values) + "]";
    }
}
