import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class SmsSender extends Thread {
	private String number;
	private String message;
	private MessageConnection connection = null;
	/**
	 * Shared by all senders: set to "yes" when run starts, left as "yes" on success, and set to
	 * "no" if any step throws.
	 */
	public static String status = "";

	public SmsSender(String number, String message) {
		this.number = number;
		this.message = message;
	}

	public void run() {
		try {
			status = "yes";
			String address = "sms://" + number;
			System.out.println(address);
			connection = (MessageConnection) Connector.open(address, 2, true);
			TextMessage textMessage = (TextMessage) connection.newMessage("text");
			textMessage.setPayloadText(message);
			connection.send(textMessage);
			MainCanvas.payConfirmed = "yes";
		}
		catch (Exception exception) {
			status = "no";
		}
		finally {
			if (connection != null) {
				try {
					connection.close();
				}
				catch (IOException ioexception) {
				}
			}
		}
	}

}
