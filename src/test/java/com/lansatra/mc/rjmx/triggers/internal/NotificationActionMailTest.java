/*
 * Tests mail actions on trigger rules. The first test runs a local GreenMail SMTP server and
 * imports two rules into the running plug-in's registry. It fires the mail rule and checks the
 * subject, body and addresses of the received mail. It then restarts the framework and checks that
 * both rules come back, the one with an unknown action type without an action. The second test
 * builds a registry and trigger factory outside the framework, checks the default settings, and
 * captures the log record of a failed send.
 */
package com.lansatra.mc.rjmx.triggers.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.lansatra.mc.common.xml.XmlToolkit;
import com.lansatra.mc.rjmx.RJMXPlugin;
import com.lansatra.mc.rjmx.TestFramework;
import com.lansatra.mc.rjmx.triggers.TriggerEvent;
import com.lansatra.mc.rjmx.triggers.extension.internal.TriggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.mail.Message.RecipientType;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.launch.Framework;

public class NotificationActionMailTest {
	// sendEMail sets only mail.smtp.host, so the mail goes to the SMTP default port 25
	private static final ServerSetup SMTP = new ServerSetup(25, "127.0.0.1", "smtp");
	/**
	 * A mail rule with server, from, to and cc but no bcc, and a rule whose action type the
	 * registry leaves without an action.
	 */
	private static final String RULES = "<notification_rules><rule><name>CPU high</name><action type=\"mail\">"
			+ "<smtp_server>127.0.0.1</smtp_server><email_from>jmx@localhost</email_from>"
			+ "<email_to>ops@localhost</email_to><email_cc>boss@localhost</email_cc></action></rule>"
			+ "<rule><name>Old</name><action type=\"pager\"/></rule></notification_rules>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A rule loaded into the plug-in mails its triggered event, and comes back with the same
	 * settings after a restart; a rule whose action type is unknown is kept without it.
	 */
	@Test
	public void testRuleMailsEventAndSurvivesRestart() throws Exception {
		GreenMail greenMail = new GreenMail(SMTP);
		// The mail server is started before the framework, so it is listening when the action
		// sends.
		greenMail.start();
		Framework framework = TestFramework.start(folder.getRoot());
		try {
			NotificationRegistry registry = RJMXPlugin.getDefault().getService(NotificationRegistry.class);
			registry.importFromXML(XmlToolkit.loadDocumentFromString(RULES));
			NotificationRule rule = registry.getRules().iterator().next();
			// With the flags true and false the event counts as triggered, and its last argument
			// 0.97 appears in the body as the value.
			rule.getAction().handleNotificationEvent(new TriggerEvent(rule, true, false, 0, 0.97));
			// The to and cc recipients each receive a copy, so two incoming messages are awaited
			// for up to 10 s.
			assertTrue(greenMail.waitForIncomingEmail(10000, 2));
			MimeMessage mail = greenMail.getReceivedMessages()[0];
			assertEquals("The rule \"CPU high\" has triggered!", mail.getSubject());
			String body = GreenMailUtil.getBody(mail);
			assertTrue(body, body.contains("Rule: CPU high") && body.contains("State: Triggered")
					&& body.contains("Value: 0.97"));
			assertEquals("jmx@localhost", mail.getFrom()[0].toString());
			assertEquals("ops@localhost", mail.getRecipients(RecipientType.TO)[0].toString());
			assertEquals("boss@localhost", mail.getRecipients(RecipientType.CC)[0].toString());

			// Stopping stores the imported rules, and the restart must read them back in the same
			// order.
			TestFramework.stop(framework);
			framework = TestFramework.start(folder.getRoot());
			List<NotificationRule> rules = new ArrayList<NotificationRule>(
					RJMXPlugin.getDefault().getService(NotificationRegistry.class).getRules());
			assertEquals(2, rules.size());
			assertEquals("CPU high", rules.get(0).getName());
			// Bcc was never set, so it comes back null and prints as null in the joined text.
			assertEquals("127.0.0.1 jmx@localhost ops@localhost boss@localhost null",
					settings((NotificationActionMail) rules.get(0).getAction()));
			assertEquals("Old", rules.get(1).getName());
			// The rule with the unknown action type survives the restart, but with no action.
			assertNull(rules.get(1).getAction());
		} finally {
			TestFramework.stop(framework);
			greenMail.stop();
		}
	}

	/**
	 * Settings missing from the XML take their defaults; a failed send is logged, not thrown.
	 */
	@Test
	public void testDefaultsAndFailedSendLogged() throws Exception {
		NotificationRegistry registry = new NotificationRegistry();
		TriggerFactory factory = new TriggerFactory();
		factory.initializeFactory();
		// Outside the framework, the factory has to be initialized and set by hand before
		// importing.
		registry.setFactory(factory);
		registry.importFromXML(XmlToolkit.loadDocumentFromString(
				"<r><rule><name>Heap</name><action type=\"mail\"/></rule></r>"));
		NotificationRule rule = registry.getRules().iterator().next();
		NotificationActionMail action = (NotificationActionMail) rule.getAction();
		// A mail action with no settings in the XML takes defaults for server, from and to, and
		// leaves cc and bcc null.
		assertEquals("mail.example.com email@example.com email@example.com null null", settings(action));

		final List<LogRecord> records = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// The handler on this logger collects the record of the failed send.
		Logger logger = Logger.getLogger("com.lansatra.mc.rjmx");
		logger.addHandler(handler);
		try {
			// Nothing listens on port 25 in this test
			action.setSmtpServer("127.0.0.1");
			// With the flags false and true the event counts as recovered, which gives the subject
			// checked next.
			TriggerEvent event = new TriggerEvent(rule, false, true, 0, 1);
			assertEquals("The rule \"Heap\" has recovered!", action.getSubject(event));
			// A failed send does not throw here; the failure reaches the logger instead.
			action.handleNotificationEvent(event);
		} finally {
			// Removed in finally so that the handler does not stay on the logger if the send step
			// throws.
			logger.removeHandler(handler);
		}
		// The first record logged is SEVERE and carries the MessagingException from the send.
		assertEquals(Level.SEVERE, records.get(0).getLevel());
		assertTrue(records.get(0).getThrown() instanceof MessagingException);
	}

	/**
	 * Joins server, from, to, cc and bcc with spaces, so a null field prints as null.
	 */
	private static String settings(NotificationActionMail a) {
		return a.getSmtpServer() + " " + a.getFrom() + " " + a.getTo() + " " + a.getCc() + " " + a.getBcc();
	}
}
