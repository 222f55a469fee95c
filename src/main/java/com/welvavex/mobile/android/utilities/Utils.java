package com.welvavex.mobile.android.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.os.Environment;

/** Small helpers. */
public class Utils {

	public static class Files {

		/** Exported GPX files go to the GPX folder of external storage. */
		public static File getGpxFolder() {
			return new File(Environment.getExternalStorageDirectory(), "GPX");
		}

		/** The name with every character that is not a letter, digit, space, dot or dash made '_'. */
		public static String encodeFilename(String name) {
			return name.replaceAll("[^\\p{L}\\p{N} .-]", "_");
		}

		/** Writes the stream's bytes to the file, replacing it; makes missing parent folders if asked. */
		public static void writeToFile(File file, InputStream in, boolean makeFolders) throws IOException {
			if (makeFolders) {
				file.getParentFile().mkdirs();
			}
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		}
	}
}
