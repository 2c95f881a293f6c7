/*
 * Defines the callbacks that report each HTTP transaction, and helpers that read per-transaction
 * metrics from the HttpContext. A transaction ends either in a response or in an exception, and
 * one exception overload adds recoverable and discard-host flags. The Utils helpers read
 * string-keyed context attributes. For size, duration and throughput they also cache the derived
 * value back into the same context, so later calls for the same transaction return the first
 * result.
 */
package solrafen.frameworks.httpclient.tx;

import solrafen.frameworks.httpclient.AsHttpCtxConstants;

import java.net.InetAddress;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public interface TxListener
{
    void shutDown();

    void comment(String pMsg);
    
    void record(HttpContext pContext,
                HttpUriRequest pMeth,
                HttpResponse pResponse);
    
    void record(HttpContext pContext,
                HttpUriRequest pMeth,
                Exception pError,
                boolean pRecoverable,
                boolean pDiscardHost);

    void record(HttpContext pContext,
                HttpUriRequest pMeth,
                Exception pError);

    class Utils
                      implements AsHttpCtxConstants
    {
    	public static InetAddress getTransferAddress(HttpContext pContext)
        {
            @SuppressWarnings("unchecked")
            List<InetAddress> ips =
                (List<InetAddress>) pContext.getAttribute("x-asp-host-inet-addr");
            // A missing or empty list gives null; otherwise the last entry in the list is
            // returned.
            if (ips != null && ips.size() > 0)
            {
                return ips.get(ips.size()-1);
            }
            return null;
        }
    	
    	public static String getTargetHost(HttpContext pContext)
    	{
            return (String) pContext.getAttribute("x-asp-host-name");
    	}
    	
    	public static String getAliasHost(HttpContext pContext)
    	{
    	    return (String) pContext.getAttribute("x-asp-end-point-alias");
    	}
    	
    	public static Long getTransferSize(HttpContext pContext, 
    	                                   HttpUriRequest pMeth,
    	                                   HttpResponse pResponse)
        {
            Long length = (Long)
                pContext.getAttribute("x-asp-size");
            // On a cache miss the size comes, in order, from the request Content-Length header,
            // the response Content-Length (only for GET), the request entity length, and then the
            // response entity length.
            if (length == null)
            {
                Header h = pMeth.getFirstHeader("Content-Length");
            	length = (h == null) ? null : Long.parseLong(h.getValue());
            	// A GET with no or zero request length falls back to the response header; e.g. a
            	// request without Content-Length and a response with Content-Length 2048 gives
            	// 2048.
            	if ("GET".equals(pMeth.getMethod()) &&
            	        (length == null || length == 0))
            	{
            	    if (pResponse != null)
            	    {
            	        h = pResponse.getFirstHeader("Content-Length");
            	    }
            	    if (h != null)
            	    {
            	        length = Long.parseLong(h.getValue());
            	    }
            	}
            	// HttpEntity.getContentLength returns a negative number when the length is
            	// unknown, so a negative size can be stored and returned.
            	if (length == null && 
            	        pMeth instanceof HttpEntityEnclosingRequest &&
            	        ((HttpEntityEnclosingRequest)
            	                    pMeth).getEntity() != null)
            	{
        	        length = ((HttpEntityEnclosingRequest)
        	                pMeth).getEntity().getContentLength();
            	}
            	if (length == null &&
            	        pResponse != null &&
            	        pResponse.getEntity() != null)
            	{
                    length = pResponse.getEntity().getContentLength();
            	}
                // A null result is stored too, but a null attribute reads as absent, so that case
                // is recomputed on the next call.
                pContext.setAttribute("x-asp-size", length);
            }
            return length == null ? 0L : length;
        }
    	
    	public static Long getDuration(HttpContext pContext)
    	{
    	    Long result = (Long)
    	        pContext.getAttribute("x-asp-duration");
    	    // Both the start and end time attributes must be set before the first call, because
    	    // they are unboxed here and a missing one throws NullPointerException.
    	    if (result == null)
    	    {
        	    Long t0 = (Long)
    	        pContext.getAttribute("x-asp-start-time");
        	    Long t1 = (Long)
        	        pContext.getAttribute("x-asp-end-time");
        	    result = t1-t0;
        	    pContext.setAttribute("x-asp-duration", result);
    	    }
    	    return result;
    	}

    	public static Double getThroughput(HttpContext pContext,
    	                                   Long pLength)
    	{
    	    Double mbps = (Double)
    	        pContext.getAttribute("x-asp-mbps");
            if (mbps == null)
            {
                Long duration = getDuration(pContext);
                // Bytes times 8 over milliseconds times 1000 gives megabits per second when
                // durations are in milliseconds; e.g. 1,000,000 bytes in 2000 ms gives 8,000,000 /
                // 2,000,000.0 = 4.0. Once the value is cached, pLength is ignored for this
                // context.
                mbps = pLength*8L/(duration*1000.0);
    	        pContext.setAttribute("x-asp-mbps", mbps);
            }
    	    return mbps;
    	}

    }
}
