/*
 * Stand-in for SDL's Java glue class org.libsdl.app.SDLActivity: an Activity that sets SDL's
 * context, loads the native game's libraries, passes environment variables to the native side and
 * tells it when the activity is gone. The native side is the stand-in in stubs/native.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity {
    private boolean loaded;

    /** The native libraries, loaded in this order. */
    protected String[] getLibraries() {
        return new String[] {"main"};
    }

    public void loadLibraries() {
        for (String library : getLibraries()) System.loadLibrary(library);
        loaded = true;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        SDL.setContext(this);
        loadLibraries();
    }

    @Override protected void onDestroy() {
        if (loaded) nativeQuit();
        super.onDestroy();
    }

    /** Sets a variable in the native process environment. */
    public static native void nativeSetenv(String name, String value);

    /** Tells the native game that its activity is destroyed. */
    public static native void nativeQuit();
}
