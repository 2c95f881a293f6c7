/*
 * Wraps a layered socket factory so that sockets it creates get fixed send and receive buffer
 * sizes, while connecting, the security check and layering go straight to the delegate. The sizes
 * are set once at construction, and a value of zero or less leaves the delegate's socket default
 * untouched.
 */
package solrafen.frameworks.httpclient.conn.scheme;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSchemeSocketFactory;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts a {@link LayeredSchemeSocketFactory} such that socket levels buffers
 * can be configured.
 * 
 * 
 */
public class LayeredSchemeSocketFactoryAdapter implements
	LayeredSchemeSocketFactory {

    private static final Logger sLog = LoggerFactory
	    .getLogger(LayeredSchemeSocketFactoryAdapter.class);

    /**
     * Delegate for every real socket operation; it is not null-checked, so a null only fails on
     * first use.
     */
    private final LayeredSchemeSocketFactory mFactory;

    /**
     * Receive buffer size in bytes; values of zero or less mean keep the default.
     */
    private final int mSocketReadBufferSize;

    /**
     * Send buffer size in bytes; the same zero-or-less rule applies.
     */
    private final int mSocketWriteBufferSize;

    /**
     * Creates an adapter forwarding calls to the delegate
     * LayeredSchemeSocketFactory.
     * 
     * @param pFactory
     */
    public LayeredSchemeSocketFactoryAdapter(final LayeredSchemeSocketFactory pFactory,
	    final int pSocketReadBufferSize, final int pSocketWriteBufferSize) {
	super();
	mFactory = pFactory;

	if (sLog.isTraceEnabled()) {
	    sLog.trace("Initializing with factory [" + mFactory + "]");
	}

	mSocketReadBufferSize = pSocketReadBufferSize;
	mSocketWriteBufferSize = pSocketWriteBufferSize;
    }

    /**
     * Creates the socket with the delegate and applies the configured
     * buffer sizes.
     * 
     */
    @Override
    public Socket createSocket(final HttpParams pParams) throws IOException {
	// Sizes are applied here, before connectSocket runs, because Java only honours receive buffers
	// above 64 KB when they are set before connecting. For example, a write size of 0 and a read
	// size of 65536 set only the receive buffer.
	Socket result = mFactory.createSocket(pParams);

	// socket write buffer
	if (mSocketWriteBufferSize > 0) {
	    if (sLog.isDebugEnabled()) {
		sLog.debug("configuring socket write buffer: " + mSocketWriteBufferSize);
	    }

	    result.setSendBufferSize(mSocketWriteBufferSize);
	}

	// socket read buffer
	if (mSocketReadBufferSize > 0) {
	    if (sLog.isDebugEnabled()) {
		sLog.debug("configuring socket read buffer: " + mSocketReadBufferSize);
	    }

	    result.setReceiveBufferSize(mSocketReadBufferSize);
	}
	return result;
    }

    /**
     * Buffer sizes are not reapplied here, so only sockets made by createSocket carry them.
     */
    @Override
    public Socket connectSocket(final Socket pSock,
	    final InetSocketAddress pRemoteAddress,
	    final InetSocketAddress pLocalAddress, final HttpParams pParams)
	    throws IOException, UnknownHostException, ConnectTimeoutException {
	if (sLog.isTraceEnabled()) {
	    sLog.trace("Connecting to socket with factory [" + mFactory + "]");
	}
	return mFactory.connectSocket(pSock, pRemoteAddress, pLocalAddress,
		pParams);
    }

    @Override
    public boolean isSecure(Socket pSock) throws IllegalArgumentException {
	return mFactory.isSecure(pSock);
    }

    /**
     * Layering over an existing socket skips buffer configuration, so the result keeps whatever
     * sizes the underlying socket already had.
     */
    @Override
    public Socket createLayeredSocket(Socket pSocket, String pTarget,
	    int pPort, boolean pAutoClose) throws IOException,
	    UnknownHostException {
	return mFactory.createLayeredSocket(pSocket, pTarget, pPort,
		pAutoClose);
    }

}
