/*
 * Decides whether HttpClient retries a failed request. Two exception types are never retried. Any
 * other failure must pass the default handler's retry-count and request rules and then a check on
 * the original request, which rejects requests that are missing, aborted, or started more than
 * fourteen minutes ago.
 */
package solrafen.frameworks.httpclient;

import solrafen.frameworks.io.gathering.TruncatedPartException;
import solrafen.frameworks.io.progress.UnrecoverableIOException;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRetryHandler extends DefaultHttpRequestRetryHandler 
{
	private static final Logger sLog = LoggerFactory.getLogger(HttpRetryHandler.class);
	
	public HttpRetryHandler(int pRetryCount, boolean pRequestSentRetryEnabled){
		super(pRetryCount, pRequestSentRetryEnabled);
	}  

	@Override
	public boolean retryRequest(IOException pException, int pExecCount, HttpContext pContext) {
		
		if( pException instanceof UnrecoverableIOException ||
		    pException instanceof TruncatedPartException) {
			// never retry flow articulated errors
			return false;
		}
		
		// Both must hold; the default handler's limit is the retry count passed to the
		// constructor.
		if(super.retryRequest(pException, pExecCount, pContext) && canRetryBaseRequest(pContext)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Unwraps the RequestWrapper held in the context so the caller's own request and its abort
	 * flag are checked; returns null when that request is not an HttpRequestBase, including when
	 * none is set.
	 */
	public static HttpRequestBase getOriginalMethod(HttpContext pContext) {
        HttpRequest request = (HttpRequest) pContext.getAttribute(ExecutionContext.HTTP_REQUEST);
        if (request instanceof RequestWrapper) {
            request = ((RequestWrapper) request).getOriginal();
        }
        if (!(request instanceof HttpRequestBase)) {
            return null;
        } else {
    	    return (HttpRequestBase)request;
        }  
	}
	public static boolean canRetryBaseRequest(HttpContext pContext) {
		if (pContext == null)
  	      throw new IllegalArgumentException("Null context not allowed");
	
		HttpRequestBase method = getOriginalMethod(pContext);
		
	    if (method == null)
	        return false;
	    
	     if (method.isAborted()){
		    if (sLog.isDebugEnabled()){
	    	   sLog.debug("retryRequest - won't retry aborted method: " + method.getMethod());
	    	}
		    return false;
		 }
	    
		Long d = (Long)pContext.getAttribute("x-asp-start-time");
		// The start time is stamped once per context by HttpRequestDirector.execute. 14 * 60 *
		// 1000 = 840000 ms, so a request first started over 14 minutes ago is not retried; without
		// a start time this check is skipped.
		if (d != null && (System.currentTimeMillis() - d) > (14 * 60 * 1000))
		{
			return false;
		}
    
		return true;
	}
}
