package com.lansatra.mc.rjmx.persistence.internal;

import java.io.File;
import java.io.FileFilter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Knows the names of the persistence files of one connection: log files are
 * named prefix_description_index.log, where the prefix is made from the
 * connection's uid, and the meta data file metadata_prefix.xml.
 */
public class PersistenceFileManager {
	private static final String SUFFIX = ".log";

	/**
	 * Shared by all managers, since connections may write to the same directory.
	 */
	private static final Object FILE_ORDER_LOCK = new Object();

	protected final String connectionUid;
	protected final String prefix;
	private File currentPersistenceDirectory;

	public PersistenceFileManager(String uid, File dir) {
		connectionUid = uid;
		prefix = makeSafeFileName(uid);
		currentPersistenceDirectory = dir;
	}

	public synchronized File getCurrentPersistenceDirectory() {
		return currentPersistenceDirectory;
	}

	public synchronized void setCurrentPersistenceDirectory(File dir) {
		currentPersistenceDirectory = dir;
	}

	/**
	 * @return the lock to hold while listing log files and choosing the name
	 *         of a new one.
	 */
	public Object getFileOrderLock() {
		return FILE_ORDER_LOCK;
	}

	/**
	 * Lists the log files of this connection in the current persistence
	 * directory.
	 * 
	 * @return the log files, the one with the highest index first.
	 */
	public File[] findLogFiles() {
		File[] files = getCurrentPersistenceDirectory().listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				String name = file.getName();
				return file.isFile() && name.startsWith(prefix + '_') && extractFileIndex(name) >= 0;
			}
		});
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return Long.compare(extractFileIndex(f2.getName()), extractFileIndex(f1.getName()));
			}
		});
		return files;
	}

	/**
	 * Reads the index of a log file from its name.
	 * 
	 * @param name
	 *            the file name.
	 * @return the index, or -1 if the name is not that of a log file.
	 */
	public long extractFileIndex(String name) {
		int start = name.lastIndexOf('_') + 1;
		int end = name.length() - SUFFIX.length();
		if (start == 0 || end <= start || !name.endsWith(SUFFIX)) {
			return -1L;
		}
		try {
			return Long.parseLong(name.substring(start, end));
		} catch (NumberFormatException e) {
			return -1L;
		}
	}

	public String getPrefix() {
		return prefix;
	}

	public String getSuffix() {
		return SUFFIX;
	}

	/**
	 * Makes a name usable as part of a file name: characters other than
	 * letters, digits, '.', '-' and '+' are escaped, '_' included, so it can
	 * separate the parts of a file name.
	 * 
	 * @param name
	 *            the name.
	 * @return the safe name.
	 */
	public String makeSafeFileName(String name) {
		return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("*", "%2A").replace("_",
				"%5F");
	}

	public String getMetaDataFileName() {
		return "metadata_" + prefix + ".xml";
	}
}
