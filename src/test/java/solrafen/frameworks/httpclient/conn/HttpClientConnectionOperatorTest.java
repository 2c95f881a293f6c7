/*
 * Checks that the connection operator created by HttpClientConnManager resolves host names through
 * the results remembered by NsLookup.
 */
package solrafen.frameworks.httpclient.conn;

import static org.junit.Assert.assertSame;

import java.net.InetAddress;

import org.apache.http.conn.scheme.SchemeRegistry;
import org.junit.Test;

import solrafen.frameworks.net.NsLookup;

public class HttpClientConnectionOperatorTest {

	@Test
	public void resolvesAHostToItsRememberedLookup() throws Exception {
		final SchemeRegistry schemes = new SchemeRegistry();
		final HttpClientConnectionOperator operator =
				(HttpClientConnectionOperator) new HttpClientConnManager(schemes).createConnectionOperator(schemes);
		final InetAddress[] remembered = NsLookup.lookup("localhost");
		// assertSame holds only if the operator hands back the very array stored by
		// NsLookup.lookup, not a fresh resolution.
		assertSame(remembered, operator.resolveHostname("localhost"));
	}
}
