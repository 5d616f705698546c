package com.lansatra.mc.rjmx.triggers.internal;

import com.lansatra.mc.common.xml.XmlToolkit;
import com.lansatra.mc.rjmx.RJMXPlugin;
import com.lansatra.mc.rjmx.triggers.extension.internal.TriggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds the notification rules and loads and saves them, with their actions, as XML.
 */
public class NotificationRegistry {
	private static final Logger LOGGER = Logger.getLogger(RJMXPlugin.PLUGIN_ID);

	public static final String XML_ELEMENT_RULES = "notification_rules";
	public static final String XML_ELEMENT_RULE = "rule";
	public static final String XML_ELEMENT_RULE_NAME = "name";
	public static final String XML_ATTRIBUTE_ACTION_TYPE = "type";

	private final List<NotificationRule> m_rules = new ArrayList<NotificationRule>();
	private TriggerFactory m_factory;

	/**
	 * Sets the factory that makes the actions; needed before importing or exporting.
	 */
	public void setFactory(TriggerFactory factory) {
		m_factory = factory;
	}

	public Collection<NotificationRule> getRules() {
		return m_rules;
	}

	/**
	 * Adds the rules of the document. A rule whose action type is not known is kept without its
	 * action, and the failure is logged; settings missing from an action take its defaults.
	 */
	public void importFromXML(Document doc) {
		for (Element ruleNode : XmlToolkit.getChildElementsByTag(doc.getDocumentElement(), XML_ELEMENT_RULE)) {
			String name = XmlToolkit.getSetting(ruleNode, XML_ELEMENT_RULE_NAME, null);
			AbstractNotificationAction action = null;
			for (Element actionNode : XmlToolkit.getChildElementsByTag(ruleNode,
					AbstractNotificationAction.XML_COMPONENT_TAG)) {
				String type = actionNode.getAttribute(XML_ATTRIBUTE_ACTION_TYPE);
				action = m_factory.createAction(type);
				if (action == null) {
					LOGGER.warning("The rule \"" + name + "\" has an action of unknown type \"" + type
							+ "\"; the rule is loaded without it.");
				} else {
					action.initializeFromXml(actionNode);
				}
			}
			m_rules.add(new NotificationRule(name, action));
		}
	}

	/**
	 * @param rules
	 *            the rules to write, or null for all rules
	 * @param exportActions
	 *            true to write each rule's action and its settings, false for the rules alone
	 * @return a document that importFromXML reads back
	 */
	public Document exportToXml(Collection<NotificationRule> rules, boolean exportActions) {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException("Could not create XML document", e);
		}
		Element root = doc.createElement(XML_ELEMENT_RULES);
		doc.appendChild(root);
		for (NotificationRule rule : rules == null ? m_rules : rules) {
			Element ruleNode = XmlToolkit.createElement(root, XML_ELEMENT_RULE);
			XmlToolkit.setSetting(ruleNode, XML_ELEMENT_RULE_NAME, rule.getName());
			AbstractNotificationAction action = rule.getAction();
			if (exportActions && action != null) {
				Element actionNode = XmlToolkit.createElement(ruleNode, action.getComponentTag());
				actionNode.setAttribute(XML_ATTRIBUTE_ACTION_TYPE, m_factory.getTypeName(action));
				action.exportToXml(actionNode);
			}
		}
		return doc;
	}
}
