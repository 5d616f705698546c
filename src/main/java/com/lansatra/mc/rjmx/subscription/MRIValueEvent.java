package com.lansatra.mc.rjmx.subscription;

import com.lansatra.mc.rjmx.IConnectionHandle;

/**
 * A value read for an MRI over a connection, with the time it was read.
 */
public final class MRIValueEvent {
	private final IConnectionHandle handle;
	private final MRI mri;
	private final Object value;
	private final long timestamp;

	public MRIValueEvent(IConnectionHandle handle, MRI mri, Object value, long timestamp) {
		this.handle = handle;
		this.mri = mri;
		this.value = value;
		this.timestamp = timestamp;
	}

	public IConnectionHandle getConnectionHandle() {
		return handle;
	}

	public MRI getSubscriptionAttribute() {
		return mri;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * @return the time the value was read, in milliseconds since 1970
	 */
	public long getTimestamp() {
		return timestamp;
	}
}
