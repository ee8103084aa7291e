// Stand-in for Google Mobile Ads' internal ad request parcel type.
package com.google.android.gms.internal;

public class gj {
}
