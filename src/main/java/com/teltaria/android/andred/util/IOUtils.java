package com.teltaria.android.andred.util;

import java.io.File;

public class IOUtils {

	/**
	 * Creates dir and its parents; true when the directory exists afterwards.
	 */
	public static boolean makeDirs(File dir) {
		return dir != null && (dir.isDirectory() || dir.mkdirs());
	}
}
