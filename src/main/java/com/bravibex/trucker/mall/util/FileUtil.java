/*
 * Deletes a file, or deletes a directory depth first so each directory is emptied before its own
 * delete; null or missing input does nothing.
 */
package com.bravibex.trucker.mall.util;

import java.io.File;

public class FileUtil {

	/**
	 * 删除文件，或递归删除文件夹及其中所有内容
	 */
	public static void deleteSDFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// listFiles returns null when the directory cannot be listed; the delete below still
			// runs.
			if (children != null) {
				for (File child : children) {
					deleteSDFile(child);
				}
			}
		}
		file.delete();
	}
}
