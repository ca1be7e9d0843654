/*
 * Checks that the running server serves the extra test API package and that its Swagger docs use
 * the configured public URL as their base.
 */
package cc.veltaza.foundation.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cc.veltaza.foundation.Http;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProfoundServerTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServices.start();
	}

	@Test
	public void servesConfiguredPackagesWithPublicSwaggerBase() throws Exception {
		assertEquals("{\"name\":\"xxx\"}", Http.get(TestServices.BASE + "/api/test/repeat/3").body);
		String docs = Http.get(TestServices.BASE + "/api/api-docs/passwordReset").body;
		assertTrue(docs, docs.contains("\"basePath\":\"http://example.org/api\""));
	}
}
