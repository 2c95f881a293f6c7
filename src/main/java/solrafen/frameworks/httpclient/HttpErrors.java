/*
 * Classifies HTTP client failures by testing whether a throwable is an instance of a class in one
 * of two fixed lists: one for recoverable errors, one for errors that need a backoff delay. The
 * public recoverable and backoff checks can test the throwable alone, or walk its whole cause
 * chain through a small private matcher interface. Connection-pool timeouts are tested separately,
 * on the throwable and its direct cause only.
 */
package solrafen.frameworks.httpclient;

import solrafen.frameworks.io.gathering.TruncatedPartException;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class HttpErrors {
	/**
	 * Matched with Class.isInstance, so subclasses of these types also count as recoverable.
	 */
	protected static final Class<?>[] RECOVERABLE_ERRORS =  {
		InterruptedIOException.class,
		ConnectTimeoutException.class,
		HttpHostConnectException.class,
		ConnectionClosedException.class,
		NoHttpResponseException.class,
		SocketException.class,
		SocketTimeoutException.class,
	    UnknownHostException.class,
	    SlowStreamException.class,
	    SSLPeerUnverifiedException.class,
	    TruncatedPartException.class
	};
	
	/**
	 * Only unknown-host failures call for backoff, and that type is also in the recoverable list,
	 * so every backoff case is recoverable too.
	 */
	protected static final Class<?>[] NEED_DELAY_ERRORS =  {
		UnknownHostException.class
	};

	/**
	 * Returns false for a null throwable or a null class list; otherwise it returns true on the
	 * first listed class the throwable is an instance of.
	 */
	static boolean isInstanceOf(Class<?>[] pClasses, Throwable pThrowable){
		if (pThrowable == null || pClasses == null)
			return false;
		
		for (Class<?>cl : pClasses){
			if(cl.isInstance(pThrowable)){
				return true;
			}
		}
		return false;
	}
	
	static boolean isErrorMatched(ErrorMatcher pMatcher, Throwable pThrowable){
		if (pMatcher == null){
			return false;
		}		
		if (pMatcher.isMatched(pThrowable)){
			return true;
		}	
		// The loop stops once getCause returns null; that final null is still passed to the
		// matcher, and both matchers here answer it with false.
		while (pThrowable != null) {	
			pThrowable = pThrowable.getCause();
			if (pMatcher.isMatched(pThrowable)){
				return true;
			}	
		}
		return false;
	}		
	
	public static boolean isHttpRecoverable(Throwable pThrowable) {
		return isInstanceOf(RECOVERABLE_ERRORS, pThrowable);
	}
	
	private static final ErrorMatcher RECOVERABLE_MATCHER = new ErrorMatcher(){
		@Override
		public boolean isMatched(Throwable pThrowable) {
			return isHttpRecoverable(pThrowable);
		}		
	};
	
	private static final ErrorMatcher BACKOFF_MATCHER = new ErrorMatcher(){
		@Override
		public boolean isMatched(Throwable pThrowable) {
			return isSubjectToBackoff(pThrowable);
		}		
	};

	public static boolean hasRecoverableCause(Throwable pThrowable){
		return isErrorMatched(RECOVERABLE_MATCHER, pThrowable);
	}
	
	/**
	 * Looks only one level deep, at the throwable and its direct cause, unlike hasRecoverableCause
	 * and mayNeedBackoff, which walk the full cause chain.
	 */
	public static boolean causedByConnectionPoolTimeout(Throwable pThrowable){
		if(pThrowable instanceof ConnectionPoolTimeoutException){
			return true;
		}
		
		if(pThrowable != null){
			pThrowable = pThrowable.getCause();
			return (pThrowable == null? false: pThrowable instanceof ConnectionPoolTimeoutException);
		}
		
		return false;
	}
	
	private interface ErrorMatcher {
		public boolean isMatched(Throwable pThrowable);
	}
	
	static boolean isSubjectToBackoff(Throwable pThrowable){
		return isInstanceOf(NEED_DELAY_ERRORS, pThrowable);		
	}
	
	public static boolean mayNeedBackoff(Throwable pThrowable){
		return isErrorMatched(BACKOFF_MATCHER, pThrowable);
	}
}
