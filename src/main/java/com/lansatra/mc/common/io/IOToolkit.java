package com.lansatra.mc.common.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Toolkit for I/O.
 */
public final class IOToolkit {

	private IOToolkit() {
		// Hide constructor, only static usage anyway
	}

	/**
	 * Closes the given closeable, ignoring any failure.
	 * 
	 * @param closeable
	 *            the closeable to close, or <code>null</code>.
	 */
	public static void closeSilently(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// Ignore, nothing to do about it
			}
		}
	}
}
