/*
 * Runs three requests through a client built with a TxLog subclass: a success, a 403 and a refused
 * connection. It checks that the thread-local context holds each request with its response or
 * exception. It also checks that exactly one TxLog line per request reaches System.err, with the
 * expected level and columns. PlainTxLog answers every error-detail hook with 0 or null, so the
 * expected columns come only from TxLogRecord.
 */
package solrafen.frameworks.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import solrafen.frameworks.httpclient.tx.TxLog;

public class HttpRequestDirectorTest {

	/** Logs the columns that TxLogRecord builds, with no extra ones. */
	private static class PlainTxLog extends TxLog {
		@Override
		protected String getColumnHeaders() {
			return "columns";
		}

		@Override
		protected TxLogRecord buildTxLogRecord(final HttpContext pContext, final HttpUriRequest pMeth, final HttpResponse pResponse) {
			return new PlainRecord(pContext, pMeth, pResponse);
		}

		@Override
		protected TxLogRecord buildTxLogRecord(final HttpContext pContext, final HttpUriRequest pMeth, final Exception pException) {
			return new PlainRecord(pContext, pMeth, pException);
		}

		/**
		 * Every hook returns 0 or null, so the records fill only what TxLogRecord itself takes
		 * from the context, the request, and the response or exception.
		 */
		private static class PlainRecord extends TxLogRecord {
			PlainRecord(final HttpContext pContext, final HttpUriRequest pMeth, final HttpResponse pResponse) {
				super(pContext, pMeth, pResponse);
			}

			PlainRecord(final HttpContext pContext, final HttpUriRequest pMeth, final Exception pException) {
				super(pContext, pMeth, pException);
			}

			@Override
			protected int getResponseErrorCode() {
				return 0;
			}

			@Override
			protected String getRequestId() {
				return null;
			}

			@Override
			protected String getRequestId2() {
				return null;
			}

			@Override
			protected String getErrorServerDate() {
				return null;
			}

			@Override
			protected String getErrorETag() {
				return null;
			}

			@Override
			protected String getErrorMessage() {
				return null;
			}
		}
	}

	@Test
	public void eachExecuteIsRecordedOnceAndHeldByTheThread() throws Exception {
		final HttpServer server = LocalServer.start(ex -> {
			// Every response carries the ETag "v1", /forbidden answers 403, and the body is always
			// the five bytes of hello.
			ex.getResponseHeaders().add("ETag", "\"v1\"");
			LocalServer.respond(ex, ex.getRequestURI().getPath().equals("/forbidden") ? 403 : 200, "hello");
		});
		// The third argument installs PlainTxLog as the client's transaction log.
		final HttpClient client = new HttpClientFactory(new HttpClientConfig()).createHttpClient(null, null, new PlainTxLog());
		// Binding and then closing a socket yields a port with no listener, so a connection to it
		// is refused.
		final ServerSocket closed = new ServerSocket(0);
		closed.close();
		final HttpGet refused = new HttpGet("http://127.0.0.1:" + closed.getLocalPort() + "/");

		final PrintStream err = System.err;
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The TxLog lines are read back from System.err, so the stream is swapped for a buffer and
		// restored in finally even if an assertion fails.
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			final HttpGet get = new HttpGet(LocalServer.url(server, "http", "/files?v=1"));
			final HttpResponse response = client.execute(get);
			EntityUtils.consume(response.getEntity());
			// Each execute replaces the thread's context, so after the call it holds this very
			// request and response.
			assertSame(get, HttpThreadLocal.get().getHttpUriRequest().getHttpRequest());
			assertSame(response, HttpThreadLocal.get().getResponse());

			EntityUtils.consume(client.execute(new HttpGet(LocalServer.url(server, "http", "/forbidden"))).getEntity());

			try {
				client.execute(refused);
				fail("connection refused expected");
			} catch (final HttpHostConnectException e) {
				// The failed request still gets its own context: the exception is recorded, and
				// the earlier 200 response is not carried over.
				assertSame(refused, HttpThreadLocal.get().getHttpUriRequest().getHttpRequest());
				assertSame(e, HttpThreadLocal.get().getException());
				assertNull(HttpThreadLocal.get().getResponse());
			}
		} finally {
			System.setErr(err);
			server.stop(0);
		}

		final List<String[]> lines = new ArrayList<String[]>();
		// Only lines from the TxLog logger count. Splitting on a space followed by a tab gives the
		// columns, and the first column holds the logger prefix with the level.
		for (final String line : log.toString("UTF-8").split("\n")) {
			if (line.contains(" solrafen.frameworks.httpclient.tx.TxLog - ")) {
				lines.add(line.split(" \t"));
			}
		}
		assertEquals(3, lines.size());
		final String[] ok = lines.get(0);
		assertTrue(ok[0], ok[0].contains(" INFO "));
		// The columns hold the method, status, host, quoted path, query and ETag, and 5, the
		// length of hello. ok[12] must be a whole number.
		assertEquals("GET 200 127.0.0.1 \"/files\" \"v=1\" \"v1\" 5",
				String.join(" ", ok[1].trim(), ok[2], ok[3], ok[4], ok[5], ok[9], ok[11]));
		assertTrue(ok[12].matches("\\d+"));

		final String[] forbidden = lines.get(1);
		assertTrue(forbidden[0], forbidden[0].contains(" WARN "));
		// The last column of a 403 line holds the reason phrase Forbidden.
		assertEquals("403 Forbidden", forbidden[2] + " " + forbidden[forbidden.length - 1]);

		final String[] error = lines.get(2);
		assertTrue(error[0], error[0].contains(" ERROR "));
		// The refused connection is logged at ERROR, with the exception message in the last
		// column.
		assertTrue(error[error.length - 1], error[error.length - 1].contains("refused"));
	}
}
