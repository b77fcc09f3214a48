package com.gardato.engine;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native engine (ELib, library elib), which is not rebuilt here. A Robolectric
 * shadow: its static initialiser loads no library, and each native that the Java side calls
 * records and prints what reached it. The natives it leaves out do nothing under Robolectric.
 */
@Implements(ELib.class)
public class ShadowELib {

	/** Each call as its name followed by its arguments, in the order they arrived. */
	public static final List<Object[]> calls = new ArrayList<>();

	@Implementation
	protected static void __staticInitializer__() {}

	private static synchronized void record(Object... call) {
		calls.add(call);
		System.out.println("ELib." + call[0] + Arrays.deepToString(Arrays.copyOfRange(call, 1, call.length)));
	}

	/** The arguments of the latest call of that name, or null when none arrived. */
	public static synchronized Object[] last(String name) {
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i)[0].equals(name))	return Arrays.copyOfRange(calls.get(i), 1, calls.get(i).length);
		}
		return null;
	}

	/** Forgets the calls so far; Robolectric keeps them from test to test. */
	public static synchronized void reset() {
		calls.clear();
	}

	@Implementation
	protected static void setPaths(String fs, String ro, String sds) { record("setPaths", fs, ro, sds); }

	@Implementation
	protected static void setSize(int width, int height) { record("setSize", width, height); }

	@Implementation
	protected static void init(String path, boolean retina, int scale, boolean landscape, Activity act) {
		record("init", path, retina, scale, landscape, act);
	}

	@Implementation
	protected static void touchesBegan(int i, float px, float py) { record("touchesBegan", i, px, py); }

	@Implementation
	protected static void touchesMoved(int i, float px, float py) { record("touchesMoved", i, px, py); }

	@Implementation
	protected static void touchesEnded(int i, float px, float py) { record("touchesEnded", i, px, py); }

	@Implementation
	protected static void callback(long udata, long cb) { record("callback", udata, cb); }

	@Implementation
	protected static void httpResponse(int respCode, byte[] r, long response) { record("httpResponse", respCode, r, response); }

	@Implementation
	protected static int respond(int tag, int action, int res) {
		record("respond", tag, action, res);
		return 0;
	}
}
