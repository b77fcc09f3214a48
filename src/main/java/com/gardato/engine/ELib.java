/*
 * Declares static native methods implemented in the "elib" shared library, which is loaded once
 * when the class is initialized. Java code calls them to pass setup, screen size, touch and key
 * input, HTTP results, purchase data, paths and pause state into native code. A few of them return
 * values to the caller. No Java-side state is kept, since every member is a static native method.
 */
package com.gardato.engine;

import android.app.Activity;

public class ELib {
    static {
        // Runs during class initialization, so the library is loaded before any native method here
        // can be called. If it cannot be found, System.loadLibrary throws UnsatisfiedLinkError and
        // the class fails to initialize.
        System.loadLibrary("elib");
    }

    public static native int  check(int req, int yes, int no, int l, String k, String ks, String cs, String cid);
    public static native void init(String path, boolean retina, int scale, boolean landscape, Activity act);
    public static native boolean gameloop();

    public static native void setSize(int width, int height);

    /**
     * All three touch methods take the same arguments: an int index followed by x and y as floats.
     */
    public static native void touchesBegan(int i, float px, float py);
    public static native void touchesMoved(int i, float px, float py);
    public static native void touchesEnded(int i, float px, float py);

    public static native boolean key(int k, boolean b);
    public static native void keyboard(int l);

    public static native void callback(long udata, long cb);

    public static native int eglmode();
    public static native void restoreGL();
    public static native void didRotate(int sdk);
    public static native void emailCallback(boolean shown);

    public static native void httpResponse(int respCode, byte[] r, long response);

    public static native int  iapRespond(int index, int r, int e);
    public static native void startConsume();
    public static native void consume(int c, int i, int s, String t, String d, String sig);
    public static native void endConsume();

    public static native void clog(String s);

    public static native void showError();
    public static native void paused(boolean p);

    public static native void setPaths(String fs, String ro, String sds);

    public static native void setDeep(String deep);

    public static native void achiIsUnlocked(String id, int unlocked);
    public static native void setPrice(boolean ok, int p, String c, long unit, String formatted);
    public static native int  respond(int tag, int action, int res);
    public static native String getIds(int i, int t);
}
