/*
 * Resolves a host with InetAddress.getAllByName and keeps the resulting array per host name in a
 * concurrent map, so later callers can reuse the last result without a new lookup.
 */
package solrafen.frameworks.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Resolves host names and remembers the last addresses found for each.
 */
public class NsLookup {

	private static final ConcurrentMap<String, InetAddress[]> sLastLookups = new ConcurrentHashMap<String, InetAddress[]>();

	/**
	 * Resolves pHost with the system resolver and remembers the addresses.
	 */
	public static InetAddress[] lookup(final String pHost) throws UnknownHostException {
		final InetAddress[] result = InetAddress.getAllByName(pHost);
		// This line is reached only after a successful lookup, so a failing host keeps its earlier
		// entry. The stored array is the same object that is returned, which the operator test
		// checks by identity.
		sLastLookups.put(pHost, result);
		return result;
	}

	/**
	 * @return the addresses last remembered for pHost, or null
	 */
	public static InetAddress[] getLastDnsLookup(final String pHost) {
		return sLastLookups.get(pHost);
	}
}
