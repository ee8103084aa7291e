// Stand-in for Google Mobile Ads' internal flag table: aY is one flag and c() reads its value.
package com.google.android.gms.internal;

public final class il {
    public static final il aY = new il(Boolean.FALSE);
    private final Object value;

    private il(Object value) {
        this.value = value;
    }

    public Object c() {
        return value;
    }
}
