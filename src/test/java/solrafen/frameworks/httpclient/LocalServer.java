/*
 * Starts JDK HttpServer or HttpsServer instances on a free loopback port with one handler for
 * every path, and builds URLs and fixed responses for them.
 */
package solrafen.frameworks.httpclient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A JDK HTTP server on 127.0.0.1 and a free port, for the tests.
 */
class LocalServer {

	static <T extends HttpServer> T start(final T pServer, final HttpHandler pHandler) throws IOException {
		// Port 0 lets the system pick a free port, which is read back through getAddress. A
		// backlog of 0 keeps the system default.
		pServer.bind(new InetSocketAddress("127.0.0.1", 0), 0);
		pServer.createContext("/", pHandler);
		pServer.start();
		return pServer;
	}

	static HttpServer start(final HttpHandler pHandler) throws IOException {
		return start(HttpServer.create(), pHandler);
	}

	static String url(final HttpServer pServer, final String pScheme, final String pPath) {
		return pScheme + "://127.0.0.1:" + pServer.getAddress().getPort() + pPath;
	}

	static void respond(final HttpExchange pExchange, final int pStatus, final String pBody) throws IOException {
		final byte[] body = pBody.getBytes("UTF-8");
		// A length of -1 tells HttpExchange there is no body, whereas 0 would switch to chunked
		// encoding. Empty replies such as the 302 and 407 therefore go out with no body.
		pExchange.sendResponseHeaders(pStatus, body.length == 0 ? -1 : body.length);
		final OutputStream out = pExchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
