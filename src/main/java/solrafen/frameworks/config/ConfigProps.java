/*
 * Parses a named property as a long, and falls back to the given default when the property is
 * missing or not a valid number.
 */
package solrafen.frameworks.config;

import java.util.Properties;

/**
 * Reads typed values from properties.
 */
public class ConfigProps {

	/**
	 * @return the property as a long, or pDefault when it is absent or not a number
	 */
	public static long getLongProperty(final Properties pProps, final String pName, final long pDefault) {
		final String value = pProps.getProperty(pName);
		if (value == null) {
			return pDefault;
		}
		try {
			// Trimming lets " 42 " parse as 42. A value beyond the long range also throws and so
			// yields the default.
			return Long.parseLong(value.trim());
		} catch (final NumberFormatException e) {
			return pDefault;
		}
	}
}
