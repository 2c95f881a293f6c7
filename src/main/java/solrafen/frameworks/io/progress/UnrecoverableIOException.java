/*
 * An IOException subtype that HttpRetryHandler refuses to retry even with attempts left, per
 * HttpRetryHandlerTest.
 */
package solrafen.frameworks.io.progress;

import java.io.IOException;

/**
 * An I/O failure that must not be retried.
 */
public class UnrecoverableIOException extends IOException {

	private static final long serialVersionUID = 1L;

	public UnrecoverableIOException(final String pMessage) {
		super(pMessage);
	}
}
