/*
 * Checks Tools.HttpRequest against a local HttpServer that echoes method, path, body and the
 * UJET-API-VERSION header on one line.
 */
package com.lorbemex.payment;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Tools.HttpRequest, the HTTP client under every payment job. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	private HttpServer server;
	private String base;

	@Before
	public void startEcho() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = (exchange.getRequestMethod() + " " + path + " "
					+ new String(exchange.getRequestBody().readAllBytes(), "UTF-8") + " "
					+ exchange.getRequestHeaders().getFirst("UJET-API-VERSION")).getBytes("UTF-8");
			// /moved answers 302 toward /echo and /broken answers 500; every other path answers
			// 200.
			if (path.equals("/moved"))
				exchange.getResponseHeaders().add("Location", base + "/echo");
			exchange.sendResponseHeaders(path.equals("/moved") ? 302 : path.equals("/broken") ? 500 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopEcho() {
		server.stop(0);
	}

	@Test
	public void postSendsOnlyAJsonBody() {
		// A query that is JSON is sent as the POST body; a plain query is dropped, leaving an
		// empty body between two spaces. Both requests must carry header version 1.0.3.
		assertEquals("POST /echo {\"a\":1} 1.0.3", Tools.HttpRequest(base + "/echo?{\"a\":1}", "POST", new HashMap<String, String>()));
		assertEquals("POST /echo  1.0.3", Tools.HttpRequest(base + "/echo?a=1", "POST", new HashMap<String, String>()));
	}

	@Test
	public void redirectIsFollowedAndAnErrorStatusGivesNull() {
		// The redirect is followed to /echo as a GET with an empty body; the 500 answer makes
		// HttpRequest return null.
		assertEquals("GET /echo  1.0.3", Tools.HttpRequest(base + "/moved", "GET", new HashMap<String, String>()));
		assertNull(Tools.HttpRequest(base + "/broken", "GET", new HashMap<String, String>()));
	}
}
