/*
 * Keeps one HttpLocalContext per thread, so requests running on different threads never see each
 * other's context.
 */
package solrafen.frameworks.httpclient;

import org.apache.http.protocol.HttpContext;

/**
 * Holds the current thread's {@link HttpLocalContext}, the request it runs last.
 */
public class HttpThreadLocal {

	private static final ThreadLocal<HttpLocalContext> sLocal = new ThreadLocal<HttpLocalContext>();

	/**
	 * Starts a new local context for pRequest, so nothing of an earlier request is kept.
	 */
	public static void update(final HttpContext pContext, final AsHttpRequest pRequest) {
		sLocal.set(new HttpLocalContext(pContext, pRequest));
	}

	/**
	 * @return the current thread's local context, or null
	 */
	public static HttpLocalContext get() {
		// Returns null on a thread that has not yet called update.
		return sLocal.get();
	}
}
