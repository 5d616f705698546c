package com.lansatra.mc.core;

import java.io.File;

import org.eclipse.core.runtime.Platform;

/**
 * Access to the core settings of the application. Plain class: the bundle has one activator, so
 * the instance is created on first use.
 */
public final class CorePlugin {
	private static CorePlugin plugin;

	private CorePlugin() {
	}

	public static synchronized CorePlugin getDefault() {
		if (plugin == null) {
			plugin = new CorePlugin();
		}
		return plugin;
	}

	/**
	 * @return the Eclipse instance location as a file
	 */
	public File getWorkspaceDirectory() {
		return new File(Platform.getInstanceLocation().getURL().getFile());
	}
}
