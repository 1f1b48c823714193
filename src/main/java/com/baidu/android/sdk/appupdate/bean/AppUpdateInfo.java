/*
 * Result of an update check: whether an update exists, plus its version and download details.
 */
package com.baidu.android.sdk.appupdate.bean;

public class AppUpdateInfo {
	public boolean hasUpdate;
	public VersionInfo versionInfo = new VersionInfo();
	public AppInfo appInfo = new AppInfo();
	
	/**
	 * Inner, non-static classes, so each instance needs an enclosing AppUpdateInfo.
	 */
	public class VersionInfo{
		public String description;
		public boolean isForce;
		public int versionCode;
		public String versionName;
	}
	
	public class AppInfo{
		public String md5;
		public long size;
		public String updateUrl;
	}
}
