package com.lansatra.mc.rjmx.internal;

import com.lansatra.mc.rjmx.IConnectionHandle;
import com.lansatra.mc.rjmx.RJMXPlugin;
import com.lansatra.mc.rjmx.ServerDescriptor;
import com.lansatra.mc.rjmx.persistence.internal.PersistenceSettings;
import com.lansatra.mc.rjmx.services.ServiceException;
import com.lansatra.mc.rjmx.subscription.IMRIMetaDataService;
import com.lansatra.mc.rjmx.subscription.ISubscriptionService;
import com.lansatra.mc.rjmx.subscription.internal.DefaultMRIMetaDataService;
import com.lansatra.mc.rjmx.subscription.internal.DefaultSubscriptionService;
import com.lansatra.mc.rjmx.subscription.storage.internal.DefaultAttributeStorageService;
import com.lansatra.mc.rjmx.subscription.storage.internal.IAttributeStorageService;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;

/**
 * A connection over an MBeanServerConnection. Serves the connection itself and the subscription,
 * metadata and attribute storage services, each made on its first request and kept until close.
 */
public final class DefaultConnectionHandle implements IConnectionHandle {
	private static final Logger LOGGER = Logger.getLogger(RJMXPlugin.PLUGIN_ID);

	/**
	 * Answers every call with null, or with 0 or false for primitive results.
	 */
	private static final InvocationHandler DUMMY_HANDLER = new InvocationHandler() {
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			Class<?> type = method.getReturnType();
			if (type.isPrimitive() && type != void.class) {
				// The element of a new primitive array is the zero value of its type.
				return Array.get(Array.newInstance(type, 1), 0);
			}
			return null;
		}
	};

	private final ServerDescriptor descriptor;
	private final MBeanServerConnection connection;
	/**
	 * The services made so far, in the order they were made.
	 */
	private final Map<Class<?>, Object> services = new LinkedHashMap<Class<?>, Object>();

	public DefaultConnectionHandle(ServerDescriptor descriptor, MBeanServerConnection connection) {
		this.descriptor = descriptor;
		this.connection = connection;
	}

	@Override
	public synchronized <T> T getServiceOrNull(Class<T> serviceClass) {
		if (serviceClass == MBeanServerConnection.class) {
			return serviceClass.cast(connection);
		}
		Object service = services.get(serviceClass);
		if (service == null) {
			service = createService(serviceClass);
			if (service != null) {
				services.put(serviceClass, service);
			}
		}
		return serviceClass.cast(service);
	}

	@Override
	public <T> T getServiceOrDummy(Class<T> serviceClass) {
		T service = getServiceOrNull(serviceClass);
		if (service != null) {
			return service;
		}
		return serviceClass.cast(Proxy.newProxyInstance(serviceClass.getClassLoader(),
				new Class<?>[] {serviceClass}, DUMMY_HANDLER));
	}

	/**
	 * @return a new service of the given interface, or null if this connection can not serve it
	 */
	private Object createService(Class<?> serviceClass) {
		if (serviceClass == ISubscriptionService.class) {
			return new DefaultSubscriptionService(this);
		}
		if (serviceClass == IMRIMetaDataService.class) {
			try {
				return new DefaultMRIMetaDataService(this);
			} catch (ServiceException e) {
				LOGGER.log(Level.WARNING, "Could not create the metadata service for "
						+ descriptor.getDisplayName(), e);
				return null;
			}
		}
		if (serviceClass == IAttributeStorageService.class) {
			return new DefaultAttributeStorageService(this, RJMXPlugin.getDefault().getService(
					PersistenceSettings.class));
		}
		return null;
	}

	@Override
	public ServerDescriptor getServerDescriptor() {
		return descriptor;
	}

	/**
	 * Disposes the services made by this handle, the last made first, so a service goes before
	 * the services it uses.
	 */
	public void close() {
		List<Object> made;
		synchronized (this) {
			made = new ArrayList<Object>(services.values());
			services.clear();
		}
		Collections.reverse(made);
		for (Object service : made) {
			if (service instanceof IDisposableService) {
				((IDisposableService) service).dispose();
			}
		}
	}
}
