// Stand-in for the billing and version server (billing.example, pay.example; a billing service): a plain
// HTTP server on 127.0.0.1 port 80, which the code's host names reach through stubs/hosts. Its data is the
// user's, a JSON file by appId:
// {"APPID": {"setting": {"key": "...", "hack": ["PACKAGE"], "disableHack": 1},
//            "version": 2, "message": "...", "apk": "FILE beside the data file"}}
// Orders stay unpaid: only a test's own call (markPaid) marks one paid.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServer {
	private final JSONObject apps;
	private final File folder;
	private final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	public final List<String> receipts = new ArrayList<String>();
	private HttpServer server;

	/** data: the user's data file, or null for none. */
	public BillingServer(File data) throws IOException, JSONException {
		apps = data == null ? new JSONObject() : new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
		folder = data == null ? new File(".") : data.getAbsoluteFile().getParentFile();
	}

	public BillingServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** Test only: the order has been paid. */
	public synchronized void markPaid(String txId) throws JSONException {
		orders.get(txId).put("status", "1");
	}

	private synchronized void answer(HttpExchange exchange) throws IOException, JSONException {
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		boolean post = "POST".equals(exchange.getRequestMethod());
		JSONObject app = path.length > 2 ? apps.optJSONObject(path[2]) : null;
		if (!post && path.length == 3 && path[0].equals("iab") && path[1].equals("setting")) {
			JSONObject setting = app == null ? null : app.optJSONObject("setting");
			json(exchange, setting == null ? new JSONObject() : setting);
		} else if (post && path[0].equals("igb")) {
			order(exchange, new JSONObject(body));
		} else if (!post && path.length == 2 && path[0].equals("order")) {
			JSONObject order = orders.get(path[1]);
			json(exchange, order == null ? error(4, "no such order") : new JSONObject(order.toString()).put("Error", error(0, "OK").get("Error")));
		} else if (post && path.length == 3 && path[0].equals("receipt") && path[1].equals("GoogleCheckout")) {
			receipts.add(path[2] + " " + body);
			json(exchange, error(0, "OK"));
		} else if (!post && path.length == 4 && path[0].equals("application") && path[1].equals("version")) {
			if (app != null && app.optInt("version") > Integer.parseInt(path[3]))
				json(exchange, error(0, "OK").put("message", app.optString("message"))
						.put("apkUrl", "http://pay.example/apk/" + app.optString("apk")));
			else
				json(exchange, error(1, "already the latest version"));
		} else if (!post && path.length == 2 && path[0].equals("apk") && new File(folder, path[1]).isFile()) {
			send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(new File(folder, path[1]).toPath()));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private void order(HttpExchange exchange, JSONObject order) throws IOException, JSONException {
		if (order.optString("account").length() == 0) {
			json(exchange, error(1, "account is empty"));
		} else if (order.optInt("amount") <= 0) {
			json(exchange, error(2, "amount must be above 0"));
		} else if (!apps.has(order.optString("appId"))) {
			json(exchange, error(3, "unknown appId " + order.optString("appId")));
		} else {
			String txId = "TX" + (orders.size() + 1);
			orders.put(txId, new JSONObject().put("txId", txId).put("account", order.getString("account"))
					.put("amount", String.valueOf(order.getInt("amount"))).put("status", "0"));
			exchange.getResponseHeaders().add("Set-Cookie", "BILLINGSESSION=" + UUID.randomUUID() + "; Path=/");
			json(exchange, error(0, "OK").put("txId", txId).put("url", "http://billing.example/pay/" + txId));
		}
	}

	private static JSONObject error(int code, String description) throws JSONException {
		return new JSONObject().put("Error", new JSONObject().put("code", code).put("description", description));
	}

	private static void json(HttpExchange exchange, JSONObject answer) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
