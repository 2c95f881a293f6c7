package solrafen.frameworks.httpclient.conn;

import solrafen.frameworks.httpclient.HttpGlobalStatistics;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.ClientConnectionRequest;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

/**
 * Connection manager that keeps the global connection statistics up to date
 * and resolves host names through {@link HttpClientConnectionOperator}.
 */
public class HttpClientConnManager extends ThreadSafeClientConnManager {

    /**
     * Every constructor only forwards to the parent. The parent builds its operator through
     * createConnectionOperator, so host lookups go through HttpClientConnectionOperator either
     * way.
     */
    public HttpClientConnManager() {
	super();
    }

    public HttpClientConnManager(SchemeRegistry pSchreg) {
	super(pSchreg);
    }

    public HttpClientConnManager(SchemeRegistry pSchreg, long pConnTTL,
	TimeUnit pConnTTLTimeUnit) {
	super(pSchreg, pConnTTL, pConnTTLTimeUnit);
    }

    /**
     * Overrides HttpClient's release() method to keep global number of
     * connections up to date.
     */
    @Override
    public void releaseConnection(ManagedClientConnection pConn,
	long pValidDuration, TimeUnit pTimeUnit) {
	super.releaseConnection(pConn, pValidDuration, pTimeUnit);
	// The counter falls on every release, and only after the parent release returns without
	// throwing.
	HttpGlobalStatistics.decrement();
    }

    /**
     * Overrides HttpClient's requestConnection() method to keep global number of
     * connections up to date.
     */
    @Override
    public ClientConnectionRequest requestConnection(HttpRoute pRoute,
	Object pState) {
	// The counter rises only after the parent returns a request, so a call that throws is not
	// counted. It counts handed-out requests, not leased connections.
	ClientConnectionRequest result = super.requestConnection(pRoute, pState);
	HttpGlobalStatistics.increment();
	return result;
    }

    /**
     * @see org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager#createConnectionOperator(org.apache.http.conn.scheme.SchemeRegistry)
     */
    @Override
    protected ClientConnectionOperator createConnectionOperator(
	final SchemeRegistry pSchreg) {
	return new HttpClientConnectionOperator(pSchreg);
    }

}
