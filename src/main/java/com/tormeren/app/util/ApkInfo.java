/*
 * Holds descriptive data for one APK file and turns it into JSON. The constructor derives
 * localPath from apkPath and fills totalSize through the native interface, while installed is left
 * false here.
 */
package com.tormeren.app.util;

import com.tormeren.app.jni.JniInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class ApkInfo {
	public String name = "";
	public String packageName = "";
	public String apkPath = "";
	public String iconPath = "";
	public String localPath = "";
	public String storeName = "";
	public long totalSize = 0;
	public boolean installed = false;
	
	public ApkInfo(String name, String packageName, String apkPath, String iconPath, String storeName)
	{
		this.name = name;
		this.packageName = packageName;
		this.apkPath = apkPath;
		this.iconPath = iconPath;
		this.storeName = storeName;
		//computer local apk path
		this.localPath = computeLocalPath();
		this.totalSize = JniInterface.getFileSizes(this.apkPath);
	}
	
	/**
	 * Cuts apkPath at the first "/motionelfapk": "/sdcard/x/motionelfapk/a.apk" gives "/sdcard/x".
	 * When the marker is absent or at index 0, the whole apkPath is returned.
	 */
	public String computeLocalPath()
	{
		String localPath = this.apkPath;
		int pos = this.apkPath.indexOf("/motionelfapk");
		if( pos > 0 )
			localPath = this.apkPath.substring(0,pos);
		return localPath;
	}
	
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		// Any JSONException makes the method return null rather than a partly filled object.
		try {
			json.put("name", name).put("packname", packageName).put("apkpath", apkPath).put("pic", iconPath).put("localpath", localPath)
				.put("stname", storeName).put("totalsize", totalSize).put("installed", installed);
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		
		return json;
	}
}
