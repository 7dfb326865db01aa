package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Static holder for a persisted int, with the purchase it counts, in record store "GYKD_FEE_SENT"
 * and a shared state flag.
 */
public final class FeeStore {

	public static int STATE_IDLE = 0;
	public static int STATE_RUNNING = 1;
	public static int STATE_DONE = 3;

	private static int state = STATE_IDLE;

	private static int cachedValue;

	/** The purchase, its number and text, that cachedValue counts the messages of. */
	private static String purchase = "";

	private static Timer timer;

	// 初始化加载持久化状态
	static {
		// Loaded once at class load; any read failure yields 0.
		cachedValue = loadValue();
		timer = new Timer(30);
	}

	// 获取缓存的值
	public static int getValue() {
		return cachedValue;
	}

	// 判断当前状态是否完成
	public static boolean isReady() {
		return state == STATE_DONE;
	}

	// 重置状态为空闲
	public static void reset() {
		state = STATE_IDLE;
	}

	/**
	 * Sends the purchase's delay messages (value to the number key) on a new thread, then hands the
	 * outcome to the game's loop: onDone when all went out, onPurchaseFailed when one did not.
	 * listener must not be null.
	 */
	public static void runAsync(final String key, final String value,
			final int delay, final InputListener listener) {

		Thread worker = new Thread(new Runnable() {
			private final int delayCopy = delay;
			private final String keyCopy = key;
			private final String valueCopy = value;
			private final InputListener listenerCopy = listener;

			@Override
			public void run() {
				final boolean paid = FeeStore.send(keyCopy, valueCopy, delayCopy);
				FeeStore.setState(FeeStore.STATE_RUNNING);
				AppDisplay.getInstance().post(new Runnable() {
					public void run() {
						if (paid) {
							listenerCopy.onDone();
						} else {
							listenerCopy.onPurchaseFailed();
						}
					}
				});
			}
		});
		worker.start();
	}

	/**
	 * While it sends, the state is done with the prompt and the count of messages sent is kept with
	 * the purchase it counts, so that purchase, cut off part way, goes on from there and any other
	 * starts from 0; once all are sent the count starts over.
	 */
	private static boolean send(String number, String text, int count) {
		String asked = number + " " + text;
		if (!purchase.equals(asked)) {
			purchase = asked;
			setCachedValue(0);
			save(0);
		}
		setState(STATE_DONE);
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open("sms://" + number);
			for (int i = cachedValue; i < count; i++) {
				TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				message.setPayloadText(text);
				connection.send(message);
				setCachedValue(i + 1);
				save(i + 1);
			}
			setCachedValue(0);
			save(0);
			return true;
		} catch (Throwable e) {
			return false;
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static synchronized void saveValue(int value) {
		RecordStore recordStore = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			recordStore = RecordStore.openRecordStore("GYKD_FEE_SENT", true);

			byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(
					byteArrayOutputStream);
			dataOutputStream.writeInt(value);
			dataOutputStream.writeUTF(purchase);
			byte[] data = byteArrayOutputStream.toByteArray();

			// The value always lives in record 1; the first save adds it, later saves overwrite
			// it.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			// Failures are only printed, so a save can be lost silently.
			e.printStackTrace();
		} finally {
			if (byteArrayOutputStream != null) {
				try {
					byteArrayOutputStream.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		}
	}

	private static synchronized int loadValue() {
		RecordStore recordStore = null;
		ByteArrayInputStream byteArrayInputStream = null;
		try {
			recordStore = RecordStore.openRecordStore("GYKD_FEE_SENT", true);

			if (recordStore.getNumRecords() > 0) {
				byte[] data = recordStore.getRecord(1);
				byteArrayInputStream = new ByteArrayInputStream(data);
				DataInputStream dataInputStream = new DataInputStream(
						byteArrayInputStream);
				int value = dataInputStream.readInt();
				purchase = dataInputStream.readUTF();
				return value;
			}
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (byteArrayInputStream != null) {
				try {
					byteArrayInputStream.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		}
		return 0;
	}

	public static void setState(int state) {
		FeeStore.state = state;
	}

	public static int getCachedValue() {
		return cachedValue;
	}

	public static void save(int data) {
		FeeStore.saveValue(data);

	}

	public static Timer getTimer() {
		return timer;
	}

	/**
	 * Updates only the cache; persistence requires save.
	 */
	public static void setCachedValue(int cachedValue) {
		FeeStore.cachedValue = cachedValue;
	}
}
