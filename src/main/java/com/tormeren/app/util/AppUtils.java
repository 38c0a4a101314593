/*
 * Static helpers for the app's package and file handling: reading an APK's label and icon through
 * hidden framework classes, extracting zip archives with progress, downloading files over HTTP,
 * checking image files, moving and deleting trees, and reading network and device identifiers.
 * Icons and downloads meet in the shared AppConfig.cachedFiles and AppConfig.pendingFiles maps.
 * downloadFile marks image targets pending while they download and records finished files as
 * cached, and parseApkInfo caches the icons it writes. unzipFile publishes its progress through
 * unzipTasks, AppConfig.unzipProgress and firstUnzipDir, which it resets at the start of each
 * call.
 */
package com.tormeren.app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.core.engine.EngineState;
import com.tormeren.app.device.DeviceUtils;
import com.tormeren.app.jni.JniInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppUtils {

    /**
     * In-flight extractions keyed by zip file path. unzipFile adds an entry at start and removes
     * it in finally, so an entry exists only while that call runs.
     */
    public static HashMap<String, UnzipProgress> unzipTasks = new HashMap<String, UnzipProgress>();
    /**
     * Directory of the first directory entry met during the latest unzipFile call, or empty when
     * it had none or failed.
     */
    public static String firstUnzipDir = "";

    /**
     * Returns null when any step throws, e.g. a missing file or a framework that lacks these
     * hidden classes or methods. Reflection parses the package with PackageParser, then builds a
     * Resources object over a fresh AssetManager pointed at the APK, reusing the app's display
     * metrics and configuration so the APK's own label and icon ids resolve.
     */
    public static ApkInfo parseApkInfo(Context context, String path, String storeName) {
        ApkInfo apkInfo = null;
        // Fallback label used when the package has no label resource: "/x/Game.apk" gives "Game".
        String name = new File(path).getName().replace(".apk", "");

        try {
            Class<?> pkgParserCls = Class.forName("android.content.pm.PackageParser");
            Object pkgParser = pkgParserCls.getConstructor().newInstance();
            Log.d("ANDROID_LAB", "pkgParser:" + pkgParser.toString());
            Method method = pkgParserCls.getDeclaredMethod("parsePackage", File.class, int.class);
            Object pkg = method.invoke(pkgParser, new File(path), 0);
            ApplicationInfo info = (ApplicationInfo) pkg.getClass().getDeclaredField("applicationInfo").get(pkg);
            String packageName = info.packageName;
            Class<?> assetMagCls = Class.forName("android.content.res.AssetManager");
            Object assetMag = assetMagCls.getConstructor().newInstance();
            Method method_addAssetPath = assetMagCls.getDeclaredMethod("addAssetPath",String.class);// 反射得到addAssetPath方法
            method_addAssetPath.invoke(assetMag, path);// 执行addAssetPath到apk路径
            Resources res = context.getResources();
            Constructor<Resources> resCtor = Resources.class.getConstructor(assetMag.getClass(), res.getDisplayMetrics().getClass(), res.getConfiguration().getClass());
            res = resCtor.newInstance(assetMag, res.getDisplayMetrics(), res.getConfiguration());
            //获得应用名称
            if (info.labelRes != 0) {
                name = (String) res.getText(info.labelRes);
                // Carriage returns are stripped so the label carries no \r characters.
                name = name.replaceAll("\\r", "");
            }
            //获得应用图标
            String iconPath = JniInterface.checkApkFromServer(packageName);
            if (iconPath.equals("")) {
                iconPath = AppConfig.iconCacheDir + packageName + ".png";
                if (!new File(iconPath).exists()) {
                    if (info.icon != 0) {
                        Drawable icon = res.getDrawable(info.icon);
                        Bitmap bitmap = toBitmap(icon);
                        //保存临时图标
                        String tempIconPath = AppConfig.tempIconDir + packageName + ".png";
                        File tempFile = new File(tempIconPath);
                        // The PNG is written to a temp file first and renamed into iconPath only
                        // after compress succeeds, so a failed write leaves iconPath untouched. An
                        // icon file that already exists is only registered in the cache.
                        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(tempFile))) {
                            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                                os.flush();
                                os.close();
                                tempFile.renameTo(new File(iconPath));
                                addFileToCache(iconPath);
                            }
                        }
                    }
                } else
                    addFileToCache(iconPath);
            } else {
                // Same write-then-rename steps as above, but targeting the path returned by the
                // native lookup.
                if (!new File(iconPath).exists()) {
                    if (info.icon != 0) {
                        Drawable icon = res.getDrawable(info.icon);
                        Bitmap bitmap = toBitmap(icon);
                        //保存临时图标
                        String tempIconPath = AppConfig.tempIconDir + packageName + ".png";
                        File tempFile = new File(tempIconPath);
                        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(tempFile))) {
                            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                                os.flush();
                                os.close();
                                tempFile.renameTo(new File(iconPath));
                                addFileToCache(iconPath);
                            }
                        }
                    }
                } else
                    addFileToCache(iconPath);
            }
            apkInfo = new ApkInfo(name, packageName, path, iconPath, storeName);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return apkInfo;
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is rendered into a new
     * ARGB_8888 bitmap at its intrinsic size, which must be positive for createBitmap to succeed.
     */
    private static Bitmap toBitmap(Drawable icon) {
        if (icon instanceof BitmapDrawable)
            return ((BitmapDrawable) icon).getBitmap();
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }

    //创建压缩文件内的文件
    public static File getZipEntryFile(String path, String zipEntryName) {
        // Maps an entry name onto a File under path and creates its parent directories: path
        // "/out" with "a/b/c.txt" creates /out/a/b and returns /out/a/b/c.txt. Each segment's
        // bytes are read as ISO-8859-1 and re-decoded as GB2312. A ".." segment throws
        // IllegalArgumentException, so the result cannot climb above path.
        String subs[] = zipEntryName.split("/");
        File ret = new File(path);
        // split drops trailing empty strings, so a name ending in "/" uses its last directory name
        // as the final segment. An all-slash name splits into nothing, and path is returned
        // unchanged.
        if (subs.length >= 1) {
            for (int i = 0; i < subs.length - 1; i++) {
                String substr = subs[i];
                try {
                    substr = new String(substr.getBytes("8859_1"), "GB2312");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                if (hasParentSegment(substr))
                    throw new IllegalArgumentException("Invalid zip entry name: " + zipEntryName);
                ret = new File(ret, substr);
            }
            if (EngineState.debugLog)
                Log.d("upZipFile", "1ret = " + ret);
            // Parent directories are created here, before the caller opens a stream on the
            // returned file.
            if (!ret.exists())
                ret.mkdirs();
            String substr = subs[subs.length - 1];
            try {
                substr = new String(substr.getBytes("8859_1"), "GB2312");
                if (EngineState.debugLog)
                    Log.d("upZipFile", "substr = " + substr);
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            if (hasParentSegment(substr))
                throw new IllegalArgumentException("Invalid zip entry name: " + zipEntryName);
            ret = new File(ret, substr);
            if (EngineState.debugLog)
                Log.d("upZipFile", "2ret = " + ret);
        }
        return ret;
    }

    /**
     * True when any slash-separated segment equals exactly "..", e.g. "a/../b". Names like "..a"
     * pass.
     */
    private static boolean hasParentSegment(String name) {
        for (String s : name.split("/")) {
            if (s.equals(".."))
                return true;
        }
        return false;
    }

    /**
     * Scales bytes by powers of 1024 and picks the largest unit with a nonzero whole part, shown
     * with two decimals: 1536 gives "1.50K" and 3145728 gives "3.00M". Values under 1024 still
     * show K, so 512 gives "0.50K".
     */
    public static String formatSize(long v) {
        // The terabyte divisor needs long literals because 1024^4 exceeds int range. 1024^3 still
        // fits in an int.
        if (v / (1024l * 1024l * 1024l * 1024l) > 0)
            return String.format("%.02fT", ((float) v) * 1.0f / (1024l * 1024l * 1024l * 1024l));
        if (v / (1024 * 1024 * 1024) > 0)
            return String.format("%.02fG", ((float) v) * 1.0f / (1024 * 1024 * 1024));
        else if (v / (1024 * 1024) > 0)
            return String.format("%.02fM", ((float) v) * 1.0f / (1024 * 1024));
        else
            return String.format("%.02fK", ((float) v) * 1.0f / (1024));
    }

    public static String getDeviceMacAddress(Context context) {
        return getMacAddress();
    }

    /**
     * Returns the text after the last '/', or the whole string when there is none: "a/b.apk" gives
     * "b.apk". A null path gives an empty string.
     */
    public static String getFileName(String filePath) {
        if (filePath == null || filePath == "")
            return "";
        return filePath.substring(filePath.lastIndexOf("/") + 1);
    }

    /**
     * Scans interfaces in enumeration order and returns the first non-loopback address whose text
     * has no ':', which excludes IPv6 forms. Returns null when none is found or the scan throws
     * SocketException.
     */
    public static InetAddress getLocalInetAddress() {
        InetAddress ip = null;
        try {
            Enumeration<NetworkInterface> en_netInterface = NetworkInterface.getNetworkInterfaces();
            while (en_netInterface.hasMoreElements()) {
                NetworkInterface ni = en_netInterface.nextElement();
                Enumeration<InetAddress> en_ip = ni.getInetAddresses();
                while (en_ip.hasMoreElements()) {
                    ip = en_ip.nextElement();
                    // Each rejected address resets ip to null, so a loopback or IPv6 address at
                    // the end of an interface's list is not mistaken for a match by the outer
                    // check.
                    if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1)
                        break;
                    else
                        ip = null;
                }
                if (ip != null) {
                    break;
                }
            }
        } catch (SocketException e) {
            Log.e("AppUtils_.getLocalInetAddress", e.toString());
        }
        return ip;
    }

    //解压缩功能
    public static boolean unzipFile(File zipFile, String path) {
        // Extracts every entry into path in two passes: the first sums entry sizes for the
        // progress total, the second creates directory entries and copies file entries. Entries
        // whose name contains "/Android" are redirected under the external storage root, keeping
        // the name from that segment on, so "Game/Android/obb/x.obb" goes to
        // <sdcard>/Android/obb/x.obb. Returns false after any exception, with firstUnzipDir
        // cleared. An IOException also triggers the native I/O error notice.
        boolean isSuccess = true;
        String zipPath = zipFile.getPath();
        UnzipProgress task = new UnzipProgress();
        task.path = zipPath;
        task.status = 0;
        task.progress = 0;
        // The task is registered before any I/O so its progress entry exists from the start.
        // finally removes it on every exit path.
        unzipTasks.put(zipPath, task);
        AppConfig.unzipProgress = 0l;
        firstUnzipDir = "";
        long totalSize = 0;
        long curSize = 0;
        OutputStream os = null;
        BufferedInputStream is = null;
        ZipFile zipObj = null;
        try {
            File pathDir = new File(path);
            if (!pathDir.exists())
                pathDir.mkdirs();
            if (EngineState.debugLog)
                Log.d("upZipFile", "folderPath = " + path);
            String sdDir = Environment.getExternalStorageDirectory().getPath();
            zipObj = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> e = zipObj.entries();
            byte[] buf = new byte[1024];
            ZipEntry ze;
            //获取文件总大小
            while (e.hasMoreElements()) {
                ze = e.nextElement();
                if (!ze.isDirectory()) {
                    is = new BufferedInputStream(zipObj.getInputStream(ze));
                    // available() on each entry stream supplies the byte count that is added to
                    // the progress total.
                    totalSize += is.available();
                    is.close();
                }
            }
            // A fresh enumeration restarts from the first entry for the extraction pass.
            e = zipObj.entries();
            boolean folderFirst = true;
            while (e.hasMoreElements()) {
                ze = e.nextElement();
                if (ze.isDirectory()) {
                    if (EngineState.debugLog)
                        Log.d("upZipFile", "ze.getName() = " + ze.getName());
                    String dirstr = ze.getName();
                    // The name is checked for ".." after the same GB2312 re-decoding used for the
                    // final path, so the check sees the segments that will reach the file system.
                    if (hasParentSegment(new String(dirstr.getBytes("8859_1"), "GB2312")))
                        throw new IllegalArgumentException("Invalid zip entry name: " + dirstr);
                    // path + name is plain concatenation, so path needs a trailing separator for
                    // the directory to land inside it.
                    if (dirstr.contains("/Android"))
                        dirstr = sdDir + dirstr.substring(dirstr.indexOf("/Android"));
                    else
                        dirstr = path + ze.getName();
                    dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
                    if (EngineState.debugLog)
                        Log.d("upZipFile", "str = " + dirstr);
                    File f = new File(dirstr);
                    // mkdir creates only the last level. getZipEntryFile later creates parent
                    // folders for file entries itself.
                    f.mkdir();
                    // Only the first directory entry in archive order is recorded, e.g. "Game/"
                    // for an archive that begins with it.
                    if (folderFirst) {
                        firstUnzipDir = dirstr;
                        folderFirst = false;
                    }
                    continue;
                }
                if (EngineState.debugLog)
                    Log.d("upZipFile", "ze.getName() = " + ze.getName());
                if (ze.getName().contains("/Android")) {
                    String obbPath = ze.getName().substring(ze.getName().indexOf("/Android"));
                    if (EngineState.debugLog)
                        Log.d("upZipFile", "obb file ze.getName() = " + getZipEntryFile(sdDir, obbPath).getPath());
                    // getZipEntryFile repeats the encoding fix and the ".." check, and creates
                    // parent folders before the stream opens.
                    os = new BufferedOutputStream(new FileOutputStream(getZipEntryFile(sdDir, obbPath)));
                } else {
                    String apkPath = ze.getName();
                    if (EngineState.debugLog)
                        Log.d("upZipFile", "apk file ze.getName() = " + getZipEntryFile(path, apkPath).getPath());
                    os = new BufferedOutputStream(new FileOutputStream(getZipEntryFile(path, apkPath)));
                }
                is = new BufferedInputStream(zipObj
                        .getInputStream(ze));
                int readLen = 0;
                while ((readLen = is.read(buf, 0, 1024)) != -1) {
                    os.write(buf, 0, readLen);
                    curSize += readLen;
                    // Progress is the integer percentage of bytes copied so far over the
                    // first-pass total: 512 of 2048 bytes gives 25.
                    AppConfig.unzipProgress = curSize * 100 / totalSize;
                    task.progress = curSize * 100 / totalSize;
                }
                if (EngineState.debugLog)
                    Log.d("upZipFile process", String.valueOf(AppConfig.unzipProgress));
                is.close();
                os.close();
            }
            zipObj.close();
            if (EngineState.debugLog)
                Log.d("upZipFile", "finish");
            // Returning here still runs finally, which drops the task entry and closes the archive
            // again.
            return isSuccess;
        } catch (IOException e) {
            JniInterface.showIOException();
            isSuccess = false;
            firstUnzipDir = "";
        } catch (Exception e) {
            Log.e("AppUtils_upZipFile", e.toString());
            isSuccess = false;
            firstUnzipDir = "";
        } finally {
            unzipTasks.remove(zipPath);
            try {
                if (os != null)
                    os.close();
                if (zipObj != null)
                    zipObj.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    public static boolean downloadFile(String pUrl, String odir, String ndir, String pFileName) {
        // Downloads pUrl into odir/pFileName and, when the byte count matches Content-Length,
        // renames it to ndir/pFileName. Files named png or jpg must also pass isValidImage. An
        // existing target returns true at once. For image names, AppConfig.pendingFiles holds the
        // target path during the transfer, so a second call for the same image returns true
        // without downloading again. The temp file is deleted on any failure.
        boolean ret = false;
        InputStream input = null;
        FileOutputStream write = null;
        HttpURLConnection conn = null;
        File f, t;
        if (pFileName.equals("") || pUrl.equals(""))
            return false;
        f = new File(ndir, pFileName);
        if (f.exists()) {
            ret = true;
            if (isImageFile(pFileName))
                addFileToCache(f.getPath());
            return ret;
        }
        if (isImageFile(pFileName)) {
            // True here means another call is already fetching this image, not that the file
            // exists yet.
            if (AppConfig.pendingFiles.containsKey(f.getPath()))
                return true;
            markFilePending(f.getPath());
        }
        t = new File(odir, pFileName);
        if (!t.exists()) {
            try {
                // Pre-creating the temp file is best effort. A failure is only logged and the
                // download still proceeds.
                t.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (EngineState.debugLog)
            Log.d(f.getPath(), "downloadFile_pUrl = " + pUrl);
        int bytesum = 0;
        int byteread = 0;
        try {
            URL url = new URL(pUrl);
            conn = (HttpURLConnection) url.openConnection();
            // 防止HttpURLConnection自动解压 导致ContentLength与实际结果不一致
            conn.setRequestProperty("Accept-Encoding", "identity");

            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            // getContentLength returns -1 when the server sends no length. In that case nothing is
            // written and the result stays false.
            int file_length = conn.getContentLength();
            input = conn.getInputStream();
            conn.getResponseCode();
            if (input != null && file_length > 0) {
                write = new FileOutputStream(t);
                byte data[] = new byte[4 * 1024];
                while ((byteread = input.read(data)) > 0) {
                    write.write(data, 0, byteread);
                    bytesum += byteread;
                }
                // Success requires the received byte count to equal Content-Length exactly, e.g.
                // 4096 of 4096. A short read keeps the result false, and the temp file is removed
                // below.
                ret = bytesum == file_length;
            }
        } catch (Exception e) {
            Log.d("AppUtils_downloadFile", e.toString());
        } finally {
            if (null != write) {
                try {
                    write.flush();
                    write.close();
                } catch (Exception e) {
                    // A flush or close failure turns a completed transfer into a failure.
                    ret = false;
                }
            }
            if (null != conn) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                }
            }
            if (null != input) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }
        if (ret) {
            // Images are moved into place only when isValidImage accepts the temp file. Otherwise
            // the temp file is deleted and the call returns false.
            if (isImageFile(t.getPath())) {
                if (isValidImage(t.getPath())) {
                    t.renameTo(f);
                    addFileToCache(f.getPath());
                } else {
                    t.delete();
                    ret = false;
                }
            } else
                t.renameTo(f);
        } else
            t.delete();
        // The pending entry is removed under the map's lock for every call that passes the early
        // checks, including non-image names that were never marked.
        synchronized (AppConfig.pendingFiles) {
            AppConfig.pendingFiles.remove(f.getPath());
        }
        return ret;
    }


    public static String getMacAddress() {
        // Finds the interface that owns the first non-loopback IPv4-style address and formats its
        // hardware address as uppercase two-digit hex bytes joined by '-': bytes 0A and FF give
        // "0A-FF". Any exception, a missing address, or an empty result falls back to a fixed
        // string.
        String macAddress = "";
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                InetAddress ip = getLocalInetAddress();
                if (ip != null) {
                    NetworkInterface ni = NetworkInterface
                            .getByInetAddress(ip);
                    byte[] macs = ni.getHardwareAddress();
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < macs.length; i++) {
                        if (i != 0) {
                            sb.append('-');
                        }
                        // 将十六进制byte转化为字符串
                        String s = Integer.toHexString(macs[i] & 0xFF);
                        // 0 + s concatenates a leading zero for single-digit values, so "a"
                        // becomes "0a" before upper-casing.
                        sb.append(s.length() == 1 ? 0 + s : s);
                    }
                    // 转化为大写
                    macAddress = sb.toString().toUpperCase();
                }
            }
        } catch (Exception e) {
            macAddress = "";
            Log.e("AppUtils_.getMacAddress", e.toString());
        }
        if (macAddress.equals("")) {
            macAddress = "80:80:80:80:80:80";
        }
        return macAddress;
    }

    public static String getDeviceIdentifier(Context context)
    {
        return DeviceUtils.getDeviceId(context);
    }

    // oldPath为需要移动或重命名的路径，newPath为目标目录
    // 在newPath中创建与oldPath同名的文件
    public static void moveFileOrFolder(String oldPath, String newPath) {
        // Moves oldPath to newPath/<oldName>. A directory is rebuilt at the target: its files are
        // renamed into it, replacing same-named files, and its subdirectories recurse into the new
        // directory and are then deleted. Finally the emptied source is deleted. Exceptions are
        // only logged, and rename and delete results are not checked, so a partly moved tree can
        // remain.
        try {
            File oldFile = new File(oldPath);
            File targetPath = new File(newPath);
            if (!targetPath.exists())
                targetPath.mkdirs();
            newPath = newPath + File.separator + oldFile.getName();
            File targetFile = new File(newPath);
            if (oldFile.isDirectory()) {
                if (!targetFile.exists())
                    targetFile.mkdirs();
                File[] listFiles = oldFile.listFiles();
                if (listFiles != null) {
                    for (int i = 0; i < listFiles.length; i++) {
                        Log.e("move file", "文件名：" + listFiles[i].getName());
                        if (listFiles[i].isDirectory()) {
                            // newPath now names the target directory itself, so the subdirectory
                            // is nested under it.
                            moveFileOrFolder(listFiles[i].getPath(), newPath);
                            listFiles[i].delete();
                            continue;
                        }
                        File curFile = new File(targetFile.getPath() + File.separator + listFiles[i].getName());
                        // A same-named file in the target is deleted first so renameTo can take
                        // its place.
                        if (curFile.exists())
                            curFile.delete();
                        listFiles[i].renameTo(curFile);
                    }
                    oldFile.delete();
                }
            } else {
                oldFile.renameTo(new File(newPath));
            }
        } catch (Exception e) {
            Log.e("MoveFolderAndFile", "error in rename");
            e.printStackTrace();
        }
    }

    public static boolean isValidImage(String filePath) {
        // Valid means the file exists, is non-empty, decodes to a bitmap with positive size, and
        // starts with the signature for its extension. That is the 4-byte PNG signature for
        // ".png", or the 3-byte JPEG start marker for a ".jpg" name. Any other extension,
        // including ".jpeg", fails.
        File f = new File(filePath);
        if (!f.exists() || f.length() == 0)
            return false;
        boolean valid = false;
        try {
            // Decoding first rejects files that Android cannot turn into a bitmap at all, before
            // the header bytes are read.
            Bitmap b = BitmapFactory.decodeFile(filePath);
            if (b == null)
                return valid;
            int w, h;
            w = b.getWidth();
            h = b.getHeight();
            if (w <= 0 || h <= 0)
                return valid;
        } catch (Exception e) {
            return valid;
        }
        String mark = filePath.toLowerCase();
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(f));
            byte[] b = new byte[4];
            if (in.read(b, 0, 4) != 4)
                return valid;
            if (mark.endsWith(".png")) {
                if (b[0] != (byte) 0x89 || b[1] != 0x50 || b[2] != 0x4E || b[3] != 0x47)
                    return valid;
            } else {
                if (!mark.endsWith(".jpg") || b[0] != (byte) 0xFF || b[1] != (byte) 0xD8 || b[2] != (byte) 0xFF)
                    return valid;
            }
            valid = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return valid;
    }

    public static int getProductType() {
        // Maps substrings of Build.PRODUCT to a numeric type. "a31" is tested first, so a name
        // containing both substrings gives 1, and anything else gives 0.
        String product = Build.PRODUCT;
        if (product.contains("a31")) {
            return 1;
        } else if (product.contains("rk31")) {
            return 4;
        } else {
            return 0;
        }
    }

    public static boolean hasTormerenSensor(Context context) {
        // True when an accelerometer's name contains "Tormeren" or "Motionelf". Otherwise
        // EngineState.forceSensorOnce grants one true result and is cleared, so later calls
        // without such a sensor return false until the flag is set again.
        boolean bRet = false;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        for (Sensor sensor : sensors) {
            Log.i("Sensor", sensor.getName());
            if (sensor.getName().contains("Tormeren")) {
                bRet = true;
                break;
            }
            if (sensor.getName().contains("Motionelf")) {
                bRet = true;
                break;
            }
        }
        if (!bRet && EngineState.forceSensorOnce) {
            //一次性强制视为存在传感器
            EngineState.forceSensorOnce = false;
            bRet = true;
        }
        return bRet;
    }

    public static boolean isImageFile(String filePath) {
        // Case-insensitive extension test: "A.PNG" and "b.jpg" match, "c.jpeg" does not.
        String lcPath = filePath.toLowerCase();
        return (lcPath.endsWith(".png") // png file
                || lcPath.endsWith(".jpg")// jpg file
        );
    }

    public static boolean isNonEmptyFile(String filePath) {
        File f = new File(filePath);
        return f.exists() && f.length() > 0;
    }

    public static boolean deleteFile(String filePath) {
        // Deletes only regular files. A directory, a missing path or a failed delete returns
        // false.
        boolean bRet = false;
        File file;
        try {
            file = new File(filePath);
            if (file.isFile() && file.exists()) {
                bRet = file.delete();
            }
        } catch (Exception e) {
            Log.e("AppUtils_.deleteFile", e.toString());
        }
        return bRet;
    }

    public static boolean deleteDirectory(String filePath) {
        // Deletes the tree depth-first, stopping at the first child that cannot be removed and
        // returning false with the rest left in place. A missing path or a non-directory returns
        // false. An exception, such as listFiles returning null, is logged and also yields false.
        boolean bRet = false;
        try {
            if (!filePath.endsWith(File.separator))
                filePath = filePath + File.separator;
            File dirFile = new File(filePath);
            if (!dirFile.exists() || !dirFile.isDirectory())
                return bRet;
            bRet = true;
            File[] files = dirFile.listFiles();
            for (int i = 0; i < files.length; i++) {
                // 删除子文件
                if (files[i].isFile()) {
                    bRet = deleteFile(files[i].getAbsolutePath());
                    if (!bRet) break;
                }
                // 删除子目录
                else {
                    bRet = deleteDirectory(files[i].getAbsolutePath());
                    if (!bRet)
                        break;
                }
            }
            if (!bRet)
                return false;
            bRet = dirFile.delete();
        } catch (Exception e) {
            Log.e("AppUtils_.deleteDirectory", e.toString());
            bRet = false;
        }
        return bRet;
    }

    public static void addFileToCache(String filePath) {
        // Records the path in AppConfig.cachedFiles only when the file exists on disk. The value 1
        // is a presence marker, and a path already present is left as is.
        synchronized (AppConfig.cachedFiles) {
            if (!AppConfig.cachedFiles.containsKey(filePath)) {
                File f = new File(filePath);
                if (f.exists())
                    AppConfig.cachedFiles.put(filePath, 1);
            }
        }
    }

    public static void markFilePending(String filePath) {
        // Adds the path to AppConfig.pendingFiles under its lock. Repeated calls keep one entry.
        synchronized (AppConfig.pendingFiles) {
            if (!AppConfig.pendingFiles.containsKey(filePath)) {
                AppConfig.pendingFiles.put(filePath, 1);
            }
        }
    }

    public static boolean removeInvalidCachedFile(String filePath) {
        // Returns true only for a cached path that is still usable: a non-image, or an image that
        // passes isValidImage. A cached image that fails is deleted from disk and from the cache,
        // returning false. An uncached path also returns false.
        synchronized (AppConfig.cachedFiles) {
            if (AppConfig.cachedFiles.containsKey(filePath)) {
                File f = new File(filePath);
                if (isImageFile(f.getPath()) && !AppUtils.isValidImage(f.getPath())) {
                    f.delete();
                    AppConfig.cachedFiles.remove(filePath);
                    return false;
                }
                return true;
            }
        }
        return false;
    }
}
