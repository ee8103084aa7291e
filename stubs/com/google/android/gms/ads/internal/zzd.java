// Stand-in for Google Mobile Ads' internal request helper: the values that key an ad pool entry.
package com.google.android.gms.ads.internal;

import com.google.android.gms.internal.gj;

public final class zzd {
    public static Object[] zza(Object flag, gj request, String adUnit, int format, Object extra) {
        return new Object[] {flag, request, adUnit, format, extra};
    }
}
