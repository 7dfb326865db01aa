/*
 * Stand-in for the phone's messaging API (JSR-120), which no package registry serves: only what the
 * game uses. A phone supplies the real one; it is left out of the MIDlet jar.
 */
package javax.wireless.messaging;

/** A message to send over a MessageConnection. */
public interface Message {
}
