/*
 * Provides static platform services to the ELib engine. init must run first: it stores the
 * activity in mainapp, gives ELib the storage paths, screen size, density and package path, and
 * can route touch events to it. Sound effects run through one SoundPool whose arrays are indexed
 * by caller-chosen slot ids, and background music through a single MediaPlayer. HTTP requests run
 * on worker threads and report back through ELib.httpResponse, and dialogs run on the UI thread
 * and report button presses through ELib.callback. The other methods read device, locale, package
 * and version data, open store or web links, and copy text to the clipboard.
 */
package com.gardato.engine;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.gardato.modules.DeviceInfo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Every member is static, so the activity, sound slots and music player are shared by the whole
 * process rather than held per instance.
 */
public class EActivity {

	/**
	 * Set by init; most methods dereference it without a null check, so calling them before init
	 * throws a NullPointerException.
	 */
	public static Activity mainapp = null;

	private static final int SN_FB = 0;
	private static final int SN_TWITTER = 1;
	private static final int SN_GPLUS = 2;

	/**
	 * helper mode 14 reports this flag as 1 or 0.
	 */
	static boolean accelrot = false;
	/**
	 * Set to true by helper modes 2 and 3 when their first argument is 1.
	 */
	static boolean reinitIaps = false;
	
	/**
	 * Store deep-link prefixes; the package or product id is appended. Entries line up by index
	 * with WEB_URL, and rateApp uses index 0 of both.
	 */
	private static final String[] MARKET_URL = new String[] {
		"market://details?id=",
		"amzn://apps/android?p=",
		"samsungapps://ProductDetail/"
	};
	private static final String[] WEB_URL = new String[] {
		"http://play.google.com/store/apps/details?id=",
		"http://www.amazon.com/gp/mas/dl/android?p=",
		"http://www.samsungapps.com/appquery/appDetail.as?appId="
	};

	//////////////////////////////////////////////////////////////////////////////////
	//	STARTUP
	//////////////////////////////////////////////////////////////////////////////////

