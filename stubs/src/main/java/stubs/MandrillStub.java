/*
 * Stand-in for Mandrill's messages/send-template call: checks the API key, records each message
 * (template, recipients, subject, sender, merge vars) and answers per recipient.
 * Run: MandrillStub PORT KEY; the root URL is then http://127.0.0.1:PORT/api/1.0/
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MandrillStub extends Stub {
	final String key;
	public final List<Message> messages = new CopyOnWriteArrayList<>();

	public MandrillStub(String key) {
		this.key = key;
	}

	public static class Message {
		public String template, toEmail, toName, subject, fromEmail, fromName;
		public Map<String, String> mergeVars = new HashMap<>();
	}

	@Override
	void handle(HttpExchange exchange) throws Exception {
		JsonNode body = mapper.readTree(body(exchange));
		if (!exchange.getRequestURI().getPath().equals("/api/1.0/messages/send-template.json")) {
			respond(exchange, 404, "text/plain", "");
			return;
		}
		if (!key.equals(body.path("key").asText())) {
			Map<String, Object> error = new HashMap<>();
			error.put("status", "error");
			error.put("code", -1);
			error.put("name", "Invalid_Key");
			error.put("message", "Invalid API key");
			json(exchange, 500, error);
			return;
		}
		JsonNode message = body.path("message");
		List<Map<String, String>> answer = new ArrayList<>();
		for (JsonNode to : message.path("to")) {
			Message recorded = new Message();
			// This stub accepts any template name and neither renders nor sends anything, whereas
			// Mandrill answers an unknown template with an Unknown_Template error.
			recorded.template = body.path("template_name").asText();
			recorded.toEmail = to.path("email").asText();
			recorded.toName = to.path("name").asText(null);
			recorded.subject = message.path("subject").asText(null);
			recorded.fromEmail = message.path("from_email").asText(null);
			recorded.fromName = message.path("from_name").asText(null);
			// Only global merge vars are read; Mandrill also applies per-recipient merge_vars,
			// which this stub ignores.
			for (JsonNode var : message.path("global_merge_vars")) {
				recorded.mergeVars.put(var.path("name").asText(), var.path("content").asText());
			}
			messages.add(recorded);

			Map<String, String> status = new HashMap<>();
			status.put("email", recorded.toEmail);
			status.put("status", "sent");
			status.put("_id", Integer.toString(messages.size()));
			answer.add(status);
		}
		json(exchange, 200, answer);
	}

	public static void main(String[] args) throws Exception {
		new MandrillStub(args[1]).start(Integer.parseInt(args[0]));
	}
}
