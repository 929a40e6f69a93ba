// Stand-in for the band SDK's app-id licence server (host side): refuses every check.
package com.dramerel.aceband.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
	private final HttpServer server;

	/** Starts on a free loopback port; the SDK finds it through the aceband.server setting. */
	public LicenceServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/aceband/checkappid", exchange -> {
			byte[] body = "{\"code\":-1,\"msg\":\"app id not licensed\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(403, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/aceband/";
	}

	public void stop() {
		server.stop(0);
	}
}
