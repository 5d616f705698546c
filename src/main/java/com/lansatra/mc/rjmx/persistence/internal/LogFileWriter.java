package com.lansatra.mc.rjmx.persistence.internal;

import com.lansatra.mc.rjmx.subscription.IMRIMetaData;
import com.lansatra.mc.rjmx.subscription.MRIMetaDataToolkit;
import com.lansatra.mc.rjmx.subscription.MRIValueEvent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the events of persisted attributes to one log file, a line each:
 * attribute id, time stamp (ms) and value, separated by tabs. Lines starting
 * with '#' tell the connection and which attribute each id stands for.
 */
public class LogFileWriter {
	private final OutputStream out;
	private final Map<IMRIMetaData, String> attributeInfosToIds = new HashMap<IMRIMetaData, String>();
	private long size;

	public LogFileWriter(String uid, File file) throws IOException {
		out = new BufferedOutputStream(new FileOutputStream(file));
		writeLine("# connection " + uid);
	}

	/**
	 * Sets the ids of the persisted attributes. The map is copied, so later
	 * changes to it do not reach this file.
	 * 
	 * @param attributeInfosToIds
	 *            the persisted attributes and their ids.
	 */
	public synchronized void setAttributesInfosToIdsMap(Map<IMRIMetaData, String> attributeInfosToIds)
			throws IOException {
		this.attributeInfosToIds.clear();
		this.attributeInfosToIds.putAll(attributeInfosToIds);
		for (Map.Entry<IMRIMetaData, String> entry : attributeInfosToIds.entrySet()) {
			writeLine("# " + entry.getValue() + ' ' + entry.getKey().getMRI().getQualifiedName());
		}
	}

	/**
	 * Writes the event if its attribute has an id.
	 * 
	 * @param event
	 *            the event to write.
	 */
	public synchronized void writeEvent(MRIValueEvent event) throws IOException {
		IMRIMetaData info = MRIMetaDataToolkit.getAttributeInfo(event.getConnectionHandle(),
				event.getSubscriptionAttribute());
		String id = attributeInfosToIds.get(info);
		if (id != null) {
			writeLine(id + '\t' + event.getTimestamp() + '\t' + event.getValue());
			out.flush();
		}
	}

	/**
	 * @return the number of bytes written to the file.
	 */
	public synchronized long getApproximateSize() {
		return size;
	}

	public synchronized void close() throws IOException {
		out.close();
	}

	private void writeLine(String line) throws IOException {
		byte[] bytes = (line + '\n').getBytes(StandardCharsets.UTF_8);
		out.write(bytes);
		size += bytes.length;
	}
}
