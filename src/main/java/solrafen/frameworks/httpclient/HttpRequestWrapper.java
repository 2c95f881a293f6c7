/*
 * Adapts an HttpUriRequest to the AsHttpRequest interface, forwarding abort calls and the request
 * line and exposing the wrapped request as a plain Object.
 */
package solrafen.frameworks.httpclient;

import org.apache.http.client.methods.HttpUriRequest;

public class HttpRequestWrapper implements AsHttpRequest {
	private final HttpUriRequest mHttpUriRequest;

	public HttpRequestWrapper(HttpUriRequest pRequest){
		mHttpUriRequest = pRequest;
	}
	public boolean isAborted() {
		return mHttpUriRequest.isAborted();
	}
	public void abort() {
		mHttpUriRequest.abort();
	}
	public String getRequestLine() {
		return mHttpUriRequest.getRequestLine().toString();
	}

	@Override
	public Object getHttpRequest() {
		return mHttpUriRequest;
	}
}
