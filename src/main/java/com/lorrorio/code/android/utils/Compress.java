/*
 * Packs a list of files into one zip archive at the destination path, streaming each file through
 * a 2048-byte buffer.
 */
package com.lorrorio.code.android.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress
{
	public static final int BUFFER = 2048;

	public static void zip(String[] files, String destination)
	{
		try
		{
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(destination);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER];

			// A file that cannot be opened or read is reported and skipped, and the remaining
			// files are still added.
			for(String file: files) {
				try {
					FileInputStream fi = new FileInputStream(file);
					origin = new BufferedInputStream(fi, BUFFER);

					// Entries are flat: only the text after the last slash is kept, so
					// "/sdcard/logs/a-0.log" becomes "a-0.log". A second file with the same name
					// fails in putNextEntry and is skipped by the catches below.
					ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;

					while ((count = origin.read(data, 0, BUFFER)) != -1)
						out.write(data, 0, count);
					origin.close();

				}
				catch (FileNotFoundException e) { e.printStackTrace(); }
				catch (IllegalArgumentException e) { e.printStackTrace(); }
				catch (IOException e) { e.printStackTrace(); }
			}
			if(origin != null)
				origin.close();
			out.close();
		}
		catch (IOException e) { e.printStackTrace(); }
	}

}
