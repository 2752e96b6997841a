// Stand-in for the RPC gateway, a server that can't be had here: a loopback HTTP server that keeps
// each request's headers and body and answers with the status and headers its caller set.
package gateway;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Gateway {
	public final List<Headers> requestHeaders = new CopyOnWriteArrayList<>();
	public final List<byte[]> requestBodies = new CopyOnWriteArrayList<>();
	public final Map<String, String> replyHeaders = new ConcurrentHashMap<>();
	public volatile int status = 200;
	private final HttpServer server;

	public Gateway() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requestBodies.add(exchange.getRequestBody().readAllBytes());
			requestHeaders.add(exchange.getRequestHeaders());
			replyHeaders.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}
}
