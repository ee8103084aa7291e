/*
 * Creates a button view through a singleton whose superclass c is given an implementation class
 * name, and turns the remote result back into a View. If any exception is thrown, it returns a
 * locally built a_2 of the same size instead.
 */
package com.google.android.gms.plus.a;

import android.content.Context;
import android.os.IBinder;
import android.view.View;

import com.google.android.gms.a.c;

public final class PlusOneButtonCreator
        extends c {

    private static final PlusOneButtonCreator INSTANCE = new PlusOneButtonCreator();

    private PlusOneButtonCreator() {
        super("com.google.android.gms.plus.plusone.PlusOneButtonCreatorImpl");
    }

    public static View create(Context context, int size, int annotation, String url, int requestCode) {
        try {
            // A null url throws here, and the catch below turns that into the fallback view.
            if (url == null) {
                throw new NullPointerException();
            }
            return (View) com.google.android.gms.a.b.a(((IPlusOneButtonCreator) INSTANCE.a(context)).newPlusOneButton(com.google.android.gms.a.b.a(context), size, annotation, url, requestCode));
        } catch (Exception e) {
        }
        // Fall back to a local view when the remote creator is unavailable.
        return new com.google.android.gms.plus.a_2(context, size);
    }

    @Override
    protected Object a(IBinder binder) {
        return toCreator(binder);
    }

    /**
     * Turns the binder into an IPlusOneButtonCreator by way of Stub.asInterface.
     */
    protected IPlusOneButtonCreator toCreator(IBinder binder) {
        return IPlusOneButtonCreator.Stub.asInterface(binder);
    }
}
