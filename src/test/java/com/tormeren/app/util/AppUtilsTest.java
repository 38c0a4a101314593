/*
 * Robolectric tests for the AppUtils helpers, with inputs built on the fly: zip archives from name
 * and content pairs, a red PNG, and a local HTTP server. They cover where unzipped entries go,
 * refusal of entries that escape the target folder, downloads and a cache that keep only decodable
 * images, moving and deleting folders, size formatting, the device identifier, the product type,
 * and detection of the named accelerometer. Several assertions read shared static state such as
 * AppConfig fields, AppUtils.firstUnzipDir, AppUtils.unzipTasks and EngineState.forceSensorOnce.
 */
package com.tormeren.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.provider.Settings;

import com.core.engine.EngineState;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a 4x4 red bitmap and encodes it as PNG bytes, so every test gets an image that
     * BitmapFactory can decode.
     */
    static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Takes alternating entry names and text contents, so zip("a", "x", "b", "y") gives two
     * entries. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private File zip(String... namesAndData) throws Exception {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndData.length; i += 2) {
                // A name ending in "/" with empty content, such as "game/", becomes a directory
                // entry.
                out.putNextEntry(new ZipEntry(namesAndData[i]));
                out.write(namesAndData[i + 1].getBytes());
            }
        }
        return zip;
    }

    @Test
    public void unzipFilePutsApkUnderPathAndObbUnderExternalStorage() throws Exception {
        String path = tmp.newFolder().getPath() + "/";
        // The first entry is the game/ directory, so firstUnzipDir is expected to be path +
        // "game/". The Android/obb entry is expected under external storage, not under path.
        File zip = zip("game/", "", "game/game.apk", "apk bytes", "game/Android/obb/com.game/main.obb", "obb bytes");

        assertTrue(AppUtils.unzipFile(zip, path));
        assertEquals("apk bytes", new String(Files.readAllBytes(new File(path, "game/game.apk").toPath())));
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.game/main.obb");
        assertEquals("obb bytes", new String(Files.readAllBytes(obb.toPath())));
        assertEquals(path + "game/", AppUtils.firstUnzipDir);
        // After a successful unzip, the shared progress value is expected to be 100 and no unzip
        // task is expected to remain.
        assertEquals(100, AppConfig.unzipProgress);
        assertTrue(AppUtils.unzipTasks.isEmpty());
    }

    @Test
    public void unzipFileRefusesEntryOutsideThePath() throws Exception {
        File out = tmp.newFolder("out");
        // "../evil.txt" would resolve to the temporary root, outside out. The whole unzip must
        // fail and write nothing there.
        assertFalse(AppUtils.unzipFile(zip("../evil.txt", "x"), out.getPath() + "/"));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertEquals("", AppUtils.firstUnzipDir);
    }

    @Test
    public void downloadFileKeepsValidImagesOnly() throws Exception {
        byte[] png = png();
        // Port 0 lets the system pick a free port, which the URL then reads back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets status 200, and only /icon.png gets real PNG bytes. Any rejection
            // must therefore come from checking the content, not the HTTP status.
            byte[] body = exchange.getRequestURI().getPath().equals("/icon.png") ? png : "no image".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            String odir = tmp.newFolder().getPath(), ndir = tmp.newFolder().getPath();

            // Arguments are the URL, the odir and ndir folders, and the file name. A valid image
            // is expected to end up in ndir and in the cache map.
            assertTrue(AppUtils.downloadFile(url + "icon.png", odir, ndir, "icon.png"));
            File icon = new File(ndir, "icon.png");
            assertTrue(AppUtils.isValidImage(icon.getPath()));
            assertTrue(AppConfig.cachedFiles.containsKey(icon.getPath()));

            // A body that does not decode must return false and leave the file in neither folder.
            assertFalse(AppUtils.downloadFile(url + "bad.png", odir, ndir, "bad.png"));
            assertFalse(new File(ndir, "bad.png").exists());
            assertFalse(new File(odir, "bad.png").exists());
            // a failed image is not left pending: asking again downloads it again
            assertFalse(AppUtils.downloadFile(url + "bad.png", odir, ndir, "bad.png"));
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void imageCacheDropsFilesThatAreNoLongerImages() throws Exception {
        File image = tmp.newFile("a.png"), text = tmp.newFile("b.png");
        Files.write(image.toPath(), png());
        Files.write(text.toPath(), "text".getBytes());
        assertTrue(AppUtils.isValidImage(image.getPath()));
        assertFalse(AppUtils.isValidImage(text.getPath()));
        // A missing file counts as not an image rather than throwing.
        assertFalse(AppUtils.isValidImage(new File(tmp.getRoot(), "missing.png").getPath()));

        AppUtils.addFileToCache(image.getPath());
        // While the cached file still decodes, removeInvalidCachedFile returns true and keeps it.
        assertTrue(AppUtils.removeInvalidCachedFile(image.getPath()));
        Files.write(image.toPath(), "broken".getBytes());
        // Once the bytes no longer decode, the call returns false, deletes the file and drops its
        // key from cachedFiles.
        assertFalse(AppUtils.removeInvalidCachedFile(image.getPath()));
        assertFalse(image.exists());
        assertFalse(AppConfig.cachedFiles.containsKey(image.getPath()));
    }

    @Test
    public void moveDeleteAndFormatSize() throws Exception {
        File folder = tmp.newFolder("src", "folder");
        Files.write(new File(folder, "a.txt").toPath(), "a".getBytes());
        new File(folder, "sub").mkdir();
        Files.write(new File(folder, "sub/b.txt").toPath(), "b".getBytes());
        new File(folder, "empty").mkdir();
        File target = new File(tmp.getRoot(), "dst");

        // The folder is moved into target, giving target/folder, and this includes nested files
        // and the empty sub folder.
        AppUtils.moveFileOrFolder(folder.getPath(), target.getPath());
        assertFalse(folder.exists());
        assertTrue(new File(target, "folder/a.txt").isFile());
        assertTrue(new File(target, "folder/sub/b.txt").isFile());
        assertTrue(new File(target, "folder/empty").isDirectory());

        assertTrue(AppUtils.deleteDirectory(target.getPath()));
        assertFalse(target.exists());
        // A second delete returns false because the directory is already gone.
        assertFalse(AppUtils.deleteDirectory(target.getPath()));

        // Each unit step divides by 1024 and prints two decimals: 2048 gives 2.00K, and 3 * 512 *
        // 1024 = 1572864 gives 1.50M.
        assertEquals("2.00K", AppUtils.formatSize(2048));
        assertEquals("1.50M", AppUtils.formatSize(3 * 512 * 1024));
        // The 5L keeps the product in long. As int, 5 * 1024^3 = 5368709120 would overflow.
        assertEquals("5.00G", AppUtils.formatSize(5L * 1024 * 1024 * 1024));
    }

    @Test
    public void deviceFacts() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric lets the test write ANDROID_ID, so the identifier returned is known in
        // advance.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123abcd");
        assertEquals("0123abcd", AppUtils.getDeviceIdentifier(context));

        // The product name decides the type: sun8i_a31 gives 1, rk31sdk gives 4, and any other
        // name, such as generic, gives 0.
        ShadowBuild.setProduct("sun8i_a31");
        assertEquals(1, AppUtils.getProductType());
        ShadowBuild.setProduct("rk31sdk");
        assertEquals(4, AppUtils.getProductType());
        ShadowBuild.setProduct("generic");
        assertEquals(0, AppUtils.getProductType());
    }

    @Test
    public void hasTormerenSensorLooksForTheNamedAccelerometer() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer with another name is not enough on its own.
        Sensor other = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(other).setName("Generic 3-axis");
        shadowOf(manager).addSensor(other);
        assertFalse(AppUtils.hasTormerenSensor(context));

        // The flag makes exactly one call return true, and the next call returns false again, so
        // the call clears the flag.
        EngineState.forceSensorOnce = true;
        assertTrue(AppUtils.hasTormerenSensor(context));
        assertFalse(AppUtils.hasTormerenSensor(context));

        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensor).setName("Tormeren 3-axis");
        shadowOf(manager).addSensor(sensor);
        // Adding an accelerometer with the expected name makes the check true without the flag.
        assertTrue(AppUtils.hasTormerenSensor(context));
    }
}
