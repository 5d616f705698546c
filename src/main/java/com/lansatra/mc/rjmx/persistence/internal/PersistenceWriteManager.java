/*
 * Writes persisted attribute value events into a series of numbered log files in the current
 * persistence directory, and writes the bundle metadata XML into the same directory. Events arrive
 * through writeAttributeEvent. It calls rotate to open a new file when none is open or when the
 * attribute set or settings have changed. It rotates again once a file passes the size limit, then
 * deletes older files to stay under the total limit. The attribute-to-id map filled by
 * setAttributesToPersist is handed to each writer that rotate creates, and every public method
 * except the constructor synchronizes on the instance.
 */
package com.lansatra.mc.rjmx.persistence.internal;

import com.lansatra.mc.common.io.IOToolkit;
import com.lansatra.mc.common.xml.XmlToolkit;
import com.lansatra.mc.rjmx.subscription.IMRIMetaData;
import com.lansatra.mc.rjmx.subscription.MRI;
import com.lansatra.mc.rjmx.subscription.MRIValueEvent;
import com.lansatra.mc.rjmx.util.internal.XmlSerializerToolkit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PersistenceWriteManager extends PersistenceFileManager implements Observer {

	/**
	 * Maps each persisted attribute's metadata to its position in the last array given to
	 * setAttributesToPersist, as a string id.
	 */
	private final HashMap<IMRIMetaData, String> attributeInfosToIdsMap;
	private LogFileWriter currentFile;
	/**
	 * Log files from the last directory scan in rotate; deletion always takes entries from the end
	 * of this list.
	 */
	private final ArrayList<File> nonCurrentLogFiles;
	/**
	 * Sum of the lengths of nonCurrentLogFiles, recomputed by rotate and reduced as files are
	 * deleted.
	 */
	private long nonCurrentLogFilesSize;
	/**
	 * Set by any settings change or new attribute set; the next writeAttributeEvent rotates first
	 * and clears it.
	 */
	private boolean persistenceSetChanged;
	private boolean directoryChange;
	private final PersistenceSettings persistenceSettings;
	private final String description;

	public PersistenceWriteManager(String uid, String description, PersistenceSettings settings) {
		super(uid, settings.getPersistenceDirectory());
		this.persistenceSettings = settings;
		settings.addObserver(this);
		this.attributeInfosToIdsMap = new HashMap<IMRIMetaData, String>();
		this.nonCurrentLogFiles = new ArrayList<File>();
		this.description = description;
	}

	public synchronized void update(Observable o, Object arg) {
		// Any settings change, even one that only alters limits, makes the next write start a new
		// file.
		persistenceSetChanged = true;
		directoryChange = !getCurrentPersistenceDirectory().equals(
				persistenceSettings.getPersistenceDirectory());
	}

	public synchronized void setAttributesToPersist(IMRIMetaData[] newSet) {
		this.persistenceSetChanged = true;
		attributeInfosToIdsMap.clear();
		for (int i = 0; i < newSet.length; i++) {
			attributeInfosToIdsMap.put(newSet[i], Integer.toString(i));
		}
	}

	public synchronized void writeAttributeEvent(MRIValueEvent e) throws IOException {
		if (currentFile == null || persistenceSetChanged) {
			rotate();
			persistenceSetChanged = false;
		}
		currentFile.writeEvent(e);

		// Checked after writing, so a file can exceed getMaxFileSize by one event before it is
		// rotated.
		if (persistenceSettings.isLogRotationEnabled()
				&& currentFile.getApproximateSize() > persistenceSettings.getMaxFileSize()) {
			rotate();
		}

		if (persistenceSettings.isMaximumLogSizeEnabled()) {
			// If deleting every older file is not enough, the open file alone is too large.
			// Example: limit 100, open file 120, no older files: the check fails, rotate closes
			// the file, the rescan lists it as an older file, and the second check deletes it.
			if (!ensureLogFilesFitTotalLogSize()) {
				// not enough space, try rotating and check again
				rotate();
				ensureLogFilesFitTotalLogSize();
			}
		}
	}

	public synchronized void rotate() throws IOException {
		if (currentFile != null) {
			currentFile.close();
			currentFile = null;
		}

		// The scan and new-file creation are serialized with any other code synchronizing on the
		// object from getFileOrderLock.
		synchronized (getFileOrderLock()) {
			if (directoryChange) {
				setCurrentPersistenceDirectory(persistenceSettings.getPersistenceDirectory());
			}

			// add all found log files to a list
			nonCurrentLogFiles.clear();
			// The file closed just above is found by this scan, so its length now counts toward
			// nonCurrentLogFilesSize.
			nonCurrentLogFiles.addAll(Arrays.asList(findLogFiles()));
			directoryChange = false;

			nonCurrentLogFilesSize = 0L;
			for (File f : nonCurrentLogFiles) {
				nonCurrentLogFilesSize += f.length();
			}

			// The first scanned file is taken as holding the highest index: no files gives new
			// index 0, and a first file with index 7 gives 8.
			long lastIndex = nonCurrentLogFiles.size() == 0
					? -1L
					: extractFileIndex(nonCurrentLogFiles.get(0).getName());

			// create new log file
			currentFile = new LogFileWriter(connectionUid, createLogFileName(lastIndex + 1));
			currentFile.setAttributesInfosToIdsMap(attributeInfosToIdsMap);
		}
	}

	/**
	 * Assuming that current log file size will remain the same during the execution
	 * 
	 * @return true if there is enough space, false if not
	 * @throws IOException
	 */
	private boolean ensureLogFilesFitTotalLogSize() throws IOException {
		long currentFileSize = currentFile.getApproximateSize();
		// Example: limit 100, open file 30, older files 40 and 50 with 50 last: 120 exceeds 100,
		// the 50 is deleted, 70 fits, and the method returns true.
		while (currentFileSize + nonCurrentLogFilesSize > persistenceSettings.getMaxTotalLogSize()) {
			if (nonCurrentLogFiles.size() > 0) {
				File f = nonCurrentLogFiles.get(nonCurrentLogFiles.size() - 1);
				long removeSize = f.length();
				// A failed delete still counts if the file is already gone; only a file that still
				// exists raises IOException.
				if (!f.delete()) {
					if (f.exists()) {
						throw new IOException("Unable to delete log file " + f.getName());
					}
				}
				nonCurrentLogFilesSize -= removeSize;
				nonCurrentLogFiles.remove(nonCurrentLogFiles.size() - 1);
			} else {
				return false;
			}
		}
		return true;
	}

	private File createLogFileName(long index) throws IOException {
		return new File(getCurrentPersistenceDirectory(), getPrefix() + '_'
				+ makeSafeFileName(description) + '_' + index + getSuffix());
	}

	public synchronized void close() throws IOException {
		// Settings changes stop being tracked; a later write would open a new file because
		// currentFile is null.
		persistenceSettings.deleteObserver(this);
		if (currentFile != null) {
			currentFile.close();
			currentFile = null;
		}
	}

	public synchronized void writeMetaData(Map<AttributeBundleModel, Set<MRI>> persistedBundles)
			throws IOException {
		boolean writingToTempFile = false;

		File directory = getCurrentPersistenceDirectory();
		String fileName = getMetaDataFileName();
		File metaDataFile = new File(directory, fileName);
		if (metaDataFile.exists()) {
			// if meta data file exists, we write to a temp file and then we
			// replace the old one.
			writingToTempFile = true;
			metaDataFile = File.createTempFile("metadata_" + prefix + '_', ".tmp", directory);
		}

		FileOutputStream fout = null;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document d = builder.newDocument();
			// The root holds one attributeBundle per map entry; each attributeBundle has a
			// metaData element filled by the bundle model. Its MRIs are exported into the node
			// returned by createBundleMetaData and also stored as an attributeDescriptors value.
			Element rootElement = d.createElement("attributeBundles");
			d.appendChild(rootElement);
			for (Map.Entry<AttributeBundleModel, Set<MRI>> persistedBundle : persistedBundles
					.entrySet()) {
				Element bundleElement = d.createElement("attributeBundle");
				rootElement.appendChild(bundleElement);
				Element metaDataElement = d.createElement("metaData");
				bundleElement.appendChild(metaDataElement);
				Element bundleNode = persistedBundle.getKey().createBundleMetaData(metaDataElement);
				for (MRI descriptor : persistedBundle.getValue()) {
					XmlSerializerToolkit.exportToXml(descriptor, bundleNode);
				}
				XmlToolkit.setNameTypeValue(bundleElement, "attributeDescriptors", persistedBundle
						.getValue().toArray(new MRI[persistedBundle.getValue().size()]));
			}

			fout = new FileOutputStream(metaDataFile);
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d),
					new StreamResult(fout));
			// Closed here so a failing close surfaces as IOException; the finally matters only on
			// error paths.
			fout.close();
		} catch (ParserConfigurationException e) {
			IOException ioe = new IOException("Problem writing meta data.");
			ioe.initCause(e);
			throw ioe;
		} catch (TransformerConfigurationException e) {
			IOException ioe = new IOException("Problem writing meta data.");
			ioe.initCause(e);
			throw ioe;
		} catch (TransformerException e) {
			IOException ioe = new IOException("Problem writing meta data.");
			ioe.initCause(e);
			throw ioe;
		} catch (TransformerFactoryConfigurationError e) {
			IOException ioe = new IOException("Problem writing meta data.");
			ioe.initCause(e);
			throw ioe;
		} finally {
			IOToolkit.closeSilently(fout);
		}

		if (writingToTempFile) {
			File oldMetaDataFile = new File(directory, fileName);
			// The old file is deleted before the rename; if either step fails, the IOException
			// names both paths and the temporary file is left in place.
			if (!oldMetaDataFile.exists() || oldMetaDataFile.delete()) {
				if (metaDataFile.renameTo(oldMetaDataFile)) {
					return;
				}
			}
			throw new IOException("Could not replace old meta data file "
					+ oldMetaDataFile.getAbsolutePath() + " with new data file "
					+ metaDataFile.getAbsolutePath());
		}

	}

}
