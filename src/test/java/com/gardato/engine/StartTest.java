/*
 * Checks that starting MainActivity hands the engine its storage paths, screen size and init
 * arguments, and what a second EActivity.init returns for each flag value. Touches dispatched to
 * the content frame's child reach the engine's touch calls with pointer id and coordinates.
 * Nothing here clears ShadowELib, so each assertion relies on last() returning the newest call of
 * its name.
 */
package com.gardato.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renlato.stringpull.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 1 and 2: the launcher activity starts the engine and hands it the touches. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startHandsPathsSizeAndInitToTheEngine() {
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		DisplayMetrics m = act.getResources().getDisplayMetrics();

		// The private rms directory comes first, then null, then the external files directory's
		// absolute path.
		assertArrayEquals(new Object[] {act.getDir("rms", 0).getPath(), null, act.getExternalFilesDir(null).getAbsolutePath()}, ShadowELib.last("setPaths"));
		assertArrayEquals(new Object[] {m.widthPixels, m.heightPixels}, ShadowELib.last("setSize"));
		// With default qualifiers the second argument, the large-screen flag, is false; densityDpi
		// is passed as the scale.
		assertArrayEquals(new Object[] {act.getPackageResourcePath(), false, m.densityDpi, true, act}, ShadowELib.last("init"));
		// The activity is already initialised. Calling init again with true returns false, and
		// with false returns true.
		assertFalse(EActivity.init(act, true));
		assertTrue(EActivity.init(act, false));
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenIsFlagged() {
		Robolectric.buildActivity(MainActivity.class).setup().get();
		// Under the large screen qualifier, init's second argument turns true.
		assertEquals(true, ShadowELib.last("init")[1]);
	}

	@Test
	public void touchesReachTheEngineWithPointerIdAndCoordinates() {
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Events are dispatched straight to this child, so they take the path the engine's touch
		// listener sees.
		View content = ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);

		content.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10f, 20f));
		assertArrayEquals(new Object[] {3, 10f, 20f}, ShadowELib.last("touchesBegan"));
		content.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 15f, 25f));
		assertArrayEquals(new Object[] {3, 15f, 25f}, ShadowELib.last("touchesMoved"));
		content.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 16f, 26f));
		assertArrayEquals(new Object[] {3, 16f, 26f}, ShadowELib.last("touchesEnded"));
		content.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 17f, 27f));
		// A cancel ends the touch the same way as an up.
		assertArrayEquals(new Object[] {3, 17f, 27f}, ShadowELib.last("touchesEnded"));
	}

	private static MotionEvent touch(int action, float x, float y) {
		MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
		// Pointer id 3 differs from pointer index 0, so the asserted 3 shows that the id is
		// passed, not the index.
		p.id = 3;
		MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
		c.x = x;
		c.y = y;
		return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] {p}, new MotionEvent.PointerCoords[] {c}, 0, 0, 1f, 1f, 0, 0, 0, 0);
	}
}
