/*
 * Resolves host names for HttpClient connections by first asking NsLookup.getLastDnsLookup and
 * falling back to InetAddress.getAllByName when that yields nothing or throws.
 */
package solrafen.frameworks.httpclient.conn;

import solrafen.frameworks.net.NsLookup;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends httpclient's class
 * 
 */
public class HttpClientConnectionOperator extends DefaultClientConnectionOperator {

    private static final Logger sLog = LoggerFactory
	.getLogger(HttpClientConnectionOperator.class);

    public HttpClientConnectionOperator(SchemeRegistry pSchemes) {
	super(pSchemes);
    }

    @Override
    protected InetAddress[] resolveHostname(String pHost)
	throws UnknownHostException {

	try {
	    // Get last lookups:
	    InetAddress[] result = NsLookup.getLastDnsLookup(pHost);
	    // A null or empty array counts as a miss, so control falls through to the system resolver.
	    if (result != null && result.length > 0) {
		return result;
	    }
	} catch (Throwable t) {
	    // Any Throwable, Errors included, is logged and swallowed so the fallback still runs; the
	    // stack trace appears only at debug level.
	    String msg = "Error resolving host [" + pHost + "]: " + t;
	    sLog.warn(msg);
	    if (sLog.isDebugEnabled()) {
		sLog.debug("Stack trace for [" + msg + "]", t);
	    }
	}

	// If nothing found in cache:
	return InetAddress.getAllByName(pHost);
    }

}
