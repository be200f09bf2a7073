/*
 * Stand-in for SDL's Java glue class org.libsdl.app.SDL: it only holds the context that the
 * activity sets and that NativeLoginStore reads.
 */
package org.libsdl.app;

import android.content.Context;

public final class SDL {
    private static Context context;

    public static void setContext(Context value) {
        context = value;
    }

    public static Context getContext() {
        return context;
    }

    private SDL() {
    }
}
