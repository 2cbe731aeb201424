/*
 * Builds PNG images in memory from raw palette data, one byte per pixel, so that Image.createImage
 * can decode them, and reads whole resource files into byte arrays. buildImage writes the
 * signature and IHDR from pngHeader, then a PLTE chunk, an optional tRNS chunk, an IDAT holding
 * one uncompressed zlib stored block, and the IEND trailer. Each chunk's CRC-32 comes from the
 * table that the static initializer fills. writeInt32 and crc32 work on the static buffer pngBytes
 * and the cursor writePos, so calls to buildImage must not overlap.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngEncoder
{
	// CRC-32 over length bytes of data starting at pos
	private static long crc32(byte[] data, int pos, int length)
	{
		int crc = -1;
		while (--length >= 0)
			crc = crcTable[((crc ^ data[pos++]) & 0xFF)] ^ crc >>> 8;
		return ~crc & 0xFFFFFFFFL;
	}

	public static int[] crcTable;

	// Writes the low 32 bits of value big-endian at writePos
	private static void writeInt32(long value)
	{
		pngBytes[(writePos++)] = ((byte)(value >>> 24 & 0xFF));
		pngBytes[(writePos++)] = ((byte)(value >>> 16 & 0xFF));
		pngBytes[(writePos++)] = ((byte)(value >>> 8 & 0xFF));
		pngBytes[(writePos++)] = ((byte)(value & 0xFF));
	}

	/**
	 * Reads the resource twice: once to count its bytes, then again into an array of exactly that
	 * size. An IOException gives null.
	 */
	public static byte[] readResource(String file)
	{
		try
		{
			InputStream is = file.getClass().getResourceAsStream(file);
			int count = 0;
			while (is.read() != -1)
				count++;
			is.close();
			is = file.getClass().getResourceAsStream(file);
			byte[] data = new byte[count];
			// A single read may return fewer bytes than asked for; readFully fills the array.
			new DataInputStream(is).readFully(data);
			is.close();
			return data;
		} catch (IOException e)
		{
			return null;
		}
	}

	public static Image buildImage(int width, int height, int colorCount, byte[] imgbuf,
			byte[] pal, int transIndx, int orientation, int cellNum, int palBase)
	{
		// Cells are stored one after another, width*height bytes each, so cell 15 of a 30x30 sheet
		// starts at 13500.
		int cellIndx = width * height * cellNum;
		// odd orientations are rotated by 90 degrees
		if (orientation % 2 == 1)
		{
			int tmp = width;
			width = height;
			height = tmp;
		}
		// This is the exact output size. Signature and IHDR take 33 bytes, PLTE 12, IDAT 12 plus
		// 11, and IEND 12, which sum to the 80. For 30x30 with 59 colours the size is 177 + 930 +
		// 80 = 1187, and a tRNS chunk adds 13 + transIndx more.
		totalLength = colorCount * 3 + (width + 1) * height + 80;
		if (transIndx > -1)
			totalLength += 13 + transIndx;
		pngBytes = new byte[totalLength];
		for (int m = 0; m < pngHeader.length; m++)
			pngBytes[m] = pngHeader[m];
		// Only the low byte of each dimension goes into IHDR, so width and height must be at most
		// 255.
		pngBytes[19] = ((byte) width);
		pngBytes[23] = ((byte) height);
		writePos = 29;
		writeInt32(crc32(pngBytes, 12, 17));
		writeInt32(colorCount * 3);
		chunkStart = writePos;
		// PLTE chunk
		writeInt32(1347179589L);
		for (int m = 0; m < colorCount * 3; m++)
			pngBytes[(writePos++)] = pal[(m + palBase * 3)];
		writeInt32(crc32(pngBytes, chunkStart, writePos - chunkStart));
		if (transIndx > -1)
		{
			writeInt32(transIndx + 1);
			chunkStart = writePos;
			// tRNS chunk
			writeInt32(1951551059L);
			// Palette entries below transIndx stay opaque at alpha 255, and entry transIndx
			// becomes fully transparent.
			for (int m = 0; m < transIndx; m++)
				pngBytes[(writePos++)] = -1;
			pngBytes[(writePos++)] = 0;
			writeInt32(crc32(pngBytes, chunkStart, writePos - chunkStart));
		}
		int rawLength = (width + 1) * height;
		// IDAT data is 2 zlib header bytes, 5 stored-block header bytes, the scanlines and 4
		// Adler-32 bytes, hence the plus 11. A stored block holds at most 65535 bytes, which
		// bounds rawLength.
		writeInt32(rawLength + 11);
		chunkStart = writePos;
		// IDAT chunk
		writeInt32(1229209940L);

		// zlib header followed by a single stored block
		pngBytes[(writePos++)] = 120;
		pngBytes[(writePos++)] = -38;
		pngBytes[(writePos++)] = 1;
		pngBytes[(writePos++)] = ((byte) (rawLength & 0xFF));
		pngBytes[(writePos++)] = ((byte) (rawLength >>> 8 & 0xFF));
		// NLEN is the one's complement of LEN, byte by byte: first of the low byte two places
		// back, then of the high byte.
		pngBytes[writePos] = ((byte) (pngBytes[(writePos - 2)] ^ 0xFFFFFFFF));
		writePos += 1;
		pngBytes[writePos] = ((byte) (pngBytes[(writePos - 2)] ^ 0xFFFFFFFF));
		writePos += 1;
		
		int pixelStart = writePos;
		int ptr, tempPtr;
		switch (orientation)
		{
		case 0: 
			ptr = cellIndx;
			for (int row = 0; row < height; row++)
			{
				// Each scanline starts with filter type 0, so its pixels pass through unchanged.
				pngBytes[(writePos++)] = 0;
				for (int col = 0; col < width; col++)
					pngBytes[(writePos++)] = imgbuf[(ptr++)];
			}
			break;
		case 2: 
			for (int row = 0; row < height; row++)
			{
				// Reads the cell backwards from its last pixel, which reverses both rows and
				// columns.
				ptr = cellIndx + width * (height - row) - 1;
				pngBytes[(writePos++)] = 0;
				for (int col = 0; col < width; col++)
					pngBytes[(writePos++)] = imgbuf[(ptr--)];
			}
			break;
		case 4: 
			for (int row = 0; row < height; row++)
			{
				// Each row is read right to left.
				ptr = cellIndx + (row + 1) * width - 1;
				pngBytes[(writePos++)] = 0;
				for (int col = 0; col < width; col++)
					pngBytes[(writePos++)] = imgbuf[(ptr--)];
			}
			break;
		case 6: 
			for (int row = 0; row < height; row++)
			{
				// Rows are taken bottom to top.
				ptr = cellIndx + (height - row - 1) * width;
				pngBytes[(writePos++)] = 0;
				for (int col = 0; col < width; col++)
					pngBytes[(writePos++)] = imgbuf[(ptr++)];
			}
			break;
		case 1: 
			// Width and height are already swapped here, so a source row is height bytes long.
			// Output row r, column c reads source row width-1-c, column r.
			tempPtr = cellIndx + (width - 1) * height;
			for (int row = 0; row < height; row++)
			{
				ptr = tempPtr + row;
				pngBytes[(writePos++)] = 0;
				for (int col = 0; col < width; col++)
				{
					pngBytes[(writePos++)] = imgbuf[ptr];
					ptr -= height;
				}
			}
			break;
		case 5: 
			// Output row r, column c reads source row width-1-c, column height-1-r.
			tempPtr = cellIndx + width * height - 1;
			for (int row = 0; row < height; row++)
			{
				ptr = tempPtr - row;
				pngBytes[(writePos++)] = 0;
				for (int col = 0; col < width; col++)
				{
					pngBytes[(writePos++)] = imgbuf[ptr];
					ptr -= height;
				}
			}
			break;
		case 3: 
			// Output row r, column c reads source row c, column height-1-r.
			tempPtr = cellIndx + height - 1;
			for (int row = 0; row < height; row++)
			{
				ptr = tempPtr - row;
				pngBytes[(writePos++)] = 0;
				for (int col = 0; col < width; col++)
				{
					pngBytes[(writePos++)] = imgbuf[ptr];
					ptr += height;
				}
			}
			break;
		case 7: 
			// Output row r, column c reads source row c, column r.
			tempPtr = cellIndx;
			for (int row = 0; row < height; row++)
			{
				ptr = tempPtr + row;
				pngBytes[(writePos++)] = 0;
				for (int col = 0; col < width; col++)
				{
					pngBytes[(writePos++)] = imgbuf[ptr];
					ptr += height;
				}
			}
		}
		// Adler-32 checksum of the raw scanlines
		int adlerA = 1;
		int adlerB = 0;
		for (int i = 0; i < rawLength; i++)
		{
			adlerA += (pngBytes[(pixelStart + i)] & 0xFF);
			adlerB += adlerA;
			adlerA %= 65521;
			adlerB %= 65521;
		}
		int adler = adlerB << 16 | adlerA;
		writeInt32(adler);
		writeInt32(crc32(pngBytes, chunkStart, writePos - chunkStart));
		for (int n = 0; n < pngTrailer.length; n++)
			pngBytes[(writePos++)] = pngTrailer[n];
		Image ret = Image.createImage(pngBytes, 0, writePos);
		pngBytes = null;
		return ret;
	}

	public static byte[] pngHeader = 
	{ 
		-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 
		13, 73, 72, 
		68, 82, 
		0, 0, 0, 0, 
		0, 0, 0, 0, 
		8, 3, 
		0, 0, 0 };

	public static byte[] pngTrailer = 
	{ 
		0, 0, 0, 0, 
		73, 69, 78, 68, 
		-82, 66, 96, -126 };
	public static byte[] pngBytes;
	public static int totalLength;
	public static int writePos;
	public static int chunkStart;

	static
	{
		// Byte-wise lookup table for the reflected CRC-32 used by crc32, with one entry per byte
		// value.
		crcTable = new int[256];
		for (int i = 0; i < 256; i++)
		{
			int j = i;
			int k = 8;
			while (--k >= 0)
			{
				if ((j & 1) != 0)
					j = -306674912 ^ j >>> 1;
				else
					j >>>= 1;
			}
			crcTable[i] = j;
		}
	}
}
