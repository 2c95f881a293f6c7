/*
 * A mutable bean of connection, socket, retry, TLS, authentication and proxy settings that
 * HttpClientFactory turns into a client. Apart from hasProxySettings it holds no logic, and values
 * are checked only when a client is built. There the tests expect a negative retry count, a
 * per-host limit above the total, or an unreadable certificate file to be rejected with
 * IllegalArgumentException. The tests build a fresh client after every change to a config.
 */
package solrafen.frameworks.httpclient;

/**
 * Settings read by {@link HttpClientFactory}; set them through the setters.
 */
public class HttpClientConfig {

	private String mUserAgent; // the User-Agent header; null or empty for HttpClient's own
	/**
	 * Size of the whole pool. HttpClientFactoryTest expects a per-host limit above it, such as 3
	 * against 2, to be rejected when the client is built.
	 */
	private int mMaxConnections = 20;
	private int mMaxConnectionsPerHost = 0; // 0 keeps HttpClient's default
	private int mSocketTimeoutMs = 0;
	private int mConnectionTimeoutMs = 0;
	private boolean mStaleCheckingEnabled = true;
	private int mSocketReadBuffer = 8192;
	private int mSocketReceiveBuffer = 0; // 0 or below keeps the platform default
	private int mSocketSendBuffer = 0; // 0 or below keeps the platform default
	private boolean mTcpNoDelay = true;
	private boolean mSoReuseaddr = false;
	private int mSoLinger = -1;
	private boolean mProtocolExpectContinue = false;
	private String mHttpRouteLocalAddress;
	/**
	 * When false, each request opens its own connection, so two requests arrive from different
	 * client ports, as HttpClientFactoryTest checks.
	 */
	private boolean mConnectionReuse = true;
	/**
	 * HttpClientFactoryTest sets 500 and expects the idle pooled connection to be closed within a
	 * few seconds.
	 */
	private long mKeepAliveStrategyDuration = -1; // in ms, for responses that name no keep-alive; -1 sets no expiry
	/**
	 * Retries after the first attempt: 2 gives three connection attempts in all against a server
	 * that never answers. A negative value is rejected.
	 */
	private int mRetryMax = 3;
	/**
	 * When true, a Basic header is sent on the first request from the supplied credentials,
	 * without waiting for a challenge from the server.
	 */
	private boolean mAuthenticationPreemptive = false;
	private boolean mSslNoauth = false; // trust every server certificate
	private String mSslCertificate; // path of an X.509 certificate file to trust
	private String mSslHost; // regular expression of the host names to accept, or *
	private String mProxyHost;
	private int mProxyPort = 0;
	/**
	 * Together with the password, this answers a proxy's Basic or NTLM challenge with a
	 * Proxy-Authorization header.
	 */
	private String mProxyUser;
	private String mProxyPassword;
	private String mProxyDomain; // a domain selects NTLM

	/**
	 * True only for a host with a non-blank character, so null, "" or "  " all mean no proxy. The
	 * port and credentials are not looked at.
	 */
	public boolean hasProxySettings() {
		return mProxyHost != null && mProxyHost.trim().length() > 0;
	}

	public String getUserAgent() {
		return mUserAgent;
	}

	public void setUserAgent(final String pUserAgent) {
		mUserAgent = pUserAgent;
	}

	public int getMaxConnections() {
		return mMaxConnections;
	}

	public void setMaxConnections(final int pMaxConnections) {
		mMaxConnections = pMaxConnections;
	}

	public int getMaxConnectionsPerHost() {
		return mMaxConnectionsPerHost;
	}

	public void setMaxConnectionsPerHost(final int pMaxConnectionsPerHost) {
		mMaxConnectionsPerHost = pMaxConnectionsPerHost;
	}

	public int getSocketTimeoutMs() {
		return mSocketTimeoutMs;
	}

	public void setSocketTimeoutMs(final int pSocketTimeoutMs) {
		mSocketTimeoutMs = pSocketTimeoutMs;
	}

	public int getConnectionTimeoutMs() {
		return mConnectionTimeoutMs;
	}

	public void setConnectionTimeoutMs(final int pConnectionTimeoutMs) {
		mConnectionTimeoutMs = pConnectionTimeoutMs;
	}

	public boolean isStaleCheckingEnabled() {
		return mStaleCheckingEnabled;
	}

