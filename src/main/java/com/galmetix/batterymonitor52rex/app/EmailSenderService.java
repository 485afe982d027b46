package com.galmetix.batterymonitor52rex.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.galmetix.batterymonitor52rex.R;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one warning e-mail for each start, from the sending account to the receiving address
 * in the start's extras, then stops. The SMTP server is Gmail's unless the preferences name
 * another under KEY_SMTP_HOST and KEY_SMTP_PORT.
 */
public class EmailSenderService extends Service {
	private static final String LOGTAG = EmailSenderService.class.getSimpleName();

	public static final String KEY_SMTP_HOST = "smtp_host";
	public static final String KEY_SMTP_PORT = "smtp_port";
	private static final String DEFAULT_SMTP_HOST = "smtp.gmail.com";
	private static final int DEFAULT_SMTP_PORT = 587;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String account = intent.getStringExtra(App.KEY_SENDING_MAILBOX_ADDR);
		final String pwd = intent.getStringExtra(App.KEY_SENDING_MAILBOX_PWD);
		final String to = intent.getStringExtra(App.KEY_RECEIVING_MAILBOX_ADDR);
		final String subject = getResources().getString(R.string.warning_email_subject_title);
		final String content = App.getSMS_CONTENT();

		final Properties props = new Properties();
		props.put("mail.smtp.host", App.gSharedPreferences.getString(KEY_SMTP_HOST, DEFAULT_SMTP_HOST));
		props.put("mail.smtp.port",
				String.valueOf(App.gSharedPreferences.getInt(KEY_SMTP_PORT, DEFAULT_SMTP_PORT)));
		props.put("mail.smtp.auth", "true");
		// Gmail asks for TLS; a server that does not offer it is used as it is.
		props.put("mail.smtp.starttls.enable", "true");

		// Network work is not allowed on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Session session = Session.getInstance(props, new Authenticator() {
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(account, pwd);
						}
					});

					MimeMessage message = new MimeMessage(session);
					message.setFrom(new InternetAddress(account));
					message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
					message.setSubject(subject);
					message.setText(content, "UTF-8");
					Transport.send(message);
				} catch (MessagingException e) {
					Log.w(LOGTAG, "warning e-mail to " + to + " not sent", e);
				}

				stopSelf(startId);
			}
		}).start();

		return START_NOT_STICKY;
	}
}
