/*
 * Stand-in for Intercom's REST API, users and events only: POST /users creates or updates the user
 * with that user_id and gives each new one an id; POST /events records the event.
 * Run: IntercomStub PORT
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IntercomStub extends Stub {
	public final Map<String, ObjectNode> users = new ConcurrentHashMap<>();
	public final List<JsonNode> events = new CopyOnWriteArrayList<>();

	@Override
	void handle(HttpExchange exchange) throws Exception {
		JsonNode body = mapper.readTree(body(exchange));
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/users")) {
			String userId = body.path("user_id").asText();
			ObjectNode user = users.computeIfAbsent(userId, id -> mapper.createObjectNode().put("type", "user").put("id", "u" + (users.size() + 1)));
			user.setAll((ObjectNode) body);
			json(exchange, 200, user);
		} else if (path.equals("/events")) {
			events.add(body);
			respond(exchange, 202, "application/json", "");
		} else {
			respond(exchange, 404, "application/json", "");
		}
	}

	public static void main(String[] args) throws Exception {
		new IntercomStub().start(Integer.parseInt(args[0]));
	}
}
