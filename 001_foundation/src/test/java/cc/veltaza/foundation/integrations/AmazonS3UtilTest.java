/*
 * Runs AmazonS3Util against a local s3rver process on port 18093, installed with npm and started
 * on a temporary directory with bucket test-bucket, then points the shared s3 client at it with
 * path-style access. The tests put bytes and streams, plain and gzipped, read them back, remove by
 * key or by URL, copy, upload through a presigned URL and recognise bucket URLs. Each test uses
 * its own keys, so their order does not matter. Returned URLs still name the bucket's amazonaws
 * host, not the local endpoint.
 */
package cc.veltaza.foundation.integrations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cc.veltaza.foundation.Http;
import cc.veltaza.foundation.model.VeltazaException;

import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.S3Object;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AmazonS3Util against the s3rver stand-in, with bucket and keys from the build.
 */
public class AmazonS3UtilTest {
	static Process s3rver;
	static final byte[] DATA = "some stored bytes".getBytes();

	@BeforeClass
	public static void startS3rver() throws Exception {
		// A fresh empty directory each run, so no objects remain from an earlier run.
		File dir = Files.createTempDirectory("s3rver").toFile();
		// Their output goes to a file: surefire's own stdout must not carry it.
		ProcessBuilder.Redirect log = ProcessBuilder.Redirect.appendTo(new File("target/s3rver.log"));
		// waitFor blocks until npm has finished installing, so node can start from the installed
		// path.
		new ProcessBuilder("npm", "install", "--no-save", "--prefix", "target/s3rver", "s3rver@3.7.1").redirectErrorStream(true).redirectOutput(log).start().waitFor();
		s3rver = new ProcessBuilder("node", "target/s3rver/node_modules/s3rver/bin/s3rver.js", "-d", dir.getPath(), "-a", "127.0.0.1", "-p", "18093", "--silent",
				"--configure-bucket", "test-bucket").redirectErrorStream(true).redirectOutput(log).start();
		// Nothing to start here; Http.start only waits until s3rver accepts connections on 18093,
		// for up to about 30 seconds.
		Http.start(18093, () -> null);
		// AmazonS3Util.s3 is shared, so these settings hold for every call the tests make through
		// it.
		AmazonS3Util.s3.setEndpoint("http://127.0.0.1:18093");
		// Path-style keeps the bucket in the path rather than the host name, which a single local
		// endpoint needs.
		AmazonS3Util.s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).disableChunkedEncoding().build());
	}

	@AfterClass
	public static void stopS3rver() {
		// Stops the node process; the npm install has already exited.
		s3rver.destroy();
	}

	@Test
	public void putPlainAndCompressed() throws Exception {
		// With the fourth argument false the bytes are stored as given, and put returns the
		// object's URL.
		assertEquals("https://test-bucket.s3.amazonaws.com/plain.txt", AmazonS3Util.put("plain.txt", DATA, "text/plain", false, true));
		assertArrayEquals(DATA, AmazonS3Util.get("plain.txt"));
		assertEquals("text/plain", AmazonS3Util.s3.getObjectMetadata("test-bucket", "plain.txt").getContentType());

		// With the fourth argument true the object is stored gzipped, with Content-Encoding gzip
		// and the given content type.
		AmazonS3Util.put("packed.json", new ByteArrayInputStream(DATA), "application/json", true, false);
		S3Object stored = AmazonS3Util.s3.getObject("test-bucket", "packed.json");
		assertEquals("gzip", stored.getObjectMetadata().getContentEncoding());
		assertEquals("application/json", stored.getObjectMetadata().getContentType());
		// Unzipping by hand gives back DATA, so the stored bytes are the gzip of the input.
		assertArrayEquals(DATA, ByteStreams.toByteArray(new GZIPInputStream(stored.getObjectContent())));
	}

	@Test
	public void getMissingKeyFails() throws Exception {
		AmazonS3Util.put("stream.bin", new ByteArrayInputStream(DATA), "application/octet-stream", false, false);
		assertArrayEquals(DATA, ByteStreams.toByteArray(AmazonS3Util.getAsStream("stream.bin")));
		try {
			AmazonS3Util.get("missing.bin");
			fail();
		} catch (VeltazaException e) {
			// A missing key surfaces as a VeltazaException whose message carries the server's "key
			// does not exist" text.
			assertTrue(e.getMessage(), e.getMessage().contains("key does not exist"));
		}
	}

	@Test
	public void removeByKeyAndByUrl() {
		// put returns the object's URL, which remove takes as well as a bare key.
		AmazonS3Util.remove(AmazonS3Util.put("first.txt", DATA, "text/plain", false, true));
		AmazonS3Util.put("second.txt", DATA, "text/plain", false, true);
		AmazonS3Util.remove("second.txt");
		assertFalse(AmazonS3Util.s3.doesObjectExist("test-bucket", "first.txt"));
		assertFalse(AmazonS3Util.s3.doesObjectExist("test-bucket", "second.txt"));
	}

	@Test
	public void copyToNewKey() {
		AmazonS3Util.put("original.txt", DATA, "text/plain", false, false);
		// copy leaves the source in place and returns the new object's URL.
		assertEquals("https://test-bucket.s3.amazonaws.com/copied.txt", AmazonS3Util.copy("original.txt", "copied.txt", true));
		assertArrayEquals(DATA, AmazonS3Util.get("original.txt"));
		assertArrayEquals(DATA, AmazonS3Util.get("copied.txt"));
	}

	@Test
	public void uploadThroughPresignedUrl() throws Exception {
		// A plain PUT of the body to the returned URL, with no other headers, is enough to store
		// the object.
		Http upload = Http.call("PUT", AmazonS3Util.getUploadRequest("uploaded.txt"), "uploaded bytes");
		assertEquals(200, upload.status);
		assertEquals("uploaded bytes", new String(AmazonS3Util.get("uploaded.txt")));
	}

	@Test
	public void bucketUrls() {
		// A URL on the bucket's host yields the key after the host; any other host, or null,
		// yields false and null.
		assertTrue(AmazonS3Util.isBucketResource("https://test-bucket.s3.amazonaws.com/a/b.txt"));
		assertEquals("a/b.txt", AmazonS3Util.getKeyFromUrl("https://test-bucket.s3.amazonaws.com/a/b.txt"));
		assertFalse(AmazonS3Util.isBucketResource("https://other.example.org/a/b.txt"));
		assertNull(AmazonS3Util.getKeyFromUrl("https://other.example.org/a/b.txt"));
		assertFalse(AmazonS3Util.isBucketResource(null));
		assertNull(AmazonS3Util.getKeyFromUrl(null));
	}
}
