/*
 * Builds Apache HttpClient 4.x DefaultHttpClient instances from an HttpClientConfig.
 * createHttpClient drives the build. It gathers default params and creates a connection manager
 * whose scheme registry wraps plain and SSL socket factories. It then applies pool limits and
 * socket settings, and installs redirect, reuse, keep-alive, retry, credential and proxy behavior
 * on the client. Request execution goes through HttpRequestDirector so an optional TxListener is
 * handed to it. Every connection manager passed to createDefaultHttpClient is registered, by weak
 * reference, with one daemon timer shared by all factories, which periodically closes expired
 * connections.
 */
package solrafen.frameworks.httpclient;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.httpclient.conn.HttpClientConnManager;
import solrafen.frameworks.httpclient.conn.scheme.LayeredSchemeSocketFactoryAdapter;
import solrafen.frameworks.httpclient.conn.scheme.SchemeSocketFactoryAdapter;
import solrafen.frameworks.httpclient.tx.TxListener;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.RequestDirector;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.params.SyncBasicHttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.util.VersionInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a HttpClient instance.
 * 
 */
public class HttpClientFactory {
	
	private static final Logger sLog = LoggerFactory.getLogger(HttpClientFactory.class);
	
	/**
	 * Lazily created and shared by every factory instance; only reached through the synchronized
	 * getter below.
	 */
	private static ExpiredConnectionMonitor sExpiredConnectionsMonitor;
	/**
	 * Synchronized so that concurrent first calls start only one timer thread; later calls return
	 * the same monitor.
	 */
	private static synchronized ExpiredConnectionMonitor getExpiredConnectionsMonitor() {
		if (sExpiredConnectionsMonitor == null) {
			sExpiredConnectionsMonitor = new ExpiredConnectionMonitor(EXPIRED_CONNECTIONS_VERIFICATION_PERIOD);
		}
		return sExpiredConnectionsMonitor;
	}
	
	/** How often to verify expired connections */
	private static final String EXPIRED_CONNECTIONS_VERIFICATION_PERIOD_PROP = "solrafen.frameworks.httpclient.http-expired.verification-period";
	/**
	 * One minute between expired-connection sweeps unless the system property overrides it.
	 */
	private static final long EXPIRED_CONNECTIONS_VERIFICATION_PERIOD_DEF = 60000; // in ms
	/**
	 * Read once when the class is initialized, with the default above passed as the fallback;
	 * changing the system property afterwards has no effect on the running monitor.
	 */
	private static final long EXPIRED_CONNECTIONS_VERIFICATION_PERIOD = ConfigProps.getLongProperty(System.getProperties(), 
			EXPIRED_CONNECTIONS_VERIFICATION_PERIOD_PROP, 
			EXPIRED_CONNECTIONS_VERIFICATION_PERIOD_DEF);
	
	/**
	 * The factory keeps this reference, so every createHttpClient call reads the config's current
	 * values at that moment.
	 */
	private final HttpClientConfig mConfig;
	
	/**
	 * @param pConfig	the config to be used to initialize the HttpClient
	 */
	public HttpClientFactory(final HttpClientConfig pConfig) {
		// Rejected up front so every later mConfig access can skip null checks.
		if (pConfig == null) {
			throw new IllegalArgumentException("Null config not allowed.");
		}
		this.mConfig = pConfig;
	}
	
	
	public HttpClientConfig getHttpClientConfig() {
		return mConfig;
	}
	
    /**
     * Baseline params are HTTP/1.1, ISO-8859-1 content charset, no-delay on and an 8192-byte
     * socket buffer. createHttpClient later overwrites the no-delay flag and buffer size with
     * config values, so those two defaults matter only to other callers of this method.
     */
    protected HttpParams createDefaultHttpParams() {
        final HttpParams params = new SyncBasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        
        final VersionInfo vi = VersionInfo.loadVersionInfo
            ("org.apache.http.client", HttpClient.class.getClassLoader());
        // A missing version record still yields a usable string, e.g. "Apache-HttpClient/"
        // followed by VersionInfo.UNAVAILABLE.
        String httpClientRelease = vi != null ? vi.getRelease() : VersionInfo.UNAVAILABLE;
        httpClientRelease = "Apache-HttpClient/"+httpClientRelease;
        if (sLog.isDebugEnabled()) {
        	sLog.debug("Using [" + httpClientRelease + "]");
        }
        
        String userAgent = mConfig.getUserAgent();
        // A null or empty configured agent falls back to the release string built above.
        if (userAgent == null || userAgent.length() == 0) {
        	userAgent = httpClientRelease;
        }
        HttpProtocolParams.setUserAgent(params, userAgent);
        return params;
    }
    
