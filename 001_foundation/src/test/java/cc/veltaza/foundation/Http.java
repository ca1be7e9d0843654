package cc.veltaza.foundation;

import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * One HTTP exchange as the tests see it, with no redirect followed.
 */
public class Http {
	public int status;
	public byte[] bytes;
	public String body;
	HttpURLConnection connection;

	/**
	 * headers: name, value pairs. The body, when given, is sent as it is.
	 */
	public static Http call(String method, String url, String body, String... headers) throws Exception {
		Http http = new Http();
		http.connection = (HttpURLConnection) new URL(url).openConnection();
		http.connection.setInstanceFollowRedirects(false);
		http.connection.setRequestMethod(method);
		for (int i = 0; i < headers.length; i += 2) {
			http.connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			http.connection.setDoOutput(true);
			http.connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		http.status = http.connection.getResponseCode();
		InputStream in = http.status < 400 ? http.connection.getInputStream() : http.connection.getErrorStream();
		http.bytes = in == null ? new byte[0] : ByteStreams.toByteArray(in);
		http.body = new String(http.bytes, StandardCharsets.UTF_8);
		return http;
	}

	public static Http get(String url) throws Exception {
		return call("GET", url, null);
	}

	public String header(String name) {
		return connection.getHeaderField(name);
	}

	/**
	 * Runs a blocking start in a daemon thread and waits until the port answers.
	 */
	public static void start(int port, Callable<?> start) throws Exception {
		Thread thread = new Thread(() -> {
			try {
				start.call();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}
}
