package com.gardato.modules;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DeviceInfo {

	private static final int DEVICEINFO_UNKNOWN = -1;

	// total memory in bytes, as the system reports it
	public static long getTotalMemory(Context c) {
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mem);
		return mem.totalMem;
	}

	// the highest cpuinfo_max_freq of all cores in KHz, DEVICEINFO_UNKNOWN when none can be read
	public static int getCPUMaxFreqKHz() {
		int max = DEVICEINFO_UNKNOWN;
		File[] cpus = new File("/sys/devices/system/cpu").listFiles();
		if (cpus == null)	return max;

		for (File cpu : cpus) {
			if (!cpu.getName().matches("cpu[0-9]+"))	continue;

			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(new File(cpu, "cpufreq/cpuinfo_max_freq")));
				max = Math.max(max, Integer.parseInt(in.readLine().trim()));
			} catch (Exception e) {
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {}
				}
			}
		}

		return max;
	}
}
