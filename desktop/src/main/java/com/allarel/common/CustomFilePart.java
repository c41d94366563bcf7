package com.allarel.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.util.EncodingUtil;

/**
 * A multipart file part whose file name is sent in UTF-8 (FilePart sends it as ASCII, which
 * garbles names with other characters).
 */
public class CustomFilePart extends FilePart
{
	public CustomFilePart(String name, File file) throws FileNotFoundException
	{
		super(name, file, null, "UTF-8");
	}

	@Override
	protected void sendDispositionHeader(OutputStream out) throws IOException
	{
		out.write(CONTENT_DISPOSITION_BYTES);
		out.write(QUOTE_BYTES);
		out.write(EncodingUtil.getBytes(getName(), "UTF-8"));
		out.write(QUOTE_BYTES);
		String filename = getSource().getFileName();
		if (filename != null)
		{
			out.write(EncodingUtil.getAsciiBytes(FILE_NAME));
			out.write(QUOTE_BYTES);
			out.write(EncodingUtil.getBytes(filename, "UTF-8"));
			out.write(QUOTE_BYTES);
		}
	}
}
