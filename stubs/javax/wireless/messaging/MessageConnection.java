/*
 * Stand-in for the phone's messaging API (JSR-120), which no package registry serves: only what the
 * game uses. A phone supplies the real one; it is left out of the MIDlet jar.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** A connection, opened as "sms://<number>", that makes and sends messages to that number. */
public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
