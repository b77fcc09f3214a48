package com.gardato.engine;

import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;

/**
 * Device stand-in for SoundPool's native loader, which Robolectric leaves empty: a load from a
 * file descriptor (an asset) gets a new sample id and is reported loaded, at once, to the listener
 * that was set. Everything else is Robolectric's own ShadowSoundPool.
 */
@Implements(SoundPool.class)
public class ShadowAssetSoundPool extends ShadowSoundPool {

	@RealObject
	private SoundPool pool;
	private SoundPool.OnLoadCompleteListener listener;
	private int lastSample = 0;

	@Override
	@Implementation
	protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
		super.setOnLoadCompleteListener(listener);
		this.listener = listener;
	}

	@Implementation
	protected int _load(FileDescriptor fd, long offset, long length, int priority) {
		int sample = ++lastSample;
		if (listener != null)	listener.onLoadComplete(pool, sample, 0);
		return sample;
	}
}
