/*
 * Extracts a single named entry from a zip archive into a directory, streaming it through a fixed
 * buffer.
 */
package com.lib.clean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the rule assets, which are plain zip files.
 */
public class PackUtil {

	/***
	 * Writes the entry called name out of the zip packed to dir/name.
	 */
	public static void unpack(File packed, String dir, String name) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(packed));
		try {
			ZipEntry entry;
			// The scan stops at the first entry whose name matches exactly; if none matches,
			// nothing is written and no exception is raised.
			while ((entry = in.getNextEntry()) != null) {
				if (entry.getName().equals(name)) {
					// An existing file of that name is overwritten, and dir must already exist for
					// the stream to open.
					OutputStream out = new FileOutputStream(new File(dir, name));
					byte[] buf = new byte[8192];
					int n;
					// On ZipInputStream, read returns -1 at the end of the current entry, so this
					// loop copies this entry only.
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
					out.close();
					return;
				}
			}
		} finally {
			// The zip is closed on every path, including the early return after a match.
			in.close();
		}
	}
}
