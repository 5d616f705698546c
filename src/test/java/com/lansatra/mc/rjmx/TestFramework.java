package com.lansatra.mc.rjmx;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts Equinox from the class path with Atomos, as the README's start command does, with the
 * Eclipse instance area in the given folder.
 */
public final class TestFramework {

	private TestFramework() {
	}

	public static Framework start(File instanceArea) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put("osgi.instance.area", instanceArea.getAbsolutePath());
		config.put(Constants.FRAMEWORK_STORAGE, new File(instanceArea, ".framework").getAbsolutePath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("gosh.args", "--nointeractive");
		Framework framework = Atomos.newAtomos(config).newFramework(config);
		framework.start();
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			if (RJMXPlugin.PLUGIN_ID.equals(bundle.getSymbolicName()) && bundle.getState() != Bundle.ACTIVE) {
				// Starting again throws the activator's failure
				bundle.start();
			}
		}
		return framework;
	}

	public static void stop(Framework framework) throws Exception {
		framework.stop();
		framework.waitForStop(30000);
	}
}
