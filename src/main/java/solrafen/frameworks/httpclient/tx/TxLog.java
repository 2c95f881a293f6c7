/*
 * Writes one log line per HTTP transaction through SLF4J, as an abstract TxListener whose
 * subclasses decide how each record is built. Responses log at info level, or at warn for status
 * 400 and above other than 404. Exceptions log at error level, and TxLogRecord.toString lays out
 * every record as space-tab separated columns. A record is built only when the matching log level
 * is enabled, and a subclass may return null to skip a transaction. Each new instance logs the
 * column header line once.
 */
package solrafen.frameworks.httpclient.tx;

import java.net.InetAddress;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TxLog
                          implements TxListener
{
    private static final Logger sTxLog = LoggerFactory.getLogger(TxLog.class);
    
    private static final int PAD_METHOD_LEN =  6;
    private static final int PAD_IP_ADDRESS_LEN =  15;

    public TxLog()
    {
        if (sTxLog.isInfoEnabled())
        {
            sTxLog.info(getColumnHeaders());
        }
    }

    protected abstract String getColumnHeaders();
    
    @Override
    public void shutDown()
    {
    }
    
    @Override
    public void comment(String pMsg)
    {
        if (sTxLog.isInfoEnabled())
        {
            sTxLog.info(pMsg);
        }
    }

    @Override
    public void record(HttpContext pContext,
                       HttpUriRequest pMeth,
                       HttpResponse pResponse)
    {
        if (sTxLog.isInfoEnabled())
        {
            TxLogRecord record = buildTxLogRecord(pContext,
                                                  pMeth,
                                                  pResponse);
            // A null record means the subclass chose not to log this transaction.
            if (record != null)
            {
                // E.g. 503 logs at warn, while 404 and 302 log at info.
                if (pResponse.getStatusLine().getStatusCode() >= 400 &&
                    pResponse.getStatusLine().getStatusCode() != 404)
                {
                    sTxLog.warn(record.toString());
                }
                else
                {
                    sTxLog.info(record.toString());
                }
            }
        }
    }
    
    @Override
    public void record(HttpContext pContext,
                       HttpUriRequest pMeth,
                       Exception pError,
                       boolean pRecoverable,
                       boolean pDiscardHost)
    {
        //
        // The recoverable and discard flags are ignored here.
        //
        record(pContext,
               pMeth,
               pError);
    }
    
    @Override
    public void record(HttpContext pContext,
                HttpUriRequest pMeth,
                Exception pError)
    {
        // The five-argument overload also ends here, so every failure is logged at error level.
        if (sTxLog.isErrorEnabled())
        {
            TxLogRecord record = buildTxLogRecord(pContext,
                                                  pMeth,
                                                  pError);
            if (record != null)
            {
                sTxLog.error(record.toString());
            }
        }
    }
    
    protected abstract TxLogRecord buildTxLogRecord(HttpContext pContext,
                                                    HttpUriRequest pMeth,
                                                    HttpResponse pResponse);
    
    protected abstract TxLogRecord buildTxLogRecord(HttpContext pContext,
                                                    HttpUriRequest pMeth,
                                                    Exception pException);
    
     
    /**
     * Holds one transaction with either a response or an exception. Subclasses supply the request
     * ids and the error details that are used when there is no response.
     */
    protected abstract static class TxLogRecord
    {
        /**
         * Every column, including the last one written, ends with a space and then a tab.
         */
        private final String mSep = " \t";

        private final HttpContext mContext;
        private final HttpUriRequest mMeth;

        //
        // If non-null, then transaction produced
        // a response
        //
        private HttpResponse mResponse;
        
        //
        // If non-null, then transaction failed
        //
        private Exception mException;
        
        protected TxLogRecord(HttpContext pContext,
                              HttpUriRequest pMeth,
                              HttpResponse pResponse)
        {
            mContext = pContext;
            mMeth = pMeth;
            mResponse = pResponse;
        }
        
        protected TxLogRecord(HttpContext pContext,
                              HttpUriRequest pMeth,
                              Exception pException)
        {
            mContext = pContext;
            mMeth = pMeth;
            mException = pException;
        }
        
        protected Exception getException()
        {
            return mException;
        }
        
        protected HttpResponse getResponse()
        {
            return mResponse;
        }
        
        protected HttpContext getContext()
        {
            return mContext;
        }
        
        private String pad(String pValue,
                           int pLen,
                           char pPad)
        {
            // Appends pPad until pLen is reached and leaves longer values as they are; e.g. GET
            // becomes GET plus three spaces, and DELETE stays six characters.
            for (; pValue.length() < pLen; pValue += pPad);
            return pValue;
        }
        
        private String quote(String pValue)
        {
            // Null or empty becomes -, a value already wrapped in double quotes passes through,
            // and anything else is wrapped in double quotes.
            if (pValue == null || pValue.length() == 0)
            {
                return "-";
            }
            else if (pValue.charAt(0) == '\"' && pValue.charAt(pValue.length()-1) == '\"')
            {
                return pValue;
            }
            else
            {
                return "\"" + pValue + "\"";
            }
        }
        
        protected abstract int getResponseErrorCode();
        protected abstract String getRequestId();
        protected abstract String getRequestId2();
        protected abstract String getErrorServerDate();
        protected abstract String getErrorETag();
        protected abstract String getErrorMessage();
        
        @Override
        public String toString()
        {
            StringBuilder result = new StringBuilder(mSep +
                         pad(mMeth.getMethod(),
                             PAD_METHOD_LEN,
                             ' ') + mSep);
            if (mResponse != null)
            {
                result.append(mResponse.getStatusLine().getStatusCode() + mSep);
            }
            else
            {
                // With no response, the status column takes the error code supplied by the
                // subclass.
                result.append(getResponseErrorCode()+mSep);
            }
            String host = Utils.getTargetHost(mContext);
            // ? marks a missing host attribute.
            result.append((host == null ? "?" : host) + mSep);
            result.append(quote(mMeth.getURI().getPath())+mSep);
            result.append(quote(mMeth.getURI().getQuery())+mSep);
            result.append(quote(getRequestId())+mSep);
            result.append(quote(getRequestId2())+mSep);
            
            //
            // Without a response, the header values come from the
            // error instead.
            //
            String serverDate = null;
            // The Date column shows - when the response has no Date header, and the ETag column
            // below works the same way.
            if (mResponse != null)
            {
                Header h = mResponse.getFirstHeader("Date");
                if (h != null)
                {
                    serverDate = h.getValue();
                }
            }
            else
            {
                serverDate = getErrorServerDate();
            }
            result.append(quote(serverDate) + mSep);
 
            
            String etag = null;
            if (mResponse != null)
            {
                Header h = mResponse.getFirstHeader("ETag");
                if (h != null)
                {
                    etag = h.getValue();
                }
            }
            else
            {
                etag = getErrorETag();
            }
            result.append(quote(etag) + mSep);
            
            // The IP column shows ? when the context has no address list.
            InetAddress ip = Utils.getTransferAddress(mContext);
            result.append(
                    pad(ip == null ? "?" : ip.getHostAddress(),
                        PAD_IP_ADDRESS_LEN,
                        ' ') + mSep);
            
            //
            // Only PUT and GET are counted toward the
            // transfer activity volume/bandwidth
            //
            long length = mMeth.getMethod().equals("GET") ||
                 mMeth.getMethod().equals("PUT")  ?
                    Utils.getTransferSize(mContext, mMeth, mResponse) : -1;
            
            result.append((length <= 0 ? "-" : String.valueOf(length)) + mSep);

            // Duration is always read, so the context must hold the start and end times before any
            // record is formatted.
            long duration = Utils.getDuration(mContext);
            result.append(String.valueOf(duration) + mSep);

            if (length > 0)
            {
                // The US locale keeps the decimal mark a period; e.g. a throughput of 4.0 prints
                // as 4.00.
                double mbps = Utils.getThroughput(mContext, length);
                result.append(String.format(Locale.US, "%1$.2f", mbps) + mSep);
            }
            else
            {
                result.append("-"+mSep);
            }
            String err = null;
            if (mException != null)
            {
                // The subclass error message takes precedence over the exception's own message.
                err = getErrorMessage();
                if (err == null)
                {
                    err = mException.getMessage();
                }
            }
            if (mResponse == null || mResponse.getStatusLine().getStatusCode() < 400 ||
                mResponse.getStatusLine().getStatusCode() == 404)
            {
                //
                // 404 responses are not treated as errors.
                //
            }
            else
            {
                // Only a response record reaches here, and its exception is null, so the error
                // column becomes just the reason phrase; e.g. status 500 gives Internal Server
                // Error.
                String frag = mResponse.getStatusLine().getReasonPhrase();
                err = (err == null) ? frag : err + " ["+frag+"]" ;
                }
            if (err != null)
            {
                // The error column is written only when there is error text, so lines without an
                // error have one column fewer.
                result.append(err + mSep);
            }
            return result.toString();
        }
    }
}
