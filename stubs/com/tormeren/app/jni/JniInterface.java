// Stand-in for the native engine library behind this JNI class, which is not part of this project.
package com.tormeren.app.jni;

import android.util.Log;

import java.io.File;

public class JniInterface {
	// the size of a file, or of all files below a folder
	public static long getFileSizes(String path) {
		File f = new File(path);
		if (!f.isDirectory())
			return f.length();
		long size = 0;
		File[] files = f.listFiles();
		if (files != null)
			for (File child : files)
				size += getFileSizes(child.getPath());
		return size;
	}

	// the store server is not here to list any package: "" makes the caller take the icon from the APK
	public static String checkApkFromServer(String packageName) {
		return "";
	}

	public static void showIOException() {
		Log.e("JniInterface", "I/O error");
	}
}
