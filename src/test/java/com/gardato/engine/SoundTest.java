/*
 * Checks the sound effect slots. mscinit(4) sets up the slots, mscloadsound puts an asset's sample
 * in a slot, and play, volume, pitch, stop, pause and unload reach the SoundPool, where Device
 * logs them. Loads finish at once with rising sample ids through ShadowAssetSoundPool. Each play
 * gets the next stream number from the static lastStream. Sample ids are read from the private
 * static sids array, indexed by slot.
 */
package com.gardato.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.media.SoundPool;

import com.renlato.stringpull.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Job 6: sound effects from assets. The device's pool is watched through a recording shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTest.Device.class)
public class SoundTest {

	/**
	 * log and lastStream are static and outlive each test. lastStream is never reset, so tests
	 * work out stream ids relative to it, never as fixed numbers.
	 */
	@Implements(SoundPool.class)
	public static class Device extends ShadowAssetSoundPool {
		static final List<String> log = new ArrayList<>();
		static int lastStream = 0;

		@Implementation
		protected int _play(int sample, float left, float right, int priority, int loop, float rate, int playerIId) {
			log.add("play " + sample + " " + left + " " + right + " " + loop + " " + rate);
			// Pre-increment makes the first stream 1, so a returned stream is never 0.
			return ++lastStream;
		}

		@Implementation
		protected void _setVolume(int stream, float left, float right) { log.add("volume " + stream + " " + left + " " + right); }

		@Implementation
		protected void setRate(int stream, float rate) { log.add("rate " + stream + " " + rate); }

		@Implementation
		protected void stop(int stream) { log.add("stop " + stream); }

		@Implementation
		protected boolean unload(int sample) {
			log.add("unload " + sample);
			return true;
		}
	}

	@Before
	public void start() {
		Robolectric.buildActivity(MainActivity.class).setup();
		EActivity.mscinit(4);
		// Cleared after mscinit and the activity start, so the log holds only this test's pool
		// calls.
		Device.log.clear();
	}

	private static int sample(int slot) throws Exception {
		Field sids = EActivity.class.getDeclaredField("sids");
		sids.setAccessible(true);
		return ((int[]) sids.get(null))[slot];
	}

	@Test
	public void soundEffectsLoadPlayAndUnload() throws Exception {
		EActivity.mscloadsound(0, "click.wav");
		EActivity.mscloadsound(1, "pop.wav");
		EActivity.mscloadsound(2, "missing.wav");
		int click = sample(0), pop = sample(1);
		assertNotEquals(0, click);
		assertNotEquals(click, pop);
		EActivity.mscplay(2);
		// Playing the slot whose asset was missing makes no pool call at all.
		assertEquals(new ArrayList<>(), Device.log);

		EActivity.mscplay(1);
		int stream = Device.lastStream;
		EActivity.mscvolume(1, 1.5f);
		EActivity.mscpitch(1, 1f);
		EActivity.mscpitch(1, 1.5f);
		EActivity.mscstop(1);
		EActivity.mscvolume(1, .5f);
		EActivity.mscplay(1);
		EActivity.mscunload(1);
		EActivity.mscunload(0);
		// The play starts muted and looping (-1) at rate 0.99. Volume 1.5 and pitch 1 both reach
		// the pool as 0.99, while pitch 1.5 passes as 1.5. Stopping mutes the stream but keeps it.
		// The later volume and play add only one more muted entry. Unloading a played slot stops
		// its stream before unloading the sample; the never-played slot 0 is only unloaded.
		assertEquals(List.of(
			"play " + pop + " 0.0 0.0 -1 0.99",
			"volume " + stream + " 0.99 0.99",
			"rate " + stream + " 0.99",
			"rate " + stream + " 1.5",
			"volume " + stream + " 0.0 0.0",
			"volume " + stream + " 0.0 0.0",
			"stop " + stream,
			"unload " + pop,
			"unload " + click), Device.log);
	}

	@Test
	public void pauseStopsAndResumesOnlyThePlayingSlots() throws Exception {
		EActivity.mscloadsound(0, "click.wav");
		EActivity.mscloadsound(1, "pop.wav");
		EActivity.mscplay(0);
		EActivity.mscplay(1);
		// Streams are numbered in play order, so the click's stream is one below the pop's.
		int click = sample(0), first = Device.lastStream - 1, second = Device.lastStream;
		// Slot 1 is stopped, that is muted, before the pause, so it is no longer playing.
		EActivity.mscstop(1);
		Device.log.clear();

		EActivity.mscpaused(true);
		EActivity.mscpaused(false);
		EActivity.mscclear();
		// Pausing stops both streams, the muted one too. Resuming plays again, muted, only the
		// slot that was still playing. mscclear adds nothing further to the log.
		assertEquals(List.of(
			"stop " + first,
			"stop " + second,
			"play " + click + " 0.0 0.0 -1 0.99",
			"volume " + Device.lastStream + " 0.0 0.0"), Device.log);
		EActivity.mscunload(0);
		EActivity.mscunload(1);
	}
}