    /**
     * Chooses one of three SSL factories in priority order. sslNoauth wins even when a certificate
     * path is also set. Next comes a configured certificate file, and otherwise the library's
     * default factory.
     */
    protected SSLSocketFactory createSSLSocketFactory() {
    	if (mConfig.isSslNoauth()) {
			if (sLog.isTraceEnabled()) {
				sLog.trace("SSL factory no auth..");
			}
			try {
				// The strategy returns true for every chain. Any GeneralSecurityException from
				// setting up the context is rethrown unchecked, so callers need not declare it.
				return new SSLSocketFactory(new TrustStrategy() {
					@Override
					public boolean isTrusted(final X509Certificate[] pChain, final String pAuthType) {
						return true;
					}					
				}, null);
			} catch (final GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
    		
    	} else if (mConfig.getSslCertificate() != null) {
    		
			if (sLog.isTraceEnabled()) {
				sLog.trace("SSL factory with certificates [" + mConfig.getSslCertificate() + "]");
			}
			
			// Declared outside the try so the finally block can close it whether or not parsing
			// succeeds.
			InputStream is = null;
			try {
				// get cert
				final CertificateFactory cf = CertificateFactory.getInstance("X.509");
				is = new FileInputStream(mConfig.getSslCertificate());
				// generateCertificate returns a single certificate, so the trust store built below
				// holds exactly one entry.
				final Certificate ca = cf.generateCertificate(is);
				
				// put cert into trust store
				final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				// A KeyStore must be loaded before entries are set; loading from null creates an
				// empty store, and skipping this makes setCertificateEntry throw.
				ks.load(null, null);
				// This store becomes the truststore argument below, so server chains are checked
				// against this one certificate rather than the default trust material.
				ks.setCertificateEntry("ca", ca);
				
				// host name verifier
				X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		        // A null or blank sslHost keeps browser-compatible host name verification.
		        if (mConfig.getSslHost()!=null && mConfig.getSslHost().trim().length()>0) {
		        	// Assume regexp
		        	final String host = mConfig.getSslHost().trim();
		        	// A lone "*" is handled before regex compilation, because Pattern.compile
		        	// would reject it as a dangling metacharacter.
		        	if (host.equals("*")) {
		        		hostnameVerifier = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
		        	} else {
			        	// Compiled once per factory. An invalid expression throws
			        	// PatternSyntaxException, which the catch below turns into
			        	// IllegalArgumentException.
			        	final Pattern pattern = Pattern.compile(host);
			        	hostnameVerifier = new AbstractVerifier() {
			        	    public final void verify(final String pHost, final String[] cns, final String[] subjectAlts) throws SSLException {
			        	    	// Only the connection's host name is tested and the certificate's
			        	    	// CN and subject alternatives are ignored. matches() needs a
			        	    	// whole-string match, e.g. ".*\.internal" accepts "db.internal"
			        	    	// but rejects "db.internal.net".
			        	    	if (pattern.matcher(pHost).matches()) {
			        	    		return;
			        	    	}
			        	    	throw new SSLException("Hostname [" + pHost + "] doesn't match: [" + host + "]");
			        	    }

			        	    @Override
			        	    public final String toString() { return "ALLOW [" + host + "]"; }
			        	};
		        	}
		        }
		        // Uses a TLS context with no client keystore, the single-certificate truststore,
		        // no trust strategy and the verifier chosen above.
		        return new SSLSocketFactory("TLS", null, null, ks, null, null, hostnameVerifier);
			} catch (final Exception e) {
				// Any failure in this branch, such as a missing file, an unparsable certificate or
				// a bad host pattern, becomes an IllegalArgumentException naming the certificate
				// path; the stack trace is logged only at debug level.
				final String msg = "Error handling certificate from [" + 
								mConfig.getSslCertificate() + "], error: " + e;
				sLog.error(msg);
				if (sLog.isDebugEnabled()) {
					sLog.debug("Stack trace for: " + msg, e);
				}
				throw new IllegalArgumentException(msg, e);
				
			} finally {
				if (is != null) {
					try {
						// Close errors are swallowed so they cannot replace the returned factory
						// or the exception already in flight.
						is.close();
					} catch (final Exception e) {
						// ignore
					}
				}
			}
			
    	} else {
			if (sLog.isTraceEnabled()) {
				sLog.trace("SSL factory default..");
			}
            // Used when neither the no-auth flag nor a certificate path is configured.
            return SSLSocketFactory.getSocketFactory();
    	}
    }
    
    /**
     * Both schemes get the configured socket receive and send buffer sizes. The SSL factory is
     * built here, so certificate problems surface when createHttpClient creates the connection
     * manager, before any client exists.
     */
    protected SchemeRegistry createSchemeRegistry() {
    	final SchemeRegistry result = new SchemeRegistry();
        result.register(
                new Scheme("http", 80, 
                		new SchemeSocketFactoryAdapter(PlainSocketFactory.getSocketFactory(), 
                									mConfig.getSocketReceiveBuffer(), 
                									mConfig.getSocketSendBuffer())));
        
        result.register(new Scheme("https", 443, 
        		new LayeredSchemeSocketFactoryAdapter(createSSLSocketFactory(),
        										mConfig.getSocketReceiveBuffer(), 
        										mConfig.getSocketSendBuffer())));
        return result;
    }
    
    protected ClientConnectionManager createClientConnectionManager() {
        // Each call builds a fresh registry, so every client gets its own SSL factory and
        // connection pool.
        return new HttpClientConnManager(createSchemeRegistry());
    }
    
    protected RequestDirector createDefaultClientRequestDirector(
            final HttpRequestExecutor requestExec,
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
            final TxListener pTxListener) {
        // Overridable hook that carries the TxListener, which the library's own director factory
        // signature has no slot for.
        return new HttpRequestDirector(requestExec, conman, reustrat, kastrat,
                rouplan, httpProcessor, retryHandler, redirectStrategy, 
                targetAuthHandler, proxyAuthHandler, stateHandler, params, pTxListener);
    }
    
    protected HttpRequestRetryHandler createDefaultHttpRequestRetryHandler() {
    	// A negative maximum is rejected here; zero is passed through unchanged.
    	if (mConfig.getRetryMax() < 0) {
    		throw new IllegalArgumentException("Illegal value for max retry: " + mConfig.getRetryMax());
    	}
    	return new HttpRetryHandler(mConfig.getRetryMax(), false);
    }
    
    protected DefaultHttpClient createDefaultHttpClient(final ClientConnectionManager pConman, 
    											final HttpParams pHttpParams,
    											final TxListener pTxListener) {
    	
    	// register for verification of expired connections
    	if (pConman != null) {
    		// A null manager is skipped. The monitor holds only a weak reference, so registration
    		// does not keep the manager or its client alive.
    		getExpiredConnectionsMonitor().addToMonitor(pConman);
    	}
    	
		// The anonymous subclass captures pTxListener and sends director creation back through the
		// factory, so subclasses overriding createDefaultClientRequestDirector are honored.
		return new DefaultHttpClient(pConman, pHttpParams) {
		    @Override
		    protected RequestDirector createClientRequestDirector(
		            final HttpRequestExecutor requestExec,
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
		            final HttpParams params) {
		        return HttpClientFactory.this.createDefaultClientRequestDirector(
		                requestExec, conman, reustrat, kastrat, rouplan, httpProcessor,
		                retryHandler, redirectStrategy,
		                targetAuthHandler, proxyAuthHandler, stateHandler, 
		                params, pTxListener);
		    }
        };
    }

    

    /**
     * Does nothing unless the config reports proxy settings; otherwise requests connect directly.
     */
    protected void initHttpProxy(final HttpClient pHttpClient) {
    	// no proxy by default
    	if (!mConfig.hasProxySettings()) {
    		return;
    	}
    	final String proxyHost = mConfig.getProxyHost();
    	final int proxyPort = mConfig.getProxyPort();
    	if (sLog.isInfoEnabled()) {
    		sLog.info("Using Proxy: " + proxyHost + ":" + proxyPort);
    	}
    	final HttpHost proxy = new HttpHost(proxyHost, proxyPort);
    	// Set on the client's params, so the proxy applies to every request this client executes.
    	pHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    	
        final String proxyUser = mConfig.getProxyUser();
        final String proxyPassword = mConfig.getProxyPassword();
        final String proxyDomain = mConfig.getProxyDomain(); // a domain selects NTLM credentials

        // Credentials need a non-blank user and an AbstractHttpClient to reach its provider;
        // otherwise the proxy is used without authentication. Because createHttpClient calls this
        // after installing a caller's provider, these proxy credentials are added to that
        // provider. They are scoped to the proxy's host and port.
        if (proxyUser != null && !proxyUser.trim().equals("") &&
        		pHttpClient instanceof AbstractHttpClient) {
            // Any non-null domain, even an empty one, selects NTCredentials, with the proxy host
            // passed as the workstation name.
            if (proxyDomain != null) {
            	((AbstractHttpClient) pHttpClient).getCredentialsProvider().setCredentials(
            		new AuthScope(proxyHost, proxyPort),
            		new NTCredentials(proxyUser, proxyPassword, proxyHost, proxyDomain));
            } else {
            	((AbstractHttpClient) pHttpClient).getCredentialsProvider().setCredentials(
                		new AuthScope(proxyHost, proxyPort),
                		new UsernamePasswordCredentials(proxyUser, proxyPassword));                		
            }
        }
    }

    
    
	public HttpClient createHttpClient(final HttpRequestRetryHandler pRetryHandler, 
									final CredentialsProvider pCredentialsProvider) {
		// Same as the three-argument form with no transaction listener.
		return createHttpClient(pRetryHandler, pCredentialsProvider, null);
	}

	public HttpClient createHttpClient(final HttpRequestRetryHandler pRetryHandler, 
			final CredentialsProvider pCredentialsProvider,
			final TxListener pTxListener) {
        // Order matters: params are built first, then the manager, whose creation can throw on SSL
        // setup, then the pool limits that need the manager.
        final HttpParams params = createDefaultHttpParams();
        final ClientConnectionManager connManager = createClientConnectionManager();

        // Set pool size
        if (connManager instanceof ThreadSafeClientConnManager) {
            // Pool limits are applied only when the manager is a ThreadSafeClientConnManager;
            // otherwise both config values are ignored.
            final ThreadSafeClientConnManager tscm = (ThreadSafeClientConnManager) connManager;

            final int maxConnTotal = mConfig.getMaxConnections();
            final int maxConnectionsPerHost = mConfig.getMaxConnectionsPerHost();

            // Zero or negative keeps the manager's existing total.
            if (maxConnTotal > 0) {
                sLog.info("Setting max total connections to: " + maxConnTotal);
                tscm.setMaxTotal(maxConnTotal);
            }
            // Skipped when the value equals the library default. Checked against the total just
            // set, e.g. a total of 10 with 20 per host throws, while 10 and 5 sets 5.
            if ((maxConnectionsPerHost > 0 ) && (maxConnectionsPerHost != ConnPerRouteBean.DEFAULT_MAX_CONNECTIONS_PER_ROUTE)){
                if (maxConnectionsPerHost > tscm.getMaxTotal()) {
                    throw new IllegalArgumentException("Max connection per host must not be greater than max total connections.");
                }
                sLog.info("Setting max per route to: " + maxConnectionsPerHost);
                tscm.setDefaultMaxPerRoute(maxConnectionsPerHost);
            }
        }

        // These config values replace the defaults from createDefaultHttpParams on the same params
        // object.
        HttpConnectionParams.setSoTimeout(params, mConfig.getSocketTimeoutMs());
        HttpConnectionParams.setStaleCheckingEnabled(params, mConfig.isStaleCheckingEnabled());
        HttpConnectionParams.setSocketBufferSize(params, mConfig.getSocketReadBuffer());
        HttpConnectionParams.setTcpNoDelay(params, mConfig.isTcpNoDelay());
        HttpConnectionParams.setSoReuseaddr(params, mConfig.isSoReuseaddr());
        HttpConnectionParams.setLinger(params, mConfig.getSoLinger());
        params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, mConfig.isProtocolExpectContinue());
        params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, mConfig.getConnectionTimeoutMs());
        
