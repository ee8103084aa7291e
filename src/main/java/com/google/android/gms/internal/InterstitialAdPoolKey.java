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
        String valueOf = String.valueOf(Arrays.toString(this.values));
        // The capacity of 24 is "[InterstitialAdPoolKey " (23 characters) plus "]".
        return new StringBuilder(String.valueOf(valueOf).length() + 24).append("[InterstitialAdPoolKey ").append(valueOf).append("]").toString();
    }
}
