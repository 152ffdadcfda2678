// Stand-in for the APK Expansion Zip Library's ZipResourceFile (Google Play expansion files),
// which no registry serves. Written from its callers; only the members they call. Reads the
// zips with java.util.zip.
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

public class ZipResourceFile
{
	// Searched in order: the first zip that holds an entry gives it.
	private final List<ZipFile> zips = new ArrayList<ZipFile>();

	ZipResourceFile(List<File> files) throws IOException
	{
		for (File file : files)
		{
			zips.add(new ZipFile(file));
		}
	}

	/**
	 * The entry's bytes, or null when no zip holds it.
	 */
	public InputStream getInputStream(String assetPath) throws IOException
	{
		for (ZipFile zip : zips)
		{
			ZipEntry entry = zip.getEntry(assetPath);
			if (entry != null)
			{
				return zip.getInputStream(entry);
			}
		}
		return null;
	}

	/**
	 * A descriptor placed on the entry's data inside the zip file. Only a stored (uncompressed)
	 * entry has its raw bytes there, so a compressed or missing entry gives null.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException
	{
		for (ZipFile zip : zips)
		{
			ZipEntry entry = zip.getEntry(assetPath);
			if (entry != null)
			{
				if (entry.getMethod() != ZipEntry.STORED)
				{
					return null;
				}
				File file = new File(zip.getName());
				long offset = dataOffset(file, assetPath);
				return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
						offset, entry.getSize());
			}
		}
		return null;
	}

	// The central directory gives the entry's local header; the data follows that header's
	// 30 fixed bytes, its name and its extra field.
	private static long dataOffset(File file, String name) throws IOException
	{
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try
		{
			// The end of central directory record (22 bytes) may be followed by a comment of up
			// to 65535 bytes.
			int tailLength = (int)Math.min(raf.length(), 22 + 65535);
			ByteBuffer tail = read(raf, raf.length() - tailLength, tailLength);
			int end = tailLength - 22;
			while (end >= 0 && tail.getInt(end) != 0x06054b50)
			{
				end--;
			}
			if (end < 0)
			{
				throw new ZipException("No end of central directory in " + file);
			}
			int directoryLength = tail.getInt(end + 12);
			ByteBuffer directory = read(raf, tail.getInt(end + 16) & 0xffffffffL, directoryLength);
			byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
			int pos = 0;
			while (pos + 46 <= directoryLength && directory.getInt(pos) == 0x02014b50)
			{
				int nameLength = directory.getShort(pos + 28) & 0xffff;
				int extraLength = directory.getShort(pos + 30) & 0xffff;
				int commentLength = directory.getShort(pos + 32) & 0xffff;
				if (Arrays.equals(directory.array(), pos + 46, pos + 46 + nameLength, nameBytes, 0, nameBytes.length))
				{
					long header = directory.getInt(pos + 42) & 0xffffffffL;
					ByteBuffer local = read(raf, header, 30);
					return header + 30 + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
				}
				pos += 46 + nameLength + extraLength + commentLength;
			}
			throw new ZipException(name + " is not in the central directory of " + file);
		}
		finally
		{
			raf.close();
		}
	}

	private static ByteBuffer read(RandomAccessFile raf, long offset, int length) throws IOException
	{
		byte[] bytes = new byte[length];
		raf.seek(offset);
		raf.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}
}
