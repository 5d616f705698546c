package com.lansatra.mc.rjmx.subscription.internal;

import com.lansatra.mc.rjmx.IConnectionHandle;
import com.lansatra.mc.rjmx.RJMXPlugin;
import com.lansatra.mc.rjmx.internal.IDisposableService;
import com.lansatra.mc.rjmx.subscription.IMRIMetaData;
import com.lansatra.mc.rjmx.subscription.IMRIValueListener;
import com.lansatra.mc.rjmx.subscription.ISubscriptionService;
import com.lansatra.mc.rjmx.subscription.MRI;
import com.lansatra.mc.rjmx.subscription.MRIMetaDataToolkit;
import com.lansatra.mc.rjmx.subscription.MRIValueEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.openmbean.CompositeData;

/**
 * Reads each subscribed MRI over the connection at the update time of its metadata, or at the
 * default interval, and sends the values its value filter lets through to its listeners. One
 * daemon thread per connection does all the reading.
 */
public final class DefaultSubscriptionService implements ISubscriptionService, IDisposableService {
	private static final Logger LOGGER = Logger.getLogger(RJMXPlugin.PLUGIN_ID);

	/**
	 * One subscribed MRI: its listeners, its filter and the task reading it.
	 */
	private final class Subscription implements Runnable {
		private final MRI mri;
		private final IMRIMetaData metaData;
		private final IValueFilter filter;
		private final List<IMRIValueListener> listeners = new CopyOnWriteArrayList<IMRIValueListener>();
		private ScheduledFuture<?> future;

		private Subscription(MRI mri) {
			this.mri = mri;
			metaData = MRIMetaDataToolkit.getAttributeInfo(handle, mri);
			filter = AttributeToolkit.getValueFilter(metaData);
		}

		private int getUpdateTime() {
			int updateTime = metaData.getUpdateTime();
			return updateTime > 0 ? updateTime : UpdatePolicyToolkit.getDefaultUpdateInterval();
		}

		@Override
		public void run() {
			Object value;
			try {
				value = readValue(mri);
			} catch (Exception e) {
				if (!metaData.isFailSilently()) {
					LOGGER.log(Level.WARNING, "Could not read " + mri, e);
				}
				return;
			}
			if (filter != null && filter.filterObject(value)) {
				return;
			}
			MRIValueEvent event = new MRIValueEvent(handle, mri, value, System.currentTimeMillis());
			for (IMRIValueListener listener : listeners) {
				// The loop runs over a copy; a listener removed or substituted meanwhile is skipped.
				if (listeners.contains(listener)) {
					try {
						listener.valueChanged(event);
					} catch (RuntimeException e) {
						// Caught, or the executor would stop reading this MRI.
						LOGGER.log(Level.WARNING, "A listener of " + mri + " failed", e);
					}
				}
			}
		}
	}

	private final IConnectionHandle handle;
	private final MBeanServerConnection connection;
	private final Map<MRI, Subscription> subscriptions = new HashMap<MRI, Subscription>();
	private final ScheduledExecutorService executor;

	public DefaultSubscriptionService(final IConnectionHandle handle) {
		this.handle = handle;
		connection = handle.getServiceOrNull(MBeanServerConnection.class);
		executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "Subscriptions of "
						+ handle.getServerDescriptor().getDisplayName());
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	/**
	 * Reads the attribute named by the first element of the data path, then the item named by
	 * each further element from the composite data read so far.
	 */
	private Object readValue(MRI mri) throws Exception {
		String[] path = mri.getDataPath().split(AttributeToolkit.DELIMITER_STRING);
		Object value = connection.getAttribute(mri.getObjectName(), path[0]);
		for (int i = 1; i < path.length; i++) {
			value = ((CompositeData) value).get(path[i]);
		}
		return value;
	}

	@Override
	public synchronized void addMRIValueListener(MRI mri, IMRIValueListener listener) {
		Subscription subscription = subscriptions.get(mri);
		if (subscription == null) {
			subscription = new Subscription(mri);
			subscriptions.put(mri, subscription);
			subscription.listeners.add(listener);
			subscription.future = executor.scheduleWithFixedDelay(subscription, 0,
					subscription.getUpdateTime(), TimeUnit.MILLISECONDS);
		} else if (!subscription.listeners.contains(listener)) {
			subscription.listeners.add(listener);
		}
	}

	@Override
	public synchronized void removeMRIValueListener(MRI mri, IMRIValueListener listener) {
		Subscription subscription = subscriptions.get(mri);
		if (subscription != null && subscription.listeners.remove(listener)
				&& subscription.listeners.isEmpty()) {
			subscription.future.cancel(false);
			subscriptions.remove(mri);
		}
	}

	@Override
	public synchronized void substituteMRIValueListener(IMRIValueListener oldListener,
			IMRIValueListener newListener) {
		for (Subscription subscription : subscriptions.values()) {
			int index = subscription.listeners.indexOf(oldListener);
			if (index >= 0) {
				subscription.listeners.set(index, newListener);
			}
		}
	}

	@Override
	public synchronized void dispose() {
		executor.shutdownNow();
		subscriptions.clear();
	}
}
