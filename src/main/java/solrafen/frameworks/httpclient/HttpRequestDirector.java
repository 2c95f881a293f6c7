/*
 * Extends the HttpClient request director so each execution stamps timing and host attributes into
 * the HttpContext and publishes the request to a thread-local record before sending. After sending
 * it stores either the response or the error in that record. execute marks a start time only once
 * per context, reports the request, rejects already-aborted requests, then delegates to the
 * superclass. On success it adds the remote address, end times and status; on HttpException or
 * IOException it sets the end time and records the error before rethrowing. A finally block hands
 * the thread-local record, if present, to the transaction listener with its response or its
 * exception.
 */
package solrafen.frameworks.httpclient;

import solrafen.frameworks.httpclient.tx.TxListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

import org.apache.commons.logging.LogFactory;
import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultRequestDirector;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestDirector extends DefaultRequestDirector implements AsHttpCtxConstants
{
	private static final Logger sLog = LoggerFactory.getLogger(HttpRequestDirector.class);
	
	/**
	 * May be null, in which case the finally block in execute records nothing.
	 */
	private final TxListener mTxListener;
	
	public HttpRequestDirector(final HttpRequestExecutor requestExec,
            final ClientConnectionManager conman,
            final ConnectionReuseStrategy reustrat,
            final ConnectionKeepAliveStrategy kastrat,
            final HttpRoutePlanner rouplan,
            final HttpProcessor httpProcessor,
            final HttpRequestRetryHandler retryHandler,
            final RedirectStrategy redirectStrategy,
            final AuthenticationHandler targetAuthHandler,
            final AuthenticationHandler proxyAuthHandler,
            final UserTokenHandler stateHandler,
            final HttpParams params,
            final TxListener pTxListener
            ) {		
		// The base director gets a commons-logging log for this class, while this class's own
		// reporting uses the slf4j logger above.
		super(LogFactory.getLog(HttpRequestDirector.class), 
				requestExec, conman, reustrat, kastrat, rouplan, httpProcessor, 
				retryHandler, redirectStrategy, 
				targetAuthHandler, proxyAuthHandler, stateHandler, params
				);	
		mTxListener = pTxListener;
	}

	/**
	 * Keeps the first timestamp, so a context reused across retries or redirects keeps its
	 * original start time; HttpRetryHandler measures request age from this value.
	 */
	private void markContextTime(String pTimeId, HttpContext pContext){
		if (pContext.getAttribute(pTimeId) == null){
			pContext.setAttribute(pTimeId, System.currentTimeMillis());
		}
	}
	
	protected void reportRequest(HttpContext pContext, HttpRequest pMeth){
		if (sLog.isTraceEnabled()){
			sLog.trace("Request: " +pMeth.getRequestLine().getMethod() + " at: " + pContext.getAttribute("x-asp-start-time"));
		}
		if (sLog.isDebugEnabled()){
			sLog.debug("All Request headers: " + Arrays.toString(pMeth.getAllHeaders()));
		}
		
		// Only HttpUriRequest instances are published to the thread-local record; for any other
		// request type no update is made.
		if (pMeth instanceof HttpUriRequest){
			HttpThreadLocal.update(pContext, new HttpRequestWrapper((HttpUriRequest)pMeth));
		}
		
		// An explicit Host header wins and the URI host is the fallback; if there is neither, the
		// attribute keeps any earlier value.
		Header hName = pMeth.getFirstHeader("Host");
		if (hName != null) {
			pContext.setAttribute("x-asp-host-name", hName.getValue());
		} else if (pMeth instanceof HttpUriRequest) {
			pContext.setAttribute("x-asp-host-name",((HttpUriRequest)pMeth).getURI().getHost());
		}
		// Clears the status, duration and throughput left by an earlier attempt on the same
		// context, so a later attempt never shows stale values.
		pContext.removeAttribute("x-asp-http-status");
		pContext.removeAttribute("x-asp-http-status-line");
		pContext.removeAttribute("x-asp-duration");
		pContext.removeAttribute("x-asp-mbps");
	}
	
	protected void reportResponse(HttpContext pContext, HttpRequest pMeth, HttpResponse pResponse){
		// The thread-local record may be absent; the context attributes are set either way.
		HttpLocalContext ctx = HttpThreadLocal.get();
		if (ctx != null) {
			ctx.setResponse(pResponse);
		}
		if (sLog.isDebugEnabled()){
			sLog.debug("Response: " +pResponse.getStatusLine() + " at: " + pContext.getAttribute("x-asp-end-time"));
			sLog.debug("All Request headers: " + Arrays.toString(pMeth.getAllHeaders()));
			sLog.debug("All Response headers: " + Arrays.toString(pResponse.getAllHeaders()));			
		}
		pContext.setAttribute("x-asp-http-status", pResponse.getStatusLine().getStatusCode());
		pContext.setAttribute("x-asp-http-status-line", pResponse.getStatusLine());
		if (sLog.isTraceEnabled()){
			sLog.trace("reportResponse ended.");
		}
	}

	protected void reportError(HttpContext pContext, HttpRequest pMeth, Exception pError){
		HttpLocalContext ctx = HttpThreadLocal.get();
		if (ctx != null) {
			ctx.setError(pError);
		}
		if (sLog.isTraceEnabled()){
			sLog.trace("reportError ended: " + pError);
		}
	}

	@Override
	public HttpResponse execute(
            final HttpHost target,
            final HttpRequest request,
            final HttpContext context) 
            throws HttpException, IOException{
		
		// Must run before reportRequest, whose trace output reads this start time.
		markContextTime("x-asp-start-time", context);
		
		reportRequest(context, request);
		
    	// This exception is thrown outside the try, so neither reportError nor the listener runs
    	// for it, though the start time and host are already in the context.
    	if (request instanceof HttpUriRequest && ((HttpUriRequest) request).isAborted()) {
            throw new IOException("Request has been aborted: " + request.getRequestLine());
    	}
    	
    	HttpResponse result = null;
    	try {
			result = super.execute(target, request, context);

			// The remote address is stored as a one-element list, and any failure reading it is
			// swallowed so that a successful response is still returned.
			if(context.getAttribute("http.connection") instanceof HttpInetConnection) {
				HttpInetConnection conn = (HttpInetConnection)context.getAttribute("http.connection");
				try {
				context.setAttribute("x-asp-host-inet-addr", Arrays.asList(new InetAddress[] {conn.getRemoteAddress()}));
				} catch(Throwable t) {}
			}
			
			// Two separate clock reads, so the end-request and end times can differ by a
			// millisecond.
			context.setAttribute("x-asp-end-req-time", System.currentTimeMillis());
			context.setAttribute("x-asp-end-time", System.currentTimeMillis());
			
			reportResponse(context, request, result);
	
			return result;
    	} catch (HttpException e) {
    		// On failure only the end time is set; x-asp-end-req-time stays unset and the status
    		// attributes stay cleared by reportRequest.
    		context.setAttribute("x-asp-end-time", System.currentTimeMillis());
        	reportError(context, request, e);
        	throw e;
		} catch (IOException e) {
    		context.setAttribute("x-asp-end-time", System.currentTimeMillis());
        	reportError(context, request, e);
			throw e;
		} finally {
			// Runs on success and on any exception, including runtime ones that skip reportError.
			// A stored response takes precedence over the exception, and the request recorded
			// comes from the thread-local record, not the request argument.
			HttpLocalContext ctx = HttpThreadLocal.get();
			if (ctx != null && mTxListener != null) {
				HttpContext httpCtx = (HttpContext) ctx.getHttpContext();
				
				if(ctx.getResponse() != null) {
					mTxListener.record(
							httpCtx, 
							(HttpUriRequest) ctx.getHttpUriRequest().getHttpRequest(),
							(HttpResponse) ctx.getResponse());		
				} else {
					mTxListener.record(
							httpCtx, 
							(HttpUriRequest) ctx.getHttpUriRequest().getHttpRequest(),
							ctx.getException());		
				}	
			}	
     	}
	}
}