	// returns false only when the touch hook was installed
	public static boolean init(Activity act, boolean useHook) {
		// Stored before anything else because every later step here and every other method reaches
		// the activity through this field.
		mainapp = act;

		String fpath = null;

		try {
			// getDir creates the private "rms" directory if it is missing; on failure fpath stays
			// null and is passed to ELib as null.
			File fdir = mainapp.getDir("rms", Context.MODE_PRIVATE);
			if (fdir != null)	fpath = fdir.getPath();
		} catch (Exception e) {}

		String fpathEx = null;

        try {
            // getExternalFilesDir returns null when shared storage is unavailable, and fpathEx
            // then stays null.
            File loc = mainapp.getExternalFilesDir(null);
            if (loc != null)
                fpathEx = loc.getAbsolutePath();
        } catch (Exception e) {}

		ELib.setPaths(fpath, null, fpathEx);

		// The size constants are ordered small < normal < large < xlarge, so the >= test is true
		// for both large and xlarge layouts.
		boolean xl = (mainapp.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

		DisplayMetrics metrics = new DisplayMetrics();
		mainapp.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The pixel size comes from the default display in its current orientation and is passed
		// before ELib.init runs.
		ELib.setSize(metrics.widthPixels, metrics.heightPixels);
		ELib.init(mainapp.getPackageResourcePath(), xl, metrics.densityDpi, true, mainapp);

		boolean noHook = true;

		///////////////////////////////////////////////////////
		// install touch hook so that we can process touch events

		if (useHook) {
			try {
				ViewGroup contentFrame = mainapp.findViewById(android.R.id.content);

				if (contentFrame != null) {
					// The listener goes on the first child of the content frame, which is the
					// layout set by setContentView; without a child, noHook stays true.
					ViewGroup contentView = (ViewGroup) contentFrame.getChildAt(0);
	
					if (contentView != null) {
						contentView.setOnTouchListener(new View.OnTouchListener() {
							public boolean onTouch(View v, MotionEvent e) {
								// Masking strips the pointer-index bits. ACTION_POINTER_DOWN and
								// ACTION_POINTER_UP match no case, so only the first pointer's
								// touches reach ELib.
								int msk = e.getAction() & MotionEvent.ACTION_MASK;
		
								switch (msk) {
								case MotionEvent.ACTION_DOWN:
									ELib.touchesBegan(e.getPointerId(0), e.getX(), e.getY());
									break;
		
								case MotionEvent.ACTION_MOVE:
									// MOVE events carry all pointers, so index 0 is read
									// explicitly; the id and coordinates both come from the first
									// pointer.
									ELib.touchesMoved(e.getPointerId(0), e.getX(0), e.getY(0));
									break;
		
								// A cancelled gesture is reported as an ended touch so the engine
								// does not keep a touch that will never receive an UP.
								case MotionEvent.ACTION_CANCEL:
								case MotionEvent.ACTION_UP:
									ELib.touchesEnded(e.getPointerId(0), e.getX(), e.getY());
									break;
								}
		
								// Returning true consumes every event, so the content view's own
								// click and scroll handling never sees it.
								return true;
							}
						});
						noHook = false;
					}
				}
			} catch (Exception e) {}
		}

		return noHook;
	}

	//////////////////////////////////////////////////////////////////////////////////
	//	OPEN URL
	//////////////////////////////////////////////////////////////////////////////////

	public static void openURL(String url) {
		try {
			// Failures such as ActivityNotFoundException, when no app handles the URL, are
			// swallowed.
			mainapp.startActivity(intentForUrl(url));
		} catch (Exception e) {}
	}

	//////////////////////////////////////////////////////////////////////////////////
	//	VIBRATE
	//////////////////////////////////////////////////////////////////////////////////

	public static void vibrate(int len) {
		Vibrator v = (Vibrator) mainapp.getSystemService(Context.VIBRATOR_SERVICE);
		// len is the duration in milliseconds and widens to the long that vibrate takes.
		v.vibrate(len);
	}

	//////////////////////////////////////////////////////////////////////////////////
	//	SOCIAL
	//////////////////////////////////////////////////////////////////////////////////

	public static void share(int soc, String publisher, String title, String desc, String imgURL, boolean login) {
	}

	//////////////////////////////////////////////////////////////////////////////////
	//	ANALYTICS DUMMIES
	//////////////////////////////////////////////////////////////////////////////////

	public static int GPS(int mode, int tol, int qos) { return 0; }
	public static void MGoogleAnalytics(int anType, String str1, String str2, String str3, int num) {}
	public static void MCrashlytics(int anType, String str1, String str2, String str3, int num) {}
	public static void logEvent(String event, String[] params) {}
	public static void showKeyboard(boolean show) {}
	
	//////////////////////////////////////////////////////////////////////////////////
	//	CHECK FREE MEMORY
	//////////////////////////////////////////////////////////////////////////////////

	public static long getFreeMem() {
		// availMem is the memory available to the whole system in bytes, not a limit for this
		// process.
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		((ActivityManager) mainapp.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mem);
		return mem.availMem;
	}

	//////////////////////////////////////////////////////////////////////////////////
	//	SOUNDPOOL
	//////////////////////////////////////////////////////////////////////////////////

	private static SoundPool soundPool;

	/**
	 * Holds the playing stream id for each slot, as returned by SoundPool.play; 0 means no stream.
	 */
	private static int[] stream;
	/**
	 * Holds the sample id that SoundPool.load returned for each slot; 0 means nothing is loaded.
	 */
	private static int[] sids;
	/**
	 * Counts loads that have started but not finished. mscloadsound raises it before load, and the
	 * load listener or a failed load lowers it.
	 */
	private static int sndLoaded = 0;
	/**
	 * Records whether the caller wants the slot playing. It is kept even when no stream exists, so
	 * mscpaused can restart the sound on resume.
	 */
	private static boolean[] playing;
	/**
	 * Number of slots; every slot id passed to the msc methods must lie in 0..maxstreams-1.
	 */
	private static int maxstreams = 0;
	
	public static void mscinit(int sc) {
		// Only the first call with sc > 0 builds the pool, so the slot count is then fixed. Later
		// calls are ignored. If sc is 0, the arrays stay null and later slot calls throw.
		if (soundPool == null && sc > 0) {
			maxstreams = sc;
			stream = new int[sc];
			sids = new int[sc];
			playing = new boolean[sc];

			// API 21 and later use the builder with game/sonification attributes; older versions
			// use the constructor with the music stream and quality 0.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AudioAttributes aa = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();

				soundPool = new SoundPool.Builder()
					.setAudioAttributes(aa)
					.setMaxStreams(sc)
					.build();
			} else {
				soundPool = new SoundPool(sc, AudioManager.STREAM_MUSIC, 0);
			}

			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool pool, int sampleId, int status) {
					// The count drops whatever the status is, so a sample that fails to decode
					// still releases the wait in mscloadsound.
					sndLoaded--;
				}
			});
		}
	}
	
	public static void mscclear() {
		if (soundPool == null) return;
		// mscstop only mutes and clears the playing flag, so the pool's streams keep their ids
		// after clearing.
		for (int i = 0; i < maxstreams; i++)	mscstop(i);
	}
	
	/**
	 * Blocks the caller until the count of pending loads reaches zero, including loads started by
	 * other threads. The sid argument is the slot index, and the sample id is stored in that slot.
	 */
	public static void mscloadsound(int sid, String filename) {
		sndLoaded++;
		playing[sid] = false;

		AssetFileDescriptor fd = null;

		try {
			fd = mainapp.getAssets().openFd(filename);
			// Priority 1 is passed to load; the returned sample id makes the slot playable once
			// loading completes.
			sids[sid] = soundPool.load(fd, 1);
		} catch (Exception e) {
			// Undoes the increment when openFd or load throws, because no completion callback will
			// follow and the wait loop would never end.
			sndLoaded--;
		} finally {
			if (fd != null) {
				try {
					fd.close();
				} catch (Exception e) {}
			}
		}

		// wait until all pending loads have completed
		while (sndLoaded > 0) {
			try {
				// Polls every 50 ms; an InterruptedException is ignored, so an interrupt does not
				// end the wait.
				Thread.sleep(50);
			} catch (Exception e) {}
		}
	}
	
	public static void mscpaused(boolean pause) {
		// Does nothing while any load is pending, the same guard that mscplay, mscstop, mscvolume
		// and mscpitch use.
		if (soundPool == null || sndLoaded != 0) return;
		if (pause) {
			for (int i = 0;	i < maxstreams; i++) {
				// must reset!!!
				if (stream[i] != 0) {
					// stop frees the stream, and zeroing it lets the resume branch and mscplay
					// start a new stream later.
					soundPool.stop(stream[i]);
					stream[i] = 0;
				}
			}
		} else {
			for (int i = 0; i < maxstreams; i++) {
				// must resume it!!!
				if (stream[i] == 0 && sids[i] != 0 && playing[i]) {
					// Arguments are left and right volume 0, priority 0, loop -1 (loop forever)
					// and rate .99. The sound starts silent and is heard only after mscvolume
					// raises it.
					stream[i] = soundPool.play(sids[i], 0, 0, 0, -1, .99f);
				}
			}
		}
	}

	public static void mscunload(int sid) {
		playing[sid] = false;

		// With no sample loaded, only the playing flag is cleared.
		if (sids[sid] == 0)	return;

    	if (stream[sid] != 0) {
    		soundPool.stop(stream[sid]);
    		stream[sid] = 0;
    	}

    	// After unloading, both ids are 0 and the slot can take a new sample from mscloadsound.
    	soundPool.unload(sids[sid]);
    	sids[sid] = 0;
	}

	public static void mscplay(int sid) {
		playing[sid] = true;
		// A new stream starts only when the slot has none. A slot muted by mscstop keeps its
		// looping stream, so calling play again only sets the flag, and mscvolume must then
		// restore the volume.
		if (stream[sid] == 0 && sids[sid] != 0 && sndLoaded == 0) {
    		stream[sid] = soundPool.play(sids[sid], 0, 0, 0, -1, .99f);
    	}
	}

	public static void mscstop(int sid) {
		playing[sid] = false;

		if (stream[sid] != 0 && sndLoaded == 0) {
			// Mutes rather than stops: the looping stream keeps running silently and keeps its id
			// in stream[sid].
			soundPool.setVolume(stream[sid], 0f, 0f);
    	}
	}

	public static void mscvolume(int sid, float vol) {
		if (stream[sid] != 0 && sndLoaded == 0) {
			// A slot that is not flagged playing is forced to 0 so it stays silent, and louder
			// values are capped at .99. For example, 1.5 becomes .99, and any value becomes 0
			// after mscstop.
			vol = playing[sid] ? vol : 0f;
			if (vol > .99f)	vol = .99f;
			soundPool.setVolume(stream[sid], vol, vol);
		}
	}
	
	public static void mscpitch(int sid, float pitch) {
		if (stream[sid] != 0 && sndLoaded == 0) {
			// An exact 1.0 becomes .99, matching the rate given at play. Other values go to
			// setRate unchanged, and SoundPool limits them to its 0.5–2.0 range.
			if (pitch == 1f)	pitch = .99f;
			soundPool.setRate(stream[sid], pitch);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	//	MEDIAPLAYER
	//////////////////////////////////////////////////////////////////////////////////

	private static MediaPlayer mMediaPlayer = null;

	public static void bgstop() {
		if (null == mMediaPlayer)	return;

		if (mMediaPlayer.isPlaying()) {
			// Pauses rather than stops, so a later bgplay resumes from the same position without
			// preparing again.
			mMediaPlayer.pause();
		}
	}

	public static void bgplay(boolean looping, int pos) {
		if (null == mMediaPlayer)	return;

		mMediaPlayer.setLooping(looping);
		// A pos of 0 or less keeps the current position, so bgplay(looping, 0) after bgstop
		// resumes where the music paused.
		if (pos > 0) {
			mMediaPlayer.seekTo(pos);
		}

		mMediaPlayer.start();
	}

	public static int bgSeek(int pos) {
		if (null == mMediaPlayer)	return 0;
		// -1 is a query that returns the position in milliseconds; any other value seeks and
		// returns 0.
		if (pos == -1)	return mMediaPlayer.getCurrentPosition();
		mMediaPlayer.seekTo(pos);
		return 0;
	}

	public static boolean bgload(String filename) {
		// Refuses while a track is loaded, returning false as it does on failure; the caller must
		// call bgunload first.
		if (mMediaPlayer != null) return false;

		boolean success = false;
		mMediaPlayer = new MediaPlayer();
		AssetFileDescriptor fd = null;
		try {
			fd = mainapp.getAssets().openFd(filename);
			mMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			// The stream type must be set before prepare to take effect.
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// MediaPlayer calls this only when playback reaches the end without looping;
					// the engine is notified through ELib.respond.
					ELib.respond(11, 0, 0);
				}
			});

			// Synchronous prepare blocks the calling thread until the asset is ready to play.
			mMediaPlayer.prepare();
			fd.close();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the player is released and nulled, so later bg calls do nothing and
			// bgload can be tried again.
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} finally {
			if (fd != null) {
				try {
					fd.close();
				} catch (Exception e) {}
			}
		}

		return success;
	}

	public static void bgvol(float vol) {
		if (null == mMediaPlayer)	return;
		mMediaPlayer.setVolume(vol, vol);
	}

	public static boolean bgisplaying() {
		return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
	}

	public static void bgunload() {
		if (null == mMediaPlayer)	return;

		// stop is called only from the playing state, while release is valid from any state.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}

		mMediaPlayer.release();
		mMediaPlayer = null;
	}

	//////////////////////////////////////////////////////////////////////////////////
	//	HTTP POST
	//////////////////////////////////////////////////////////////////////////////////

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) mainapp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Reports only that the active network is connected, not that a given server can be
		// reached.
		return netInfo != null && netInfo.isConnected();
	}

	private static URL myURL(String surl) {
		URL ret = null;
		try {
			String decoded = URLDecoder.decode(surl, "UTF-8");
			URL url = new URL(decoded);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			ret = uri.toURL();
		} catch (Exception ex1) {
			try {
				ret = new URL(surl);
			} catch (Exception e) {}
		}

		return ret;
	}

	/**
	 * Runs the request on a new thread and passes ELib.httpResponse the status code, the body and
	 * the caller's response token. The status is 0 if the request failed before a response, and
	 * the body is null unless the status is 200 with a known length.
	 */
	public static void httpPost(final String urlStr, final long response, final byte[] data, final int flags) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				HttpURLConnection urlConnection = null;
				DataInputStream stream = null;
				byte[] buffer = null;
				int respCode = 0;

				try {
					// A null URL from myURL makes openConnection throw; the outer catch leaves
					// respCode at 0.
					URL url = myURL(urlStr);

					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(60 * 1000);
					urlConnection.setReadTimeout(60 * 1000);
					urlConnection.setUseCaches(false);
					urlConnection.setDoInput(true);

					// Setting doOutput makes HttpURLConnection send a POST. Without a body the
					// request stays a GET.
					if (data != null) {
						// Bit 1 takes precedence over bit 16, and octet-stream is the default. For
						// example, flags 17 send form-urlencoded.
						if ((flags & 1) != 0)			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						else if ((flags & 16) != 0)		urlConnection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
						else							urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
						urlConnection.setRequestProperty("Content-Length", Integer.toString(data.length));
						urlConnection.setDoOutput(true);

						OutputStream os = null;

						try {
							os = urlConnection.getOutputStream();
							os.write(data);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (os != null) {
								try {
									os.close();
								} catch (Exception ee) {}
							}
						}
					} else {
						urlConnection.setDoOutput(false);
					}

					// getResponseCode sends the request and reads the status line; it returns -1
					// if the reply is not valid HTTP.
					respCode = urlConnection.getResponseCode();

					// Only a 200 body is read; any other status reaches the callback with a null
					// buffer.
					if (respCode == HttpURLConnection.HTTP_OK) {
						InputStream in = null;

						try {
							in = urlConnection.getInputStream();
							stream = new DataInputStream(in);

							int count = urlConnection.getContentLength();
							// getContentLength returns -1 when the header is absent. The same
							// header is then parsed directly, and when it is missing the parse
							// throws, the catch below runs and no body is read.
							if (count <= 0)	count = Integer.parseInt(urlConnection.getHeaderField("Content-Length"));

							if (count > 0) {
								buffer = new byte[count];
								// readFully reads exactly count bytes or throws EOFException if
								// the stream ends first.
								stream.readFully(buffer, 0, count);
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (stream != null) {
								try {
									stream.close();
								} catch (Exception ee){}
							}

							if (in != null) {
								try {
									in.close();
								} catch (Exception ee){}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Called on the worker thread, not the UI thread.
				ELib.httpResponse(respCode, buffer, response);
			}
		});

		// Bit 2 takes precedence over bit 4, and normal priority is the default.
		if ((flags & 2) != 0)	t.setPriority(Thread.MIN_PRIORITY);
		else if ((flags & 4) != 0)	t.setPriority(Thread.MAX_PRIORITY);
		else	t.setPriority(Thread.NORM_PRIORITY);

		t.start();
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	//	READ
	//////////////////////////////////////////////////////////////////////////////////

	public static long readApk(String filename) {
		// Packs the asset's length into the high 32 bits and its start offset inside the APK into
		// the low 32 bits. For example, length 0x1000 and offset 0x2000 give 0x0000100000002000.
		// The caller splits them with v >>> 32 and v & 0xFFFFFFFFL. openFd works only for assets
		// stored uncompressed, so it returns 0 for other assets.
		long v = 0;
		AssetFileDescriptor fd = null;
		try {
			fd = mainapp.getAssets().openFd(filename);
			if (fd != null) {
				v = (fd.getLength() << 32) | fd.getStartOffset();
			}
		} catch (Exception e) {
			Log.v("readApk", "readApk:" + filename + " error:" + e);
		} finally {
			if (fd != null) {
				try {
					fd.close();
				} catch (Exception ee) {}
			}
		}
		
		return v;
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	//	HTTP DOWNLOAD
	//////////////////////////////////////////////////////////////////////////////////

	private static URL toURL(String surl) {
		// Performs the same decode-and-requote as myURL, with the same fallback to the raw string
		// and null on failure.
		URL ret = null;
		try {
			String decoded = URLDecoder.decode(surl, "UTF-8");
			URL url = new URL(decoded);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			ret = uri.toURL();
		} catch (Exception ex1) {
			try {
				ret = new URL(surl);
			} catch (Exception e) {}
		}

		return ret;
	}

	/**
	 * Returns true only after the whole body has been copied to file. On failure it returns false,
	 * and bytes already written stay in the file.
	 */
	private static boolean downloadFile(String urlStr, File file) {
		boolean ret = false;

		if (file != null && urlStr != null) {
			InputStream in = null;
			OutputStream out = null;

			try {
				URL url = toURL(urlStr);

				URLConnection connection = url.openConnection();
				connection.connect();

				in = new BufferedInputStream(url.openStream());
				out = new FileOutputStream(file);

				// Copies in 1 KB chunks; read returns -1 at end of stream.
				byte data[] = new byte[1024];
				int count;

				while ((count = in.read(data)) != -1) {
					out.write(data, 0, count);
				}

				out.flush();
				ret = true;
			} catch (Exception e) {
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {}
				}

				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {}
				}
			}
		}

		return ret;
	}

	//////////////////////////////////////////////////////////////////////////////////
	//	GENERAL INFO
	//////////////////////////////////////////////////////////////////////////////////

	public static String getOS() {
		// A user-facing version string, while getOSint returns the numeric API level.
		return android.os.Build.VERSION.RELEASE;
	}

	public static int getOSint() {
		return android.os.Build.VERSION.SDK_INT;
	}

    /**
     * Used both as the preferences file name and as the key inside it.
     */
    private static final String PREF_UNIQUE_ID = "GRZ_UDID";
    private static String uniqueID = null;

    /**
     * synchronized so two first calls cannot create two different ids. The id is created once,
     * written with a synchronous commit, and cached in uniqueID. It lasts until the app's data is
     * cleared or the app is reinstalled.
     */
    public synchronized static String getInstallUDID(Context context) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.commit();
            }
        }

        return uniqueID;
    }

    public static String getUDID() {
        // Uses the activity; the Application overload below can run before init.
        return getInstallUDID(mainapp);
    }

    public static String getUDID(Application app) {
		return getInstallUDID(app);
    }
    
    public static String getLocale() {
		// For example, "en_US" becomes "en_us".
		return Locale.getDefault().toString().toLowerCase();
    }

    public static String getCountry() {
		// Returns the upper-case region code of the default locale, or an empty string when the
		// locale has no region.
		return Locale.getDefault().getCountry();
    }
    
    public static int getVersion() {
    	int ret = 0;
    	try {
			PackageInfo infos = mainapp.getPackageManager().getPackageInfo(mainapp.getPackageName(), 0);
			// versionCode is 0 when the package lookup fails, and getAppVersion returns null in
			// the same case.
			ret = infos.versionCode;
    	} catch (Exception e) {
			e.printStackTrace();
		}

    	return ret;
    }

    public static String getAppVersion() {
    	String ret = null;
    	try {
			PackageInfo infos = mainapp.getPackageManager().getPackageInfo(mainapp.getPackageName(), 0);
			ret = infos.versionName;
    	} catch (Exception e) {
			e.printStackTrace();
		}

    	return ret;
    }

    public static int getRam() {
    	// Divides the DeviceInfo value by 1048576 (1024 × 1024); for example, 3221225472 gives
    	// 3072.
    	return Math.round(DeviceInfo.getTotalMemory(mainapp) / 1048576L);
    }

    public static int getCPU() {
    	// Divides the DeviceInfo value by 1000; for example, 1800000 gives 1800.
    	return Math.round(DeviceInfo.getCPUMaxFreqKHz() / 1000);
    }

    public static String getDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        // startsWith is case-sensitive. Manufacturer "acme" with model "acme X1" gives "Acme X1",
        // and model "X1" gives "Acme X1" as well.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character is upper-cased. Null or empty input gives "", and input that
     * already starts upper-case is returned as is.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }

        char first = s.charAt(0);

        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

	//////////////////////////////////////////////////////////////////////////////////
	//	ALERT
	//////////////////////////////////////////////////////////////////////////////////

	public static void showAlert(final String title, final String txt, final String but1, final String but2, final long call1, final long call2, final long callCancel) {
		// Dialogs must be built and shown on the UI thread, so any thread can call showAlert.
		mainapp.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder adb = new AlertDialog.Builder(mainapp);

				if (title != null) {
					adb.setTitle(title);
				}

				if (txt != null) {
					adb.setMessage(txt);
				}

				adb.setCancelable(true);
				adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {}

                        // callCancel fires on back press or an outside tap only when a first
                        // button exists; dialogs with no but1 cancel without any callback.
                        if (but1 != null) {
							ELib.callback(callCancel, 0);
	                    }
					}
				});

				if (but1 != null) {
					// but1 becomes the negative button and but2 the positive one; each passes its
					// own id to ELib.callback with 0.
					adb.setNegativeButton(but1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
	                        try {
	                            dialog.dismiss();
	                        } catch (Exception e) {}
	                        ELib.callback(call1, 0);
						}
					});
				}

				if (but2 != null) {
					adb.setPositiveButton(but2, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
	                        try {
	                            dialog.dismiss();
	                        } catch (Exception e) {}
	                        ELib.callback(call2, 0);
						}
					});
				}

				AlertDialog alert = adb.create();
				alert.show();
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////
	//	MISC HELPERS
	//////////////////////////////////////////////////////////////////////////////////

	private static final int GOOGLEPLUS_REQUEST_CODE = 5002;
	private static final int RC_UNUSED = 5001;
	private static final int TWEET_COMPOSER_REQUEST_CODE = 5000;

	/**
	 * Dispatches on mode and returns 0 for unknown modes; only modes 14 and 15 can return anything
	 * else.
	 */
	public static int helper(int mode, int first, int second) {

		switch (mode) {
		case 11:
			// A request only; the VM may ignore it.
			System.gc();
			break;

		case 14:
			return accelrot ? 1 : 0;

		case 2:
		case 3: {
			if (first == 1)	reinitIaps = true;
			rateApp();
			}
			break;

		case 15:
			// returns 1 when audio focus was not granted
			AudioManager am = (AudioManager) mainapp.getSystemService(Activity.AUDIO_SERVICE);
			if (am != null) {
				// The null listener means later focus losses are not reported. If no AudioManager
				// is available, the mode returns 0.
				int result = am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					return 1;
				}
			}

			break;
		}

		return 0;
	}

	public static void rateApp() {
		String pn = mainapp.getPackageName();
		try {
			Intent intent = intentForUrl(MARKET_URL[0] + pn);
			mainapp.startActivity(intent);
		} catch (Exception e1) {
			try {
				Intent intent = intentForUrl(WEB_URL[0] + pn);
				mainapp.startActivity(intent);
			} catch (Exception e2) {
			}
		}
	}

	private static Intent intentForUrl(String url) {
		// Uri.parse does no validation, so a malformed URL fails only when startActivity runs.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		// NO_HISTORY keeps the opened activity off the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		return intent;
	}

	public static int getSec() {
		int crc = -1;

		try {
			// Only the first signing certificate is hashed.
			Signature[] sigs = mainapp.getPackageManager().getPackageInfo(mainapp.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			Signature sig = sigs[0];
			byte[] raw_cert = sig.toByteArray();
	
			CRC32 zcrc = new CRC32();
			zcrc.update(raw_cert);
			// The cast keeps the CRC's low 32 bits, so the result can be negative, and a CRC of
			// 0xFFFFFFFF gives the same -1 as failure.
			crc = (int) zcrc.getValue();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return crc;
	}

    @SuppressWarnings("deprecation")
	public static void copyToClipboard(String str) {
        // Before API 11, only the text-only android.text.ClipboardManager exists; later versions
        // use ClipData with the label "Copied Text".
        if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.HONEYCOMB) {
        	android.text.ClipboardManager clipboard = (ClipboardManager) mainapp.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(str);
        } else {
        	android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mainapp.getSystemService(Context.CLIPBOARD_SERVICE);
        	ClipData clip = ClipData.newPlainText("Copied Text", str);
        	clipboard.setPrimaryClip(clip);
        }
	}

    public static boolean isActivityExists(String activityName) {
        // activityName must be a full class name; it is resolved against this app's own package.
        final ComponentName compName = new ComponentName(mainapp.getApplicationContext(), activityName);
        ActivityInfo activityInfo = null;
        try {
            // Throws NameNotFoundException when the activity is not declared in this app's
            // manifest, which gives false.
            activityInfo = mainapp.getPackageManager().getActivityInfo(compName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return (activityInfo != null);
    }

    public static boolean isPackageExists(String packageName) {
    	try {
	        // Any installed package counts. On API 30 and later, package visibility rules can hide
	        // installed apps, and this then returns false.
	        ApplicationInfo info = mainapp.getPackageManager().getApplicationInfo(packageName, 0);
	        return info != null;
    	} catch (Exception e) {}
    	return false;
    }

}
