/*
 * Holds the list of stored servers and converts it to and from an XML document with a servers root
 * and one server element each. Each server element holds guid, displayname, jvmtype and
 * javaversion settings, written and read through XmlToolkit, and both methods lock the model.
 */
package com.lansatra.mc.rjmx.model.internal;

import com.lansatra.mc.common.jvm.JVMDescriptor;
import com.lansatra.mc.common.jvm.JVMType;
import com.lansatra.mc.common.xml.XmlToolkit;
import com.lansatra.mc.rjmx.ServerDescriptor;
import com.lansatra.mc.rjmx.internal.ServerHandle;
import com.lansatra.mc.rjmx.model.IServerModel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps the stored servers, each a ServerHandle of a ServerDescriptor, and saves them as XML.
 */
public class ServerModel implements IServerModel {
	private static final String ELEMENT_SERVERS = "servers";
	private static final String ELEMENT_SERVER = "server";
	private static final String ELEMENT_GUID = "guid";
	private static final String ELEMENT_DISPLAY_NAME = "displayname";
	private static final String ELEMENT_JVM_TYPE = "jvmtype";
	private static final String ELEMENT_JAVA_VERSION = "javaversion";

	private final List<ServerHandle> servers = new ArrayList<ServerHandle>();

	/**
	 * Replaces the servers with those stored in the document.
	 */
	public synchronized void importServers(Document doc) {
		// The list is built aside first, so a failing server element leaves the current list
		// untouched.
		List<ServerHandle> imported = new ArrayList<ServerHandle>();
		// Only direct children of the root are read, whatever the root's name.
		for (Element server : XmlToolkit.getChildElementsByTag(doc.getDocumentElement(),
				ELEMENT_SERVER)) {
			// A missing jvmtype reads as OTHER, while an unknown name makes valueOf throw
			// IllegalArgumentException.
			JVMDescriptor jvm = new JVMDescriptor(JVMType.valueOf(XmlToolkit.getSetting(server,
					ELEMENT_JVM_TYPE, JVMType.OTHER.name())), XmlToolkit.getSetting(server,
					ELEMENT_JAVA_VERSION, null));
			// A missing guid or display name becomes null.
			imported.add(new ServerHandle(new ServerDescriptor(XmlToolkit.getSetting(server,
					ELEMENT_GUID, null), XmlToolkit.getSetting(server, ELEMENT_DISPLAY_NAME, null),
					jvm)));
		}
		this.servers.clear();
		this.servers.addAll(imported);
	}

	/**
	 * @return a document holding every server of the model
	 */
	public synchronized Document exportServers() {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException("Could not create XML document", e);
		}
		Element root = doc.createElement(ELEMENT_SERVERS);
		doc.appendChild(root);
		for (ServerHandle handle : this.servers) {
			ServerDescriptor descriptor = handle.getServerDescriptor();
			Element server = XmlToolkit.createElement(root, ELEMENT_SERVER);
			XmlToolkit.setSetting(server, ELEMENT_GUID, descriptor.getGUID());
			XmlToolkit.setSetting(server, ELEMENT_DISPLAY_NAME, descriptor.getDisplayName());
			// The type is stored by enum name, the form that JVMType.valueOf expects on import.
			XmlToolkit.setSetting(server, ELEMENT_JVM_TYPE, descriptor.getJvmInfo().getJvmType()
					.name());
			// A null Java version writes no element, which importServers reads back as null.
			XmlToolkit.setSetting(server, ELEMENT_JAVA_VERSION, descriptor.getJvmInfo()
					.getJavaVersion());
		}
		return doc;
	}
}
