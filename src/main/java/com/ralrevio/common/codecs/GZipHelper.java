/*
 * Compresses a byte array with gzip and prefixes the result with the original length as a 4-byte
 * little-endian int; decompress skips that prefix and inflates the rest. compress has a variant
 * that returns a caller-supplied fallback instead of throwing.
 */
package com.ralrevio.common.codecs;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipHelper {
	
	private static final Logger L = new Logger("GZipHelper");
	
	@Nullable
	public static byte[] compress(@NonNull byte[] rawData, @Nullable byte[] defCompressedData) {
		try {
			return compress(rawData);
		} catch (IOException e) {
			L.e("compress IOException", e);
			e.printStackTrace();
			// The fallback may be null, so callers of this variant must check the result.
			return defCompressedData;
		}
	}
	
	@NonNull
	public static byte[] compress(@NonNull byte[] rawData) throws IOException {
		// Header holds the uncompressed length, e.g. 10 raw bytes give 0A 00 00 00.
		byte[] lenAsBytes = ByteBuffer.allocate(4)
			.order(ByteOrder.LITTLE_ENDIAN)
			.putInt(rawData.length)
			.array();
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream(rawData.length);
		GZIPOutputStream gzip = new GZIPOutputStream(bos);
		
		gzip.write(rawData);
		// Closing finishes the deflate stream and writes the gzip trailer; reading bos before this
		// would give truncated data.
		gzip.close();
		bos.close();
		
		// Result is the 4-byte header followed by the gzip bytes; each toByteArray call makes a
		// fresh copy.
		byte[] compressedData = new byte[bos.toByteArray().length + 4];

		System.arraycopy(lenAsBytes, 0, compressedData, 			0, 4);
		System.arraycopy(bos.toByteArray(), 0, compressedData, 	4, bos.toByteArray().length);
			
		return compressedData;
	}
	
	@NonNull
	public static byte[] decompress(@NonNull byte[] compressedData) throws IOException {
		// Four bytes or fewer means the header alone, with no gzip data behind it.
		if (compressedData.length <= 4) throw new IOException("decompress Must be >4 bytes");
		
		int gzipCompressedByteCount = compressedData.length - 4;
		
		// Starts after the header; the stored length is not read back, so the output size comes
		// from the end of the gzip stream.
		ByteArrayInputStream bis = new ByteArrayInputStream(compressedData, 4, gzipCompressedByteCount);
		GZIPInputStream gzis = new GZIPInputStream(bis, gzipCompressedByteCount);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		int read = 0;
		// Reads one byte at a time until read returns -1 at the end of the stream.
		while (read != -1) {
			read = gzis.read();
			if (read != -1) {
				bos.write(read);
			}
		}
		
		gzis.close();
		bos.close();
		
		return bos.toByteArray();
	}

}
