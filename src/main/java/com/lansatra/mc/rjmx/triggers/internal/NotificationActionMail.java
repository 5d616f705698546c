/*
 * Sends a trigger event as a plain-text e-mail through an SMTP server, keeping that server and the
 * sender and recipient addresses as its settings. handleNotificationEvent builds a subject from
 * the event's state and a body from NotificationToolkit.prettyPrint, then hands both to sendEMail.
 * The five settings are plain fields shared by the accessors and the XML methods.
 * initializeFromXml fills them and exportToXml writes them back under the same element names, so
 * they round-trip. A send failure is logged rather than thrown.
 */
package com.lansatra.mc.rjmx.triggers.internal;

import com.lansatra.mc.common.xml.XmlToolkit;
import com.lansatra.mc.rjmx.RJMXPlugin;
import com.lansatra.mc.rjmx.triggers.TriggerEvent;

import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.w3c.dom.Element;

@SuppressWarnings("deprecation")
public final class NotificationActionMail extends AbstractNotificationAction {

	private static final Logger LOGGER = Logger.getLogger(RJMXPlugin.PLUGIN_ID);
	
	/**
	 * These element names are used by both initializeFromXml and exportToXml, so changing one
	 * stops previously saved settings from being read.
	 */
	public static final String XML_ELEMENT_EMAIL_FROM = "email_from";
	public static final String XML_ELEMENT_EMAIL_TO = "email_to";
	public static final String XML_ELEMENT_EMAIL_CC = "email_cc";
	public static final String XML_ELEMENT_EMAIL_BCC = "email_bcc";
	public static final String XML_ELEMENT_SMTP_SERVER = "smtp_server";

	public static final String NAME = "Send e-mail";
	public static final String DESCRIPTION = "E-mails the notification event using the user defined settings.";
	/**
	 * Sent as the X-Mailer header of every message.
	 */
	private static final String MAILER = "JRockit Console Automailer";

	private static final boolean DEBUG = false;


	@Override
	public void handleNotificationEvent(TriggerEvent e) {
		String subject = getSubject(e);
		sendEMail(subject, NotificationToolkit.prettyPrint(e));
	}
	
	/**
	 * Builds and sends one message with the current settings. A fresh Session is made on each call
	 * with no authenticator, so only the host property configures the connection. Any exception,
	 * whether from address parsing or from the transport, is caught and logged at SEVERE together
	 * with toString, so the caller never sees a failure.
	 */
	public void sendEMail(String subject, String content) {
		Properties props = new Properties();
		props.put("mail.smtp.host", getSmtpServer());

		Session session = Session.getInstance(props, null);
		try {
			Message msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(getFrom()));
			// Addresses are parsed as a comma-separated list in non-strict mode, so one setting
			// can name several recipients.
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(getTo(), false));
			// A null CC or BCC setting leaves that header out of the message.
			if (getCc() != null) {
				msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(getCc(), false));
			}
			if (getBcc() != null) {
				msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(getBcc(), false));
			}
			msg.setSubject(subject);
			msg.setText(content);
			msg.setHeader("X-Mailer", MAILER);
			msg.setSentDate(new Date());
			Transport.send(msg);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "A notification rule with an e-mail action has triggered, but the sending\n"
					+ "of the e-mail failed, probably due to wrong settings. The e-mail \n"
					+ "was sent using the following configuration:\n " + toString(), e);
		}
	}
	
	public String getSmtpServer() {
		return m_smtpServer;
	}
	public void setSmtpServer(String smtpServer) {
		m_smtpServer = smtpServer;
	}
	public String getBcc() {
		return m_bcc;
	}
	public void setBcc(String bcc) {
		m_bcc = bcc;
	}
	public String getCc() {
		return m_cc;
	}
	public void setCc(String cc) {
		m_cc = cc;
	}
	public String getFrom() {
		return m_from;
	}
	public void setFrom(String from) {
		m_from = from;
	}
	public String getTo() {
		return m_to;
	}
	public void setTo(String to) {
		m_to = to;
	}
	private String m_smtpServer;
	private String m_from;
	private String m_to;
	private String m_cc;
	private String m_bcc;
	
	/**
	 * Triggered is checked before recovered, so an event reporting both gets the triggered
	 * subject, and one reporting neither gets the invoked wording.
	 */
	public String getSubject(TriggerEvent e) {
		if (e.wasTriggered()) {
			return "The rule \"" + e.getRule().getName() + "\" has triggered!";
		} else if (e.wasRecovered()) {
			return "The rule \"" + e.getRule().getName() + "\" has recovered!";
		} else {
			return "The rule \"" + e.getRule().getName() + "\" was invoked!";
		}
	}
	
	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public String getDescription() {
		return DESCRIPTION;
	}
	
	@Override
	public String toString() {
		// The CC and BCC lists are left out of this summary, which is also the configuration
		// written to the failure log.
		return getName() + "\nFrom: " + getFrom() + "\nTo: " + getTo() + "\nSMTP: " + getSmtpServer();
	}
	
	@Override
	public void initializeFromXml(Element node) {
		String smtpServer = XmlToolkit.getSetting(node, XML_ELEMENT_SMTP_SERVER, "mail.example.com");
		String from = XmlToolkit.getSetting(node, XML_ELEMENT_EMAIL_FROM, "email@example.com");
		String to = XmlToolkit.getSetting(node, XML_ELEMENT_EMAIL_TO, "email@example.com");
		// cc and bcc pass null as the third argument. A null result makes sendEMail skip those
		// recipient headers.
		String cc = XmlToolkit.getSetting(node, XML_ELEMENT_EMAIL_CC, null);
		String bcc = XmlToolkit.getSetting(node, XML_ELEMENT_EMAIL_BCC, null);
		setSmtpServer(smtpServer);
		setFrom(from);
		setTo(to);
		setCc(cc);
		setBcc(bcc);
	}
	@Override
	public void exportToXml(Element actionNode) {
		// Writes the same five elements that initializeFromXml reads, including CC and BCC even
		// when they are null.
		XmlToolkit.setSetting(actionNode, XML_ELEMENT_SMTP_SERVER, getSmtpServer());
		XmlToolkit.setSetting(actionNode, XML_ELEMENT_EMAIL_FROM, getFrom());
		XmlToolkit.setSetting(actionNode, XML_ELEMENT_EMAIL_TO, getTo());
		XmlToolkit.setSetting(actionNode, XML_ELEMENT_EMAIL_CC, getCc());
		XmlToolkit.setSetting(actionNode, XML_ELEMENT_EMAIL_BCC, getBcc());
	}

}
