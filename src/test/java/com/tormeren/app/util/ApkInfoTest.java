/*
 * Robolectric tests for APK parsing. parseApkInfo must read the label and package name from a
 * built APK, write its icon as a decodable PNG into the icon cache, record that file in
 * AppConfig.cachedFiles, report the APK's byte length, and return null for a file that is not an
 * APK. A second test checks how the ApkInfo constructor derives localPath from the APK path.
 */
package com.tormeren.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ApkInfoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parseApkInfoReadsLabelPackageAndIcon() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The path is relative to the working directory, so this test needs the fixture APK at
        // target/test-game.apk.
        File apk = new File("target/test-game.apk");

        ApkInfo info = AppUtils.parseApkInfo(context, apk.getPath(), "store");
        assertEquals("Test Game", info.name);
        assertEquals("com.tormeren.testgame", info.packageName);
        // The icon file is named after the package, so two APKs with the same package name share
        // one cached icon.
        assertEquals(AppConfig.iconCacheDir + "com.tormeren.testgame.png", info.iconPath);
        assertTrue(AppUtils.isValidImage(info.iconPath));
        // Checking an exact pixel colour means a default or blank image cannot pass as the APK's
        // own icon.
        assertEquals(Color.rgb(30, 120, 200), BitmapFactory.decodeFile(info.iconPath).getPixel(0, 0));
        assertTrue(AppConfig.cachedFiles.containsKey(info.iconPath));
        assertEquals(apk.length(), info.totalSize);

        // toJson uses different keys from the fields: packageName becomes packname, iconPath
        // becomes pic and totalSize becomes totalsize.
        JSONObject json = info.toJson();
        assertEquals("Test Game", json.getString("name"));
        assertEquals("com.tormeren.testgame", json.getString("packname"));
        assertEquals(info.iconPath, json.getString("pic"));
        assertEquals(apk.length(), json.getLong("totalsize"));

        // A second fixture APK; only its package name and that its icon file decodes as an image
        // are checked.
        ApkInfo vector = AppUtils.parseApkInfo(context, "target/test-vector.apk", "store");
        assertEquals("com.tormeren.testvector", vector.packageName);
        assertTrue(AppUtils.isValidImage(vector.iconPath));

        File notApk = tmp.newFile("broken.apk");
        Files.write(notApk.toPath(), "not an apk".getBytes());
        // Text bytes are not a zip archive, and parseApkInfo must return null for them rather than
        // throw.
        assertNull(AppUtils.parseApkInfo(context, notApk.getPath(), "store"));
    }

    @Test
    public void computeLocalPathCutsBeforeTheApkFolder() {
        // A path with that folder segment is cut to the folder before it, so
        // /sdcard/games/motionelfapk/a.apk gives /sdcard/games.
        assertEquals("/sdcard/games", new ApkInfo("n", "p", "/sdcard/games/motionelfapk/a.apk", "", "s").localPath);
        // Without the segment the whole path is kept, file name included.
        assertEquals("/sdcard/games/a.apk", new ApkInfo("n", "p", "/sdcard/games/a.apk", "", "s").localPath);
    }
}
