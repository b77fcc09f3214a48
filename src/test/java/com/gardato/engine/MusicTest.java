/*
 * Checks the engine's background music calls against Robolectric's media player: loading an asset,
 * playing it to its end, looping, seeking, volume and stop, plus readApk's packed position of an
 * asset in the package. Each test starts from a fresh activity with an emptied ShadowELib record,
 * and every media source reports a one-second length. The player is unloaded after each test,
 * because bgload refuses while one is still loaded. Player state is read through the private
 * static mMediaPlayer field.
 */
package com.gardato.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;

import com.renlato.stringpull.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

/** Jobs 7 and 10: music from an asset, and an asset's place in the package. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

	private MainActivity act;

	@Before
	public void start() {
		// The record survives from test to test, so it is cleared first; otherwise last() could
		// return a call from an earlier test.
		ShadowELib.reset();
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The host's part: what the media decoder would find in a track of one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void unload() {
		// Without this, the next test's bgload would fail, because a second player is refused.
		EActivity.bgunload();
	}

	private static ShadowMediaPlayer player() throws Exception {
		// The field is static, so get(null) reads it. Renaming the field makes this throw
		// NoSuchFieldException.
		Field f = EActivity.class.getDeclaredField("mMediaPlayer");
		f.setAccessible(true);
		return shadowOf((MediaPlayer) f.get(null));
	}

	@Test
	public void musicPlaysToItsEndAndReportsIt() throws Exception {
		assertTrue(EActivity.bgload("music.wav"));
		EActivity.bgplay(false, 0);
		assertTrue(EActivity.bgisplaying());
		assertNull(ShadowELib.last("respond"));

		// Advancing the clock by 1000 ms reaches the one-second end, so completion fires and the
		// engine gets respond(11, 0, 0).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(EActivity.bgisplaying());
		assertArrayEquals(new Object[] {11, 0, 0}, ShadowELib.last("respond"));
	}

	@Test
	public void loadRefusesAMissingAssetAndASecondPlayer() {
		assertFalse(EActivity.bgload("missing.wav"));
		assertTrue(EActivity.bgload("music.wav"));
		// The asset exists, but a player is already loaded, so the load is refused until bgunload.
		assertFalse(EActivity.bgload("music.wav"));
		EActivity.bgunload();
		assertFalse(EActivity.bgisplaying());
		assertTrue(EActivity.bgload("music.wav"));
	}

	@Test
	public void loopingSeekVolumeAndStop() throws Exception {
		EActivity.bgload("music.wav");
		// Looping from 300 ms. bgSeek(-1) only reads the position. A real seek returns 0 and shows
		// up after the looper runs.
		EActivity.bgplay(true, 300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(300, EActivity.bgSeek(-1));
		assertEquals(0, EActivity.bgSeek(600));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(600, EActivity.bgSeek(-1));
		EActivity.bgvol(.5f);
		assertEquals(.5f, player().getLeftVolume(), 0f);
		assertEquals(.5f, player().getRightVolume(), 0f);

		// 1500 ms passes the one-second end, but looping keeps it playing and reports no end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(EActivity.bgisplaying());
		assertNull(ShadowELib.last("respond"));

		EActivity.bgstop();
		assertFalse(EActivity.bgisplaying());
		// bgstop leaves the player paused, not stopped or released.
		assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
	}

	@Test
	public void readApkPacksLengthAndOffset() throws Exception {
		AssetFileDescriptor fd = act.getAssets().openFd("music.wav");
		long v = EActivity.readApk("music.wav");
		// The high 32 bits carry the length (4044 bytes) and the low 32 bits the start offset. A
		// missing asset gives 0.
		assertEquals(4044, v >>> 32);
		assertEquals(fd.getStartOffset(), v & 0xffffffffL);
		assertEquals(0, EActivity.readApk("missing.wav"));
	}
}
