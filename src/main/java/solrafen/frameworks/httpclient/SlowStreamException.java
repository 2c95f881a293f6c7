/*
 * An IOException subtype that HttpErrors.isHttpRecoverable reports as recoverable, as
 * HttpErrorsTest checks.
 */
package solrafen.frameworks.httpclient;

import java.io.IOException;

/**
 * A stream transferred too slowly; recoverable for HttpErrors.
 */
public class SlowStreamException extends IOException {

	private static final long serialVersionUID = 1L;

	public SlowStreamException(final String pMessage) {
		super(pMessage);
	}
}
