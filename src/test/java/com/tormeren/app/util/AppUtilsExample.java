/*
 * Runs parseApkInfo and unzipFile on files named by the apk, zip and out system properties, and
 * prints either the APK's JSON or "not an APK", then the unzip result and firstUnzipDir.
 */
package com.tormeren.app.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

// The README's example, on Robolectric as the Android host:
// mvn -q test -Dtest=AppUtilsExample -Dapk=/path/game.apk -Dzip=/path/package.zip -Dout=/path/folder/
@RunWith(RobolectricTestRunner.class)
public class AppUtilsExample {
    @Test
    public void run() {
        // If -Dapk is not set, System.getProperty returns null and new File(null) throws
        // NullPointerException before parsing starts.
        ApkInfo info = AppUtils.parseApkInfo(RuntimeEnvironment.getApplication(), new File(System.getProperty("apk")).getAbsolutePath(), "local");
        System.out.println(info == null ? "not an APK" : info.toJson().toString());
        boolean unzipped = AppUtils.unzipFile(new File(System.getProperty("zip")), System.getProperty("out"));
        System.out.println("unzipFile: " + unzipped + ", firstUnzipDir: " + AppUtils.firstUnzipDir);
    }
}
