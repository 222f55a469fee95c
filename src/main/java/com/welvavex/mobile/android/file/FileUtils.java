/*
 * Copies a file by streaming it into Utils.Files.writeToFile with false. The input stream is
 * closed even when writing throws.
 */
package com.welvavex.mobile.android.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.welvavex.mobile.android.utilities.Utils;

/** File helpers. */
public class FileUtils {

	/** Copies src over dest. */
	public static void copyFile(File src, File dest) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			Utils.Files.writeToFile(dest, in, false);
		} finally {
			in.close();
		}
	}
}
