/*
 * Calls HttpRetryHandler.retryRequest directly with a NoHttpResponseException and a hand-built
 * context. It checks each reason for refusing a retry: a count beyond the maximum, exception types
 * that forbid retrying, a request started too long ago, and an aborted request.
 */
package solrafen.frameworks.httpclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;

import solrafen.frameworks.io.gathering.TruncatedPartException;
import solrafen.frameworks.io.progress.UnrecoverableIOException;

public class HttpRetryHandlerTest {

	/** A context as HttpRequestDirector leaves it: the request wrapped by HttpClient. */
	private static HttpContext context(final HttpGet pRequest) throws Exception {
		final HttpContext context = new BasicHttpContext();
		// Storing the wrapper under HTTP_REQUEST is what lets the final case reach the aborted
		// HttpGet.
		context.setAttribute(ExecutionContext.HTTP_REQUEST, new RequestWrapper(pRequest));
		return context;
	}

	@Test
	public void retriesWithinTheCountUnlessUnrecoverableAbortedOrTooOld() throws Exception {
		final HttpRetryHandler handler = new HttpRetryHandler(2, false);
		final NoHttpResponseException noResponse = new NoHttpResponseException("no response");
		final HttpContext context = context(new HttpGet("/"));
		// With a maximum of 2, execution count 2 is still retried and count 3 is not.
		assertTrue(handler.retryRequest(noResponse, 2, context));
		assertFalse(handler.retryRequest(noResponse, 3, context));
		assertFalse(handler.retryRequest(new UnrecoverableIOException("stop"), 1, context));
		assertFalse(handler.retryRequest(new TruncatedPartException("cut"), 1, context));

		// A start time 15 minutes back in the x-asp- attribute makes the handler refuse even the
		// first retry.
		context.setAttribute("x-asp-start-time", System.currentTimeMillis() - 15 * 60 * 1000);
		assertFalse(handler.retryRequest(noResponse, 1, context));

		final HttpGet aborted = new HttpGet("/");
		aborted.abort();
		assertFalse(handler.retryRequest(noResponse, 1, context(aborted)));
	}
}