        final String localAddr = mConfig.getHttpRouteLocalAddress();
        // The local bind address is optional. A name that fails to resolve is only logged, and the
        // client is still built without binding.
        if (localAddr != null && localAddr.length() > 0) {
        	try {
				final InetAddress local = InetAddress.getByName(localAddr);
				ConnRouteParams.setLocalAddress(params, local);
			} catch (final UnknownHostException uk) {
				sLog.error("Error resolving: " + localAddr + ", err: " + uk, uk);
			}
        }
        
        final DefaultHttpClient httpClient = createDefaultHttpClient(connManager, params, pTxListener);
        // Replaces the library's default redirect strategy on this client.
        httpClient.setRedirectStrategy(new S3RedirectStrategy());
        

        // connection reuse (reuse with server)
        final boolean connectionReuse = mConfig.isConnectionReuse();
        if (sLog.isTraceEnabled()) {
        	sLog.trace("Connection reuse: " + connectionReuse);
        }
        // When reuse is off, connections are closed after each response. When it is on, the
        // default decision is kept and only traced.
        if (!connectionReuse) {
            httpClient.setReuseStrategy(new NoConnectionReuseStrategy());
        } else {
            httpClient.setReuseStrategy(new DefaultConnectionReuseStrategy() {
                @Override
                public boolean keepAlive(final HttpResponse response, final HttpContext context) {
                    final boolean result = super.keepAlive(response, context);
                    if (sLog.isTraceEnabled()) {
                    	sLog.trace("Reuse-connection for response: " + response + ", ctx: " + context + " = " + result);
                    }
                    return result;
                }
            });

        }
        // long living connections
        final long keepAliveDuration = mConfig.getKeepAliveStrategyDuration();
        httpClient.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(final HttpResponse pResponse, final HttpContext pCtx) {
                final long result = super.getKeepAliveDuration(pResponse, pCtx);
                // The default strategy returns -1 when the response carries no Keep-Alive timeout;
                // then the configured duration applies. For example, "Keep-Alive: timeout=5" gives
                // 5000 ms, while no header gives keepAliveDuration.
                return result == -1 ? keepAliveDuration : result;
            }
        });

        // retry handler
        HttpRequestRetryHandler retryHandler = pRetryHandler;
        // A caller-supplied handler takes precedence. The null check guards subclasses whose
        // override of createDefaultHttpRequestRetryHandler returns null.
        if (retryHandler == null) {
        	retryHandler = createDefaultHttpRequestRetryHandler();
            if (retryHandler == null) {
            	throw new IllegalArgumentException("Retry Handler may not be null.");
            }
        }
        httpClient.setHttpRequestRetryHandler(retryHandler);
        
        // credentials provider & preemptive authentication
        if (pCredentialsProvider != null) {
        	if (sLog.isDebugEnabled()) {
        		sLog.debug("Using credentials provider class: " + pCredentialsProvider.getClass().getName());
        	}
            httpClient.setCredentialsProvider(pCredentialsProvider);
            // Preemptive mode is honored only when a provider was given. Index 0 puts the
            // interceptor first in the request chain.
            if (mConfig.isAuthenticationPreemptive()) {
                httpClient.addRequestInterceptor(new PreemptiveInterceptor(), 0);
            }
        }
        
        // proxy
        initHttpProxy(httpClient);
        
        // log
        if (sLog.isTraceEnabled()) {
            // Reads the values back from the client's params to show what is actually in effect.
            sLog.trace("Client so timeout [" + HttpConnectionParams.getSoTimeout(httpClient.getParams()) + "]");
            sLog.trace("Client connect timeout [" + HttpConnectionParams.getConnectionTimeout(httpClient.getParams()) + "]");
        }
                
        return httpClient;
		
    }
    
    /**
     * Used by {@link HttpClientFactory} to issue requests in a preemptive fashion.
     * Remember 0 is always highest priority in an interceptor chain.
     */
    private static class PreemptiveInterceptor implements HttpRequestInterceptor {

        @Override
        public void process(final HttpRequest request, final HttpContext context) {

            // Runs before each request. It relies on the client having put the target auth state,
            // credentials provider and target host into the context.
            final AuthState authState = 
            		(AuthState)context.getAttribute(ClientContext.TARGET_AUTH_STATE);

            final CredentialsProvider credsProvider = 
            		(CredentialsProvider)context.getAttribute(ClientContext.CREDS_PROVIDER);
            
            final HttpHost targetHost = 
            		(HttpHost)context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

            // If no auth scheme has been established, add preemptive basic authorization
            if (authState.getAuthScheme() == null) {
                // A target without an explicit port has port -1, which AuthScope treats as any
                // port.
                final AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
                final Credentials creds = credsProvider.getCredentials(authScope);
                // When the provider has no credentials for this host, nothing is set and the
                // normal challenge-response flow proceeds.
                if (creds != null) {
                    authState.setAuthScheme(new BasicScheme());
                    authState.setCredentials(creds);
                }

            }
            
        }

    }

    /**
     * Handles S3 redirection. Delegates to the defaults and logs redirects at WARN.
     */
    private static class S3RedirectStrategy extends DefaultRedirectStrategy {
        
        S3RedirectStrategy() {
            super();
        }

        @Override
        public boolean isRedirected(
                final HttpRequest pRequest, 
                final HttpResponse pResponse, 
                final HttpContext pContext) throws ProtocolException {
            // The redirect decision comes entirely from the default strategy; this override only
            // records the status and logs.
            final boolean result = super.isRedirected(pRequest, pResponse, pContext);
            
            // status line:  HTTP/1.1 307 Temporary Redirect
            
            final StatusLine statusLine = pResponse.getStatusLine();
            final int statusCode = statusLine.getStatusCode();
            
            // Stored for every response, redirect or not, so code reading the context afterwards
            // can see the last status code and line under these keys.
            pContext.setAttribute("x-asp-http-status", statusCode);
            pContext.setAttribute("x-asp-http-status-line", pResponse.getStatusLine());
            // Only these four codes are logged; other statuses pass silently.
            switch (statusCode) {
                case 301: // Moved permanently
                case 302: // Found/Redirect
                case 303: // See other
                case 307: { // Temp. redirect
                    if (sLog.isWarnEnabled()) {
                        sLog.warn("Received redirect: " + pResponse + ", ctx: " + pContext);
                    }
                    break;
                }
            }
            
            return result;
        }

        @Override
        public URI getLocationURI(
                final HttpRequest request, 
                final HttpResponse response, 
                final HttpContext context) throws ProtocolException {
            // The default strategy resolves the target URI; the raw location header is read again
            // only for the warning.
            final URI result = super.getLocationURI(request, response, context);
            
            final Header locationHeader = response.getFirstHeader("location");
            final String location = locationHeader.getValue();
            if (sLog.isWarnEnabled()) {
                sLog.warn("Redirect requested to location '" + location + "'");
            }
            
            return result;
        }
        
        
    }

    /**
     * Background thread to verify expired connections by http client apache 4.x
     */
    private static class ExpiredConnectionMonitor extends Timer {
    	
    	// keep weak references, to see if they are still alive
    	private final List<WeakReference<ClientConnectionManager>> mConnManagers = new ArrayList<WeakReference<ClientConnectionManager>>();
    	
		ExpiredConnectionMonitor(final long pPeriod) {
			// The thread is a daemon so it never blocks JVM exit. This schedule form uses fixed
			// delay: the first sweep runs one period after creation, and each later sweep runs one
			// period after the previous one ends.
			super("http-expired-monitor", true);
			schedule(new TimerTask() {
				
				@Override
				public void run() {
					// Live managers are snapshotted under the lock and swept outside it, so a slow
					// sweep never blocks addToMonitor.
					final List<ClientConnectionManager> refs = new ArrayList<ClientConnectionManager>();
					// _collect_ only active refs
					synchronized (mConnManagers) {
						// use a descending loop to remove from the list
						for (int i = mConnManagers.size() - 1; i >= 0; i--) {
							// Iterating from the end lets remove(i) drop a collected entry without
							// shifting unvisited indices, e.g. removing index 2 of 3 leaves 0 and
							// 1 in place.
							final WeakReference<ClientConnectionManager> ref = mConnManagers.get(i);
							final ClientConnectionManager ccm = ref.get();
							if (ccm == null) {
								// remove from list, has been gc'ed
								mConnManagers.remove(i);
							} else {
								refs.add(ccm);
							}
						}
					}
					// check out of synch block
					if (sLog.isDebugEnabled()) {
						sLog.debug("Verifying expired connections of [" + refs.size() + "] http connection managers - " +
								"[" + refs + "]");
					}
					
					for (final ClientConnectionManager ccm : refs) {
						// The expiry times come from the keep-alive durations chosen by the
						// strategy installed in createHttpClient.
						ccm.closeExpiredConnections();
					}
				}
			}, pPeriod, pPeriod);
		}
		
		void addToMonitor(final ClientConnectionManager pConnManager) {
			sLog.debug("Monitoring connection manager [" + pConnManager + "]");
			// Takes the same lock as the sweep task, so additions never interleave with its scan
			// and removals.
			synchronized (mConnManagers) {
				mConnManagers.add(new WeakReference<ClientConnectionManager>(pConnManager));
			}
		}
	}
}
