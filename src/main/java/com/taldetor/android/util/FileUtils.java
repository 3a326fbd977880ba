/*
 * Resolves paths against the external storage directory and copies streams into files there. copy
 * is also reused by NetUtils to read HTTP bodies into memory.
 */
package com.taldetor.android.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Files under the external storage root, addressed by a folder path relative to it. */
public class FileUtils {

	public static boolean isSdcardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static File getFileFromSdCard(String dirPath, String fileName) {
		return new File(new File(Environment.getExternalStorageDirectory(), dirPath), fileName);
	}

	/** Copies the stream into dirPath/fileName, creating the folders; null when nothing could be written. */
	public static File writeSdCard(String dirPath, String fileName, InputStream is) throws IOException {
		if (is == null || !isSdcardAvailable())
			return null;
		File file = getFileFromSdCard(dirPath, fileName);
		// The mkdirs result is ignored; if the folder is still missing, FileOutputStream throws.
		file.getParentFile().mkdirs();
		OutputStream os = new FileOutputStream(file);
		try {
			copy(is, os);
		} finally {
			os.close();
			is.close();
		}
		return file;
	}

	/**
	 * Reads until -1 in 8 KB chunks and closes neither stream.
	 */
	static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1)
			os.write(buffer, 0, n);
	}
}
