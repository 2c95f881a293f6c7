package solrafen.frameworks.httpclient;

/**
 * A request as the thread-local context holds it.
 */
public interface AsHttpRequest {

	/**
	 * @return the underlying request
	 */
	Object getHttpRequest();
}
