package com.allarel.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * File helpers of the server.
 */
public class FileUtils
{
	/**
	 * Deletes a directory with everything in it; a missing directory is left alone.
	 */
	public static void deleteDir(File dir) throws IOException
	{
		org.apache.commons.io.FileUtils.deleteDirectory(dir);
	}

	/**
	 * The content of one entry of a zip file, or null when the zip has no such entry.
	 */
	public static InputStream getEntry(String zipPath, String entry) throws IOException
	{
		ZipFile zip = new ZipFile(zipPath);
		try
		{
			ZipEntry zipEntry = zip.getEntry(entry);
			if (zipEntry == null)
			{
				return null;
			}
			InputStream in = zip.getInputStream(zipEntry);
			try
			{
				return new ByteArrayInputStream(IOUtils.toByteArray(in));
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			zip.close();
		}
	}
}
