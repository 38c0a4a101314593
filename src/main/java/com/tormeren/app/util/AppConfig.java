/*
 * Holds process-wide static state: icon cache and temp icon folders under external storage, a
 * shared unzip progress value, and two maps keyed by file path. Both folders are created once,
 * when the class is first loaded.
 */
package com.tormeren.app.util;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;

public class AppConfig {
	public static String iconCacheDir = Environment.getExternalStorageDirectory().getPath() + "/tormeren/icon/";
	public static String tempIconDir = Environment.getExternalStorageDirectory().getPath() + "/tormeren/temp/";
	public static long unzipProgress = 0;
	public static HashMap<String, Integer> cachedFiles = new HashMap<String, Integer>();
	public static HashMap<String, Integer> pendingFiles = new HashMap<String, Integer>();

	static {
		// mkdirs creates any missing parent folders and only returns false, without throwing, if
		// the folder already exists or cannot be made.
		new File(iconCacheDir).mkdirs();
		new File(tempIconDir).mkdirs();
	}
}
