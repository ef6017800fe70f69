/*
 * Stand-in for the events server that Tyrantdb posts to: an HTTP server on 127.0.0.1 that takes
 * the POSTs to identify, alias and event, decodes each URL-encoded JSON body, keeps every request
 * in the order it came and answers with status (200 unless a run sets it).
 */
package com.zenlelix.tyrantdb.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsServer {

	public static class Request {
		public final String path;
		/** The body as it came, and decoded. */
		public final String body;
		public final JSONObject json;

		Request(String path, String body) throws JSONException, IOException {
			this.path = path;
			this.body = body;
			this.json = new JSONObject(URLDecoder.decode(body, "UTF-8"));
		}

		@Override
		public String toString() {
			return path + " " + json;
		}
	}

	public final List<Request> requests = new ArrayList<Request>();
	public volatile int status = 200;
	private final HttpServer server;

	public EventsServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				try {
					Request request = new Request(exchange.getRequestURI().getPath().substring(1), body.toString("UTF-8"));
					synchronized (requests) {
						requests.add(request);
					}
				} catch (JSONException e) {
					throw new IOException(e);
				}
				exchange.sendResponseHeaders(status, -1);
				exchange.close();
			}
		});
		server.start();
	}

	/** The address to give Tyrantdb as its host, ending in a slash. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}
}
