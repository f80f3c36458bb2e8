/*
 * Builds one JavaMail Session from a user and password, then sends plain UTF-8 text mails over it.
 * The constructor fixes the host, port 587, SMTP authentication and STARTTLS. The Authenticator
 * returns the constructor's credentials whenever the session asks, so sendMail needs none of its
 * own. sendMail is synchronized, so one instance sends one mail at a time.
 */
package com.ixrotra.airbath1;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends the guestbook's report mails through the mail host over SMTP with authentication,
 * upgrading to TLS when the server offers STARTTLS.
 */
public class GmailSender {
	private static final String MAIL_HOST = "smtp.gmail.com";
	private static final String MAIL_PORT = "587";

	private final Session session;

	public GmailSender(final String user, final String password) {
		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.host", MAIL_HOST);
		props.put("mail.smtp.port", MAIL_PORT);
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		});
	}

	/** recipients is one address or a comma-separated list. */
	public synchronized void sendMail(String subject, String body, String sender, String recipients) throws Exception {
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(sender));
		message.setSubject(subject);
		message.setText(body, "UTF-8");
		// InternetAddress.parse splits a comma-separated list, and a malformed address throws
		// before anything is sent. A failure in Transport.send, such as a rejected login, also
		// reaches the caller as an exception.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		Transport.send(message);
	}
}
