/*
 * Checks how HttpErrors classifies exceptions: which types count as recoverable or as needing
 * backoff, and how far down the cause chain each check looks.
 */
package solrafen.frameworks.httpclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.junit.Test;

public class HttpErrorsTest {

	@Test
	public void recoverableAndBackoffErrorsAreFoundThroughCauses() {
		assertTrue(HttpErrors.isHttpRecoverable(new SocketTimeoutException("read timed out")));
		assertTrue(HttpErrors.isHttpRecoverable(new SlowStreamException("slow")));
		assertFalse(HttpErrors.isHttpRecoverable(new IOException("disk full")));

		final IOException wrapped = new IOException(new RuntimeException(new NoHttpResponseException("no response")));
		// isHttpRecoverable looks only at the exception itself, while hasRecoverableCause finds
		// the NoHttpResponseException two causes down.
		assertFalse(HttpErrors.isHttpRecoverable(wrapped));
		assertTrue(HttpErrors.hasRecoverableCause(wrapped));
		assertFalse(HttpErrors.hasRecoverableCause(new IOException(new RuntimeException())));

		// The UnknownHostException is found as a cause, whereas a plain SocketException does not
		// ask for backoff.
		assertTrue(HttpErrors.mayNeedBackoff(new IOException(new UnknownHostException("nowhere"))));
		assertFalse(HttpErrors.mayNeedBackoff(new SocketException("reset")));
	}

	@Test
	public void poolTimeoutIsFoundInTheErrorOrItsDirectCause() {
		final ConnectionPoolTimeoutException timeout = new ConnectionPoolTimeoutException("pool");
		assertTrue(HttpErrors.causedByConnectionPoolTimeout(timeout));
		assertTrue(HttpErrors.causedByConnectionPoolTimeout(new IOException(timeout)));
		// Only the error and its direct cause are checked, so a timeout two levels down is missed.
		// Null gives false.
		assertFalse(HttpErrors.causedByConnectionPoolTimeout(new IOException(new IOException(timeout))));
		assertFalse(HttpErrors.causedByConnectionPoolTimeout(null));
	}
}
