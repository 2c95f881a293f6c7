/*
 * An IOException subtype that HttpRetryHandler refuses to retry even with attempts left, per
 * HttpRetryHandlerTest.
 */
package solrafen.frameworks.io.gathering;

import java.io.IOException;

/**
 * A part of a transfer ended before all of its bytes arrived.
 */
public class TruncatedPartException extends IOException {

	private static final long serialVersionUID = 1L;

	public TruncatedPartException(final String pMessage) {
		super(pMessage);
	}
}
