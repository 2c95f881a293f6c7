/*
 * Wraps a plain socket factory so each socket it creates gets configured send and receive buffer
 * sizes before it connects. connectSocket and isSecure are forwarded unchanged to the delegate.
 */
package solrafen.frameworks.httpclient.conn.scheme;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts a SchemeSocketFactory such that we can adapt the underlying
 * {@link Socket}.
 * 
 * 
 */
public class SchemeSocketFactoryAdapter implements SchemeSocketFactory {

    private static final Logger sLog = LoggerFactory
	    .getLogger(SchemeSocketFactoryAdapter.class);

    private final SchemeSocketFactory mFactory;

    /**
     * Receive buffer size in bytes, applied by createSocket only when greater than zero.
     */
    private final int mSocketReceiveBufferSize;
    
    /**
     * Send buffer size in bytes, with the same greater-than-zero rule.
     */
    private final int mSocketSendBufferSize;

    /**
     * Creates an adapter forwarding calls to the delegate
     * SchemeSocketFactory.
     * 
     * @param pFactory
     */
    public SchemeSocketFactoryAdapter(final SchemeSocketFactory pFactory,
	    final int pSocketReadBufferSize, final int pSocketWriteBufferSize) {
	super();
	mFactory = pFactory;
	// The constructor's read size becomes the receive size and its write size the send size.
	mSocketReceiveBufferSize = pSocketReadBufferSize;
	mSocketSendBufferSize = pSocketWriteBufferSize;
    }

    /**
     * The socket passed in gets no further buffer changes here, so only sockets made by
     * createSocket carry the configured sizes.
     */
    @Override
    public Socket connectSocket(final Socket pSock,
	    final InetSocketAddress pRemoteAddress,
	    final InetSocketAddress pLocalAddress, final HttpParams pParams)
	    throws IOException, UnknownHostException, ConnectTimeoutException {
	return mFactory.connectSocket(pSock, pRemoteAddress, pLocalAddress,
		pParams);
    }

    /**
     * Creates the socket with the delegate and applies the configured
     * buffer sizes.
     * 
     */
    @Override
    public Socket createSocket(final HttpParams pParams) throws IOException {
	// The send buffer is set before the receive buffer, and both are set before connecting. A zero
	// send size with a receive size of 32768 changes only the receive buffer.
	Socket result = mFactory.createSocket(pParams);

	// socket write buffer
	if (mSocketSendBufferSize > 0) {
	    if (sLog.isDebugEnabled()) {
		sLog.debug("configuring socket write buffer: " + mSocketSendBufferSize);
	    }

	    result.setSendBufferSize(mSocketSendBufferSize);
	}

	// socket read buffer
	if (mSocketReceiveBufferSize > 0) {
	    if (sLog.isDebugEnabled()) {
		sLog.debug("configuring socket read buffer: " + mSocketReceiveBufferSize);
	    }

	    result.setReceiveBufferSize(mSocketReceiveBufferSize);
	}
	return result;
    }

    /**
     * The security check is fully delegated, because the buffer sizes do not affect it.
     */
    @Override
    public boolean isSecure(Socket pSock) throws IllegalArgumentException {
	return mFactory.isSecure(pSock);
    }

}
