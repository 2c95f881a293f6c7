/*
 * A process-wide atomic counter of connections currently handed out. Every increment needs a
 * matching decrement, because nothing bounds the value.
 */
package solrafen.frameworks.httpclient;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Global count of connections handed out by the connection managers.
 */
public class HttpGlobalStatistics {

	private static final AtomicInteger sConnections = new AtomicInteger();

	public static void increment() {
		sConnections.incrementAndGet();
	}

	public static void decrement() {
		sConnections.decrementAndGet();
	}

	public static int getConnections() {
		return sConnections.get();
	}
}
