/*
 * Starts the whole server once, on a background thread, and checks it over plain HTTP: static
 * files with fallback to the index page, gzip only for large answers, CORS preflight on the API,
 * lenient JSON reading, VeltazaException status and body, the Swagger listing, and multipart
 * upload. The API checks go to TestResource under /api/test.
 */
package cc.veltaza.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Main started as the program starts it, with PORT, VELTAZA_RESTFUL_PACKAGES and VELTAZA_PUBLIC_HOST
 * from the build.
 */
public class FoundationTest {
	static final String BASE = "http://127.0.0.1:18081";

	@BeforeClass
	public static void start() throws Exception {
		// Main.main blocks, so Http.start runs it on a daemon thread and returns once port 18081
		// accepts a connection, or after about 30 seconds of tries.
		Http.start(18081, () -> {
			Main.main(new String[0]);
			return null;
		});
	}

	@Test
	public void staticFilesWithSinglePageFallback() throws Exception {
		Http index = Http.get(BASE + "/");
		assertEquals(200, index.status);
		assertTrue(index.body.contains("<!DOCTYPE html>"));
		// No Server header may be sent.
		assertNull(index.header("Server"));

		Http route = Http.get(BASE + "/orders/7");
		// An unknown path such as /orders/7 gets the same page as /, so the browser-side router
		// can handle it.
		assertEquals(index.body, route.body);
	}

	@Test
	public void gzipForLargeResponsesOnly() throws Exception {
		Http large = Http.call("GET", BASE + "/api/test/repeat/2000", null, "Accept-Encoding", "gzip");
		assertEquals("gzip", large.header("Content-Encoding"));
		// HttpURLConnection does not unpack gzip, so the 2000 x's are decompressed here.
		String json = new String(ByteStreams.toByteArray(new GZIPInputStream(new ByteArrayInputStream(large.bytes))));
		assertTrue(json.startsWith("{\"name\":\"xxxx"));

		Http small = Http.call("GET", BASE + "/api/test/repeat/2", null, "Accept-Encoding", "gzip");
		// Two x's stay below the size at which compression starts, so the body comes back plain.
		assertEquals("{\"name\":\"xx\"}", small.body);
	}

	@Test
	public void corsPreflightOnApi() throws Exception {
		Http preflight = Http.call("OPTIONS", BASE + "/api/test", null, "Origin", "http://example.org", "Access-Control-Request-Method", "POST");
		assertEquals("http://example.org", preflight.header("Access-Control-Allow-Origin"));
		assertTrue(preflight.header("Access-Control-Allow-Methods").contains("POST"));
	}

	@Test
	public void jsonApiAcceptsUnknownFields() throws Exception {
		Http echo = Http.call("POST", BASE + "/api/test", "{\"name\":\"ada\",\"unknown\":1}", "Content-Type", "application/json");
		assertEquals(200, echo.status);
		// The unknown field is dropped on reading, so only name is echoed.
		assertEquals("{\"name\":\"ada\"}", echo.body);
	}

	@Test
	public void veltazaExceptionGivesStatusAndMessage() throws Exception {
		Http conflict = Http.get(BASE + "/api/test/fail/409");
		assertEquals(409, conflict.status);
		// Status and message come from the exception; the one-argument form gives 500.
		assertEquals("Failure 409", conflict.body);

		Http plain = Http.get(BASE + "/api/test/fail/500");
		assertEquals(500, plain.status);
		assertEquals("Plain failure", plain.body);
	}

	@Test
	public void swaggerListsApiResources() throws Exception {
		String listing = Http.get(BASE + "/api/api-docs").body;
		assertTrue(listing, listing.contains("\"path\":\"/test\""));
		String resource = Http.get(BASE + "/api/api-docs/test").body;
		// The base path is built from the public host setting plus /api.
		assertTrue(resource, resource.contains("\"basePath\":\"http://127.0.0.1:18081/api\""));
	}

	@Test
	public void multipartPostReachesResource() throws Exception {
		String body = "--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nhello upload\r\n--b0undary--\r\n";
		Http upload = Http.call("POST", BASE + "/api/test/upload", body, "Content-Type", "multipart/form-data; boundary=b0undary");
		// The file part's text reaches @FormDataParam as a String.
		assertEquals("{\"name\":\"hello upload\"}", upload.body);
	}
}
