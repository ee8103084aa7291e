// Stand-in for Google Play services' remote creator loader (com.google.android.gms.dynamic): it
// loads the named creator class from the Play services package, which is absent here, so a(Context)
// throws and callers take their local fallback.
package com.google.android.gms.a;

import android.content.Context;
import android.os.IBinder;

public abstract class c {
    private static final String SERVICES_PACKAGE = "com.google.android.gms";
    private final String className;

    protected c(String className) {
        this.className = className;
    }

    public Object a(Context context) throws Exception {
        Context remote = context.createPackageContext(SERVICES_PACKAGE,
                Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        IBinder binder = (IBinder) remote.getClassLoader().loadClass(className).newInstance();
        return a(binder);
    }

    protected abstract Object a(IBinder binder);
}
