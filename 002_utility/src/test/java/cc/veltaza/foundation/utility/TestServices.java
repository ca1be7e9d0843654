/*
 * Starts the Intercom, Mandrill and OAuth stubs on fixed local ports and sets
 * ProfoundConfiguration to test values. It then starts the server on port 18082 from the callback
 * given to Http.start.
 */
package cc.veltaza.foundation.utility;

import cc.veltaza.foundation.Http;

import stubs.IntercomStub;
import stubs.MandrillStub;
import stubs.OAuthProviderStub;

/**
 * Starts the stand-ins and, through ProfoundServer.start, the server, once for all the tests.
 */
public class TestServices {
	public static final String BASE = "http://127.0.0.1:18082";
	public static final String OAUTH = "http://127.0.0.1:18094";
	public static IntercomStub intercom;
	public static MandrillStub mandrill;

	public static synchronized void start() throws Exception {
		// A non-null intercom marks a finished start. Tests may replace that stub but never set
		// the field to null, so later calls return at once.
		if (intercom != null) {
			return;
		}
		intercom = (IntercomStub) new IntercomStub().start(18091);
		mandrill = (MandrillStub) new MandrillStub("test-key").start(18092);
		new OAuthProviderStub("client-1", "secret-1").start(18094);

		ProfoundConfiguration.servicePackages.add("cc.veltaza.foundation.testapi");
		ProfoundConfiguration.publicUrl = "http://example.org/";
		ProfoundConfiguration.socialSecrets.put("client-1", "secret-1");
		// client-2 gets a secret the OAuth stub does not know, so the provider refuses its token
		// calls with 401.
		ProfoundConfiguration.socialSecrets.put("client-2", "not-the-secret");
		Http.start(18082, () -> {
			ProfoundServer.start();
			return null;
		});
	}

	/**
	 * nanoTime makes each call return a distinct address.
	 */
	public static String uniqueEmail() {
		return "user" + System.nanoTime() + "@example.org";
	}
}
