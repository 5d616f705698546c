/*
 * Starts the OSGi framework in a fresh temporary instance area. It then connects either to the JMX
 * service URL given as the first argument or, with no argument, to this JVM's platform MBean
 * server, and classifies the JVM as JRockit, HotSpot or other. It prints the support checks twice:
 * once against the live connection and once against a descriptor holding only that type and spec
 * version. It then sends heap-used and process CPU load values to one printing listener for five
 * seconds, and closes the handle before stopping the framework.
 */
package com.lansatra.mc.rjmx.example;

import com.lansatra.mc.common.jvm.*;
import com.lansatra.mc.rjmx.*;
import com.lansatra.mc.rjmx.internal.*;
import com.lansatra.mc.rjmx.subscription.*;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Arrays;

import javax.management.*;
import javax.management.remote.*;

import org.osgi.framework.launch.Framework;

/** Checks a JVM (this one, or the JMX service URL given) and prints two of its values for 5 s. */
public class ConnectionExample {
	public static void main(String[] args) throws Exception {
		Framework framework = TestFramework.start(Files.createTempDirectory("example").toFile());
		MBeanServerConnection server = args.length > 0 ? JMXConnectorFactory.connect(
				new JMXServiceURL(args[0])).getMBeanServerConnection() : ManagementFactory.getPlatformMBeanServer();
		// This descriptor carries no JVM descriptor, so the checks made with this handle have only
		// the live connection to go by.
		DefaultConnectionHandle handle = new DefaultConnectionHandle(new ServerDescriptor("example", "example", null), server);
		JVMType type = ConnectionToolkit.isJRockit(handle) ? JVMType.JROCKIT
				: ConnectionToolkit.isHotSpot(handle) ? JVMType.HOTSPOT : JVMType.OTHER;
		String version = (String) server.getAttribute(new ObjectName("java.lang:type=Runtime"), "SpecVersion");
		// This handle is built from a descriptor alone, holding the type and spec version just
		// read, so the check on it works from those two values.
		ServerHandle serverHandle = new ServerHandle(new ServerDescriptor("example", "example", new JVMDescriptor(type, version)));
		System.out.println("Support: " + Arrays.toString(JVMSupportToolkit.checkSupport(handle)));
		System.out.println("Flight recorder (connection): " + JVMSupportToolkit.checkFlightRecorderSupport(handle, false));
		System.out.println("Flight recorder (" + type + ' ' + version + "): "
				+ JVMSupportToolkit.checkFlightRecorderSupport(serverHandle, true));
		ISubscriptionService subscriptions = handle.getServiceOrNull(ISubscriptionService.class);
		// One listener serves both subscriptions; each line it prints names the attribute the
		// value came from.
		IMRIValueListener printer = e -> System.out.println(e.getSubscriptionAttribute() + " = " + e.getValue());
		// The qualified name is the object name followed by the attribute path, here the used item
		// inside the composite HeapMemoryUsage attribute.
		subscriptions.addMRIValueListener(MRI.createFromQualifiedName("attribute://java.lang:type=Memory/HeapMemoryUsage/used"), printer);
		subscriptions.addMRIValueListener(MRI.createFromQualifiedName("attribute://java.lang:type=OperatingSystem/ProcessCpuLoad"), printer);
		Thread.sleep(5000);
		handle.close();
		TestFramework.stop(framework);
	}
}