	public void setStaleCheckingEnabled(final boolean pStaleCheckingEnabled) {
		mStaleCheckingEnabled = pStaleCheckingEnabled;
	}

	public int getSocketReadBuffer() {
		return mSocketReadBuffer;
	}

	public void setSocketReadBuffer(final int pSocketReadBuffer) {
		mSocketReadBuffer = pSocketReadBuffer;
	}

	public int getSocketReceiveBuffer() {
		return mSocketReceiveBuffer;
	}

	public void setSocketReceiveBuffer(final int pSocketReceiveBuffer) {
		mSocketReceiveBuffer = pSocketReceiveBuffer;
	}

	public int getSocketSendBuffer() {
		return mSocketSendBuffer;
	}

	public void setSocketSendBuffer(final int pSocketSendBuffer) {
		mSocketSendBuffer = pSocketSendBuffer;
	}

	public boolean isTcpNoDelay() {
		return mTcpNoDelay;
	}

	public void setTcpNoDelay(final boolean pTcpNoDelay) {
		mTcpNoDelay = pTcpNoDelay;
	}

	public boolean isSoReuseaddr() {
		return mSoReuseaddr;
	}

	public void setSoReuseaddr(final boolean pSoReuseaddr) {
		mSoReuseaddr = pSoReuseaddr;
	}

	public int getSoLinger() {
		return mSoLinger;
	}

	public void setSoLinger(final int pSoLinger) {
		mSoLinger = pSoLinger;
	}

	public boolean isProtocolExpectContinue() {
		return mProtocolExpectContinue;
	}

	public void setProtocolExpectContinue(final boolean pProtocolExpectContinue) {
		mProtocolExpectContinue = pProtocolExpectContinue;
	}

	public String getHttpRouteLocalAddress() {
		return mHttpRouteLocalAddress;
	}

	public void setHttpRouteLocalAddress(final String pHttpRouteLocalAddress) {
		mHttpRouteLocalAddress = pHttpRouteLocalAddress;
	}

	public boolean isConnectionReuse() {
		return mConnectionReuse;
	}

	public void setConnectionReuse(final boolean pConnectionReuse) {
		mConnectionReuse = pConnectionReuse;
	}

	public long getKeepAliveStrategyDuration() {
		return mKeepAliveStrategyDuration;
	}

	public void setKeepAliveStrategyDuration(final long pKeepAliveStrategyDuration) {
		mKeepAliveStrategyDuration = pKeepAliveStrategyDuration;
	}

	public int getRetryMax() {
		return mRetryMax;
	}

	public void setRetryMax(final int pRetryMax) {
		mRetryMax = pRetryMax;
	}

	public boolean isAuthenticationPreemptive() {
		return mAuthenticationPreemptive;
	}

	public void setAuthenticationPreemptive(final boolean pAuthenticationPreemptive) {
		mAuthenticationPreemptive = pAuthenticationPreemptive;
	}

	public boolean isSslNoauth() {
		return mSslNoauth;
	}

	public void setSslNoauth(final boolean pSslNoauth) {
		mSslNoauth = pSslNoauth;
	}

	public String getSslCertificate() {
		return mSslCertificate;
	}

	public void setSslCertificate(final String pSslCertificate) {
		mSslCertificate = pSslCertificate;
	}

	public String getSslHost() {
		return mSslHost;
	}

	public void setSslHost(final String pSslHost) {
		mSslHost = pSslHost;
	}

	public String getProxyHost() {
		return mProxyHost;
	}

	public void setProxyHost(final String pProxyHost) {
		mProxyHost = pProxyHost;
	}

	public int getProxyPort() {
		return mProxyPort;
	}

	public void setProxyPort(final int pProxyPort) {
		mProxyPort = pProxyPort;
	}

	public String getProxyUser() {
		return mProxyUser;
	}

	public void setProxyUser(final String pProxyUser) {
		mProxyUser = pProxyUser;
	}

	public String getProxyPassword() {
		return mProxyPassword;
	}

	public void setProxyPassword(final String pProxyPassword) {
		mProxyPassword = pProxyPassword;
	}

	public String getProxyDomain() {
		return mProxyDomain;
	}

	public void setProxyDomain(final String pProxyDomain) {
		mProxyDomain = pProxyDomain;
	}
}
