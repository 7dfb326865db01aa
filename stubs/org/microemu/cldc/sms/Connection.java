/*
 * Stand-in SMS connection for MicroEmulator, which looks a protocol up as
 * org.microemu.cldc.<protocol>.Connection and has none for sms. It is not part of the game: it
 * stands where a phone's network would, and it answers unpaid. Every send fails, so on the
 * emulator every purchase is refused, unless a test's own call lets it deliver; what it delivers
 * is kept in its outbox.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
	/** "number text" of every message delivered. */
	public static final Vector outbox = new Vector();
	private static int deliveries;
	private String number;

	/** For tests only: the next n messages go out, the ones after fail again. */
	public static synchronized void deliver(int n) {
		deliveries = n;
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		Connection c = new Connection();
		c.number = name.substring(name.indexOf("//") + 2);
		return c;
	}

	/**
	 * Any type gives a text message here. JSR-120 throws IllegalArgumentException for an unknown
	 * type.
	 */
	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message message) throws IOException {
		synchronized (Connection.class) {
			if (deliveries <= 0) {
				throw new IOException("no network");
			}
			deliveries--;
			outbox.addElement(number + " " + ((Text) message).text);
		}
	}

	public void close() {
	}

	private static final class Text implements TextMessage {
		String text;

		public void setPayloadText(String data) {
			text = data;
		}
	}
}
