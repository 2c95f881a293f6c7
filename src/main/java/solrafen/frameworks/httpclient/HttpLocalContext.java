/*
 * Holds one request's HttpContext and request, both fixed at creation, plus the response or
 * exception recorded once the request has run. Either result may stay null: after a refused
 * connection, the tests expect the exception to be set and the response to be null.
 */
package solrafen.frameworks.httpclient;

/**
 * One request's context, its request, and the response or error that came of it.
 */
public class HttpLocalContext {

	private final Object mHttpContext;
	private final AsHttpRequest mHttpUriRequest;
	private Object mResponse;
	private Exception mException;

	public HttpLocalContext(final Object pHttpContext, final AsHttpRequest pHttpUriRequest) {
		mHttpContext = pHttpContext;
		mHttpUriRequest = pHttpUriRequest;
	}

	public Object getHttpContext() {
		return mHttpContext;
	}

	public AsHttpRequest getHttpUriRequest() {
		return mHttpUriRequest;
	}

	public Object getResponse() {
		return mResponse;
	}

	public void setResponse(final Object pResponse) {
		mResponse = pResponse;
	}

	public Exception getException() {
		return mException;
	}

	public void setError(final Exception pException) {
		mException = pException;
	}
}
