/*
 * Gzips a whole stream into a byte array in memory; the input is read to its end but not closed.
 */
package cc.veltaza.foundation.util;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
	public static byte[] compress(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			ByteStreams.copy(in, gzip);
		}
		// Read only after the try block, because closing the GZIP stream writes its trailer.
		return out.toByteArray();
	}
}
