/*
 * Builds clients through HttpClientFactory and checks their behaviour against real sockets on the
 * loopback address. The tests cover headers, redirects and connection reuse; retries against a
 * server that never answers; TLS trust settings; proxy Basic and NTLM challenges; preemptive
 * authentication; pool limits and the global connection counter; socket buffer sizes; and idle
 * connection expiry. Each configuration gets its own freshly built client, so a setting changed on
 * a config only shows in clients made after the change.
 */
package solrafen.frameworks.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HttpClientFactoryTest {

	private HttpServer mServer;

	/**
	 * Runs after every test, even a failing one, so a server stored in mServer never keeps its
	 * port. stop(0) waits for no exchange to finish.
	 */
	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop(0);
		}
	}

	/**
	 * Both createHttpClient arguments are null here. The preemptive test shows that the second
	 * argument is the credentials provider.
	 */
	private static HttpClient client(final HttpClientConfig pConfig) {
		return new HttpClientFactory(pConfig).createHttpClient(null, null);
	}

	private static String execute(final HttpClient pClient, final HttpGet pRequest) throws IOException {
		// Reading the entity to its end also returns the connection to the pool, which the counter
		// and expiry checks below rely on.
		return EntityUtils.toString(pClient.execute(pRequest).getEntity());
	}

	private String get(final HttpClient pClient, final String pPath) throws IOException {
		return execute(pClient, new HttpGet(LocalServer.url(mServer, "http", pPath)));
	}

	@Test
	public void requestsCarryTheUserAgentFollowRedirectsAndOpenNewConnectionsWithoutReuse() throws Exception {
		mServer = LocalServer.start(ex -> {
			// /moved answers 302 to /echo. Every other path echoes the method, the User-Agent and
			// the client's port, such as "GET solrafen-test/1 51234".
			if (ex.getRequestURI().getPath().equals("/moved")) {
				ex.getResponseHeaders().add("Location", "/echo");
				LocalServer.respond(ex, 302, "");
			} else {
				LocalServer.respond(ex, 200, ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("User-Agent")
						+ " " + ex.getRemoteAddress().getPort());
			}
		});
		final HttpClientConfig config = new HttpClientConfig();
		config.setUserAgent("solrafen-test/1");
		config.setConnectionReuse(false);
		final HttpClient client = client(config);

		// The GET to /moved is redirected, so the reply comes from the echo branch with the method
		// still GET.
		final String[] got = get(client, "/moved").split(" ");
		final HttpPut put = new HttpPut(LocalServer.url(mServer, "http", "/echo"));
		put.setEntity(new StringEntity("data"));
		final String[] put2 = EntityUtils.toString(client.execute(put).getEntity()).split(" ");

		assertEquals("GET solrafen-test/1", got[0] + " " + got[1]);
		assertEquals("PUT solrafen-test/1", put2[0] + " " + put2[1]);
		// Different client ports show that the PUT opened a new connection instead of reusing the
		// GET's.
		assertNotEquals(got[2], put2[2]);
	}

	@Test
	public void defaultRetryHandlerRetriesRetryMaxTimes() throws Exception {
		final HttpClientConfig config = new HttpClientConfig();
		// A negative count must already fail when the client is built, before any request is sent.
		config.setRetryMax(-1);
		try {
			client(config);
			fail("negative retryMax accepted");
		} catch (final IllegalArgumentException expected) {
		}

		// answers no request: reads its head and closes the connection
		final ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final AtomicInteger accepted = new AtomicInteger();
		final Thread thread = new Thread(() -> {
			try {
				// The loop ends only when close() in the finally below makes accept throw, and the
				// catch then swallows that exception.
				while (true) {
					final Socket socket = silent.accept();
					accepted.incrementAndGet();
					final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
					// Reading up to the blank line that ends the request head lets the request be
					// written in full before the socket is closed with no reply. The client
					// reports that as NoHttpResponseException.
					while (!in.readLine().isEmpty()) {
					}
					socket.close();
				}
			} catch (final IOException closed) {
			}
		});
		// A daemon thread cannot keep the JVM alive if the socket is never closed.
		thread.setDaemon(true);
		thread.start();
		config.setRetryMax(2);
		try {
			execute(client(config), new HttpGet("http://127.0.0.1:" + silent.getLocalPort() + "/"));
			fail("no response expected");
		} catch (final NoHttpResponseException expected) {
		} finally {
			silent.close();
		}
		// One first attempt plus two retries, each on a new connection, gives 3 accepted sockets.
		assertEquals(3, accepted.get());
	}

	@Test
	public void httpsTrustsWhatTheConfigNames() throws Exception {
		final KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(getClass().getResourceAsStream("/server.p12"), "changeit".toCharArray());
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		final SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source take the JDK defaults; only the server side
		// needs the key.
		ssl.init(kmf.getKeyManagers(), null, null);
		final HttpsServer https = HttpsServer.create();
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer = LocalServer.start(https, ex -> LocalServer.respond(ex, 200, "secure"));
		final String url = LocalServer.url(mServer, "https", "/");
		// The config takes a file path, so the PEM resource is turned into a path on disk.
		final String pem = new File(getClass().getResource("/server.pem").toURI()).getPath();

		final HttpClientConfig config = new HttpClientConfig();
		config.setSslNoauth(true);
		// With noauth, any certificate is trusted, so neither a certificate file nor a host
		// pattern is needed.
		assertEquals("secure", execute(client(config), new HttpGet(url)));

		config.setSslNoauth(false);
		config.setSslCertificate(pem);
		for (final String host : new String[] { "127\\.0\\.0\\.\\d+", "*" }) {
			config.setSslHost(host);
			assertEquals("secure", execute(client(config), new HttpGet(url)));
		}
		config.setSslHost("other\\.example");
		try {
			execute(client(config), new HttpGet(url));
			fail("host name accepted");
		} catch (final SSLException expected) {
		}

		// A certificate path that cannot be read is rejected when the client is built, not when a
		// request is sent.
		config.setSslCertificate(pem + ".missing");
		try {
			client(config);
			fail("unreadable certificate accepted");
		} catch (final IllegalArgumentException expected) {
		}
	}

	@Test
	public void proxyGetsTheAbsoluteUriAndAnswersBasicAndNtlmChallenges() throws Exception {
		// the path names the challenge: /open, /Basic or /NTLM
		mServer = LocalServer.start(ex -> {
			// The path after the slash picks the challenge. Without a Proxy-Authorization header,
			// the server answers 407 with a Basic realm or the bare NTLM scheme; otherwise it
			// echoes the request URI and the header.
			final String auth = ex.getRequestHeaders().getFirst("Proxy-Authorization");
			final String scheme = ex.getRequestURI().getPath().substring(1);
			if (auth == null && !scheme.equals("open")) {
				ex.getResponseHeaders().add("Proxy-Authenticate", scheme.equals("Basic") ? "Basic realm=\"proxy\"" : scheme);
				LocalServer.respond(ex, 407, "");
			} else {
				LocalServer.respond(ex, 200, ex.getRequestURI() + " " + auth);
			}
		});
		final HttpClientConfig config = new HttpClientConfig();
		config.setProxyHost("127.0.0.1");
		config.setProxyPort(mServer.getAddress().getPort());
		// Through a proxy the request line carries the absolute URI, and without credentials no
		// Proxy-Authorization header is sent.
		assertEquals("http://origin.test/open null", execute(client(config), new HttpGet("http://origin.test/open")));

		config.setProxyUser("user");
		config.setProxyPassword("secret");
		// After the 407, the client retries with a Basic header built from the user and password.
		assertEquals("http://origin.test/Basic Basic dXNlcjpzZWNyZXQ=",
				execute(client(config), new HttpGet("http://origin.test/Basic")));

		config.setProxyDomain("DOMAIN");
		final String ntlm = execute(client(config), new HttpGet("http://origin.test/NTLM"));
		// The server accepts any header once the challenge has been answered, so only the NTLM
		// prefix is checked, not the message that follows it.
		assertTrue(ntlm, ntlm.startsWith("http://origin.test/NTLM NTLM "));
	}

	@Test
	public void preemptiveAuthenticationSendsBasicOnTheFirstRequest() throws Exception {
		// Echoes the Authorization header; a missing header prints as null.
		mServer = LocalServer.start(ex -> LocalServer.respond(ex, 200, "" + ex.getRequestHeaders().getFirst("Authorization")));
		final BasicCredentialsProvider credentials = new BasicCredentialsProvider();
		credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("user", "secret"));
		final HttpClientConfig config = new HttpClientConfig();
		config.setAuthenticationPreemptive(true);
		// The server never challenges, so the header can only come from preemptive sending.
		assertEquals("Basic dXNlcjpzZWNyZXQ=", get(new HttpClientFactory(config).createHttpClient(null, credentials), "/"));
	}

	@Test
	public void poolRefusesPerHostAboveTotalAndCountsHeldConnections() throws Exception {
		final HttpClientConfig config = new HttpClientConfig();
		config.setMaxConnections(2);
		// A per-host limit of 3 above a total of 2 is refused at build time.
		config.setMaxConnectionsPerHost(3);
		try {
			client(config);
			fail("per host above total accepted");
		} catch (final IllegalArgumentException expected) {
		}

		mServer = LocalServer.start(ex -> LocalServer.respond(ex, 200, "held"));
		// The counter is global to the JVM, so the check is made relative to its value before the
		// request.
		final int before = HttpGlobalStatistics.getConnections();
		final HttpResponse response = client(new HttpClientConfig()).execute(new HttpGet(LocalServer.url(mServer, "http", "/")));
		// The response body is still unread, so its connection stays handed out and counted until
		// consume releases it.
		assertEquals(before + 1, HttpGlobalStatistics.getConnections());
		EntityUtils.consume(response.getEntity());
		assertEquals(before, HttpGlobalStatistics.getConnections());
	}

	@Test
	public void schemeSocketFactoriesSetTheConfiguredBufferSizes() throws Exception {
		final HttpClientConfig config = new HttpClientConfig();
		// Sizes are checked as ranges, 5000 to 10000 and 20000 to 40000, because the reported size
		// may differ from the one set.
		config.setSocketReceiveBuffer(5000);
		config.setSocketSendBuffer(20000);
		final HttpClient client = client(config);
		for (final String scheme : new String[] { "http", "https" }) {
			// The socket comes straight from each scheme's factory without connecting, so only the
			// factory's buffer settings are tested.
			final Socket socket = client.getConnectionManager().getSchemeRegistry().getScheme(scheme)
					.getSchemeSocketFactory().createSocket(client.getParams());
			// Linux reports twice the size that was set
			assertTrue(scheme, socket.getReceiveBufferSize() >= 5000 && socket.getReceiveBufferSize() <= 10000);
			assertTrue(scheme, socket.getSendBufferSize() >= 20000 && socket.getSendBufferSize() <= 40000);
			socket.close();
		}
	}

	@Test
	public void monitorClosesExpiredPooledConnections() throws Exception {
		mServer = LocalServer.start(ex -> LocalServer.respond(ex, 200, "ok"));
		final HttpClientConfig config = new HttpClientConfig();
		// The server sends no keep-alive header, so this 500 ms duration decides when the pooled
		// connection expires.
		config.setKeepAliveStrategyDuration(500);
		final HttpClient client = client(config);
		get(client, "/");
		final ThreadSafeClientConnManager pool = (ThreadSafeClientConnManager) client.getConnectionManager();
		// The body was read in full, so the connection is back in the pool as its only idle entry.
		assertEquals(1, pool.getConnectionsInPool());
		// the surefire configuration runs the monitor every 200 ms
		for (int i = 0; i < 50 && pool.getConnectionsInPool() > 0; i++) {
			Thread.sleep(100);
		}
		// Up to 50 sleeps of 100 ms, five seconds in all, give the monitor time to close the
		// expired connection before this check.
		assertEquals(0, pool.getConnectionsInPool());
	}
}
