/*
 * Checks what the engine asks of the system: URLs, vibration, memory, device and app facts, alerts
 * answered through callback, helper modes, rating, the signing checksum, the clipboard and
 * activity and package lookups. Each test builds a fresh activity and clears the ShadowELib
 * record. Started intents are read back one at a time from the activity's shadow queue.
 */
package com.gardato.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;

import com.renlato.stringpull.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.CRC32;

/** Jobs 3, 4, 5 and 12 to 18: what the engine asks of the system. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {

	private static final String PACKAGE = "com.renlato.stringpull";

	private MainActivity act;

	@Before
	public void start() {
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowELib.reset();
	}

	private Intent started() {
		// Each call takes the next started intent off the queue, so consecutive calls see
		// consecutive starts.
		return shadowOf(act).getNextStartedActivity();
	}

	@Test
	public void openUrlStartsAViewIntent() {
		EActivity.openURL("http://example.com/a");
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://example.com/a"), intent.getData());
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, intent.getFlags());
	}

	@Test
	public void vibrateRunsForTheGivenTime() {
		EActivity.vibrate(120);
		Vibrator vibrator = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(120, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void memoryFiguresComeFromTheSystem() {
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		mem.availMem = 123456789L;
		mem.totalMem = 3221225472L;
		shadowOf((ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mem);
		assertEquals(123456789L, EActivity.getFreeMem());
		// getFreeMem returns bytes unchanged, and getRam returns MiB: 3221225472 / 1048576 = 3072.
		assertEquals(3072, EActivity.getRam());
	}

	@Test
	public void deviceAndAppFacts() throws Exception {
		assertEquals(Build.VERSION.RELEASE, EActivity.getOS());
		assertEquals(35, EActivity.getOSint());
		String udid = EActivity.getUDID();
		assertEquals(udid, EActivity.getUDID());
		// The UDID is stored under GRZ_UDID in preferences of the same name, and a second call
		// returns the same value.
		assertEquals(udid, act.getSharedPreferences("GRZ_UDID", Context.MODE_PRIVATE).getString("GRZ_UDID", null));
		Locale.setDefault(new Locale("fr", "CA"));
		// Language and country are joined by an underscore and lowercased, so fr_CA becomes fr_ca.
		// getCountry keeps the country's case.
		assertEquals("fr_ca", EActivity.getLocale());
		assertEquals("CA", EActivity.getCountry());
		assertEquals(1248, EActivity.getVersion());
		assertEquals("1.2.4.8", EActivity.getAppVersion());

		// The highest core frequency that this machine's cpufreq files give, in MHz; 0 without them.
		int khz = -1;
		// Reads the files as DeviceInfo.getCPUMaxFreqKHz does and skips unreadable ones. With
		// none, -1 / 1000 is 0 in integer division. For example, 2400000 kHz gives 2400.
		File[] cpus = new File("/sys/devices/system/cpu").listFiles((dir, name) -> name.matches("cpu[0-9]+"));
		for (File cpu : cpus) {
			File max = new File(cpu, "cpufreq/cpuinfo_max_freq");
			if (max.canRead())	khz = Math.max(khz, Integer.parseInt(Files.readString(max.toPath()).trim()));
		}
		assertEquals(khz / 1000, EActivity.getCPU());

		ShadowBuild.setManufacturer("acme");
		ShadowBuild.setModel("acme X1");
		// The manufacturer is capitalised and placed before a model that lacks it. A model already
		// starting with it is not doubled, so both "acme X1" and "X1" give "Acme X1".
		assertEquals("Acme X1", EActivity.getDeviceName());
		ShadowBuild.setModel("X1");
		assertEquals("Acme X1", EActivity.getDeviceName());
	}

	@Test
	public void alertButtonsAndCancelReachTheEngine() {
		EActivity.showAlert("Title", "Text", "No", "Yes", 1, 2, 3);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Title", shadowOf(dialog).getTitle());
		assertEquals("Text", shadowOf(dialog).getMessage());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The callback goes through the main looper, so the looper must run before the record
		// shows it.
		shadowOf(Looper.getMainLooper()).idle();
		// Each answer passes its own value: the negative button 1, the positive button 2, a cancel
		// 3, and 0 as the second argument.
		assertArrayEquals(new Object[] {1L, 0L}, ShadowELib.last("callback"));

		EActivity.showAlert("Title", "Text", "No", "Yes", 1, 2, 3);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new Object[] {2L, 0L}, ShadowELib.last("callback"));

		EActivity.showAlert("Title", "Text", "No", null, 1, 2, 3);
		ShadowAlertDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new Object[] {3L, 0L}, ShadowELib.last("callback"));

		// Cleared so the earlier cancel's callback cannot satisfy the null check below.
		ShadowELib.reset();
		EActivity.showAlert(null, "Text", null, "Yes", 1, 2, 3);
		ShadowAlertDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// With a null title, cancelling reaches no callback.
		assertNull(ShadowELib.last("callback"));
	}

	@Test
	public void helperModes() {
		// Mode 11 returns 0 and mode 14 returns accelrot as 1 or 0. Mode 2 opens the market page
		// and leaves reinitIaps false, while mode 3 with 1 sets it and opens the same page. Mode
		// 15 returns 1 only when the audio focus request fails. Mode 99 returns 0.
		assertEquals(0, EActivity.helper(11, 0, 0));
		EActivity.accelrot = true;
		assertEquals(1, EActivity.helper(14, 0, 0));
		EActivity.accelrot = false;
		assertEquals(0, EActivity.helper(14, 0, 0));

		EActivity.reinitIaps = false;
		assertEquals(0, EActivity.helper(2, 0, 0));
		assertFalse(EActivity.reinitIaps);
		assertEquals("market://details?id=" + PACKAGE, started().getDataString());
		EActivity.helper(3, 1, 0);
		assertTrue(EActivity.reinitIaps);
		assertEquals("market://details?id=" + PACKAGE, started().getDataString());

		assertEquals(0, EActivity.helper(15, 0, 0));
		shadowOf((AudioManager) act.getSystemService(Context.AUDIO_SERVICE)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		assertEquals(1, EActivity.helper(15, 0, 0));
		assertEquals(0, EActivity.helper(99, 1, 1));
	}

	@Test
	public void rateAppFallsBackToTheWebPage() {
		String web = "http://play.google.com/store/apps/details?id=" + PACKAGE;
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		// With activity checks on and a browser resolving the web page, rateApp opens the http
		// store page instead of the market link.
		shadowOf(act.getApplication()).checkActivities(true);

		EActivity.rateApp();
		assertEquals(web, started().getDataString());
	}

	@Test
	public void getSecIsTheCrcOfTheSigningCertificate() {
		byte[] cert = {1, 2, 3, 4, 5};
		shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signatures = null;
		// Null signatures give -1.
		assertEquals(-1, EActivity.getSec());

		shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signatures = new Signature[] {new Signature(cert)};
		CRC32 crc = new CRC32();
		crc.update(cert);
		// The CRC32 of the first signature's bytes, cast to int, so it can come out negative.
		assertEquals((int) crc.getValue(), EActivity.getSec());
	}

	@Test
	public void copyToClipboardSetsThePrimaryClip() {
		EActivity.copyToClipboard("copied");
		ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void activityAndPackageExistence() {
		assertTrue(EActivity.isActivityExists(MainActivity.class.getName()));
		// A class name with no matching activity gives false.
		assertFalse(EActivity.isActivityExists(PACKAGE + ".Missing"));
		assertTrue(EActivity.isPackageExists(PACKAGE));
		assertFalse(EActivity.isPackageExists("com.example.missing"));
	}
}
