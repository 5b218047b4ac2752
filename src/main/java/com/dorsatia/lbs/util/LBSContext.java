package com.dorsatia.lbs.util;

import com.dorsatia.lbs.service.LBSApplication;

import java.io.File;

/**
 * Where the app keeps its own files, such as the files the server sends.
 */
public class LBSContext {

	private static LBSContext context;

	public static LBSContext getLBSContext() {
		if (context == null) {
			context = new LBSContext();
		}
		return context;
	}

	/**
	 * The app's private data folder, ending with a separator so a file name can be appended.
	 */
	public String getAppDataFile() {
		return LBSApplication.instance.getFilesDir().getPath() + File.separator;
	}
}
