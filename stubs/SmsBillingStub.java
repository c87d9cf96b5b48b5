/*
 * Stand-in for the operator's premium-SMS billing, which is not rebuilt here. MicroEmulator hands it
 * the "sms" scheme (start it with --impl SmsBillingStub). The game's text message keeps the address
 * and text that the game sets; send prints them and refuses with an IOException: the purchase stays
 * unpaid. Only a test sets paid.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsBillingStub extends ConnectorAdapter implements ImplementationInitialization {

	public static boolean paid = false;

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("sms", this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public Connection open(String name, int mode, boolean timeouts) {
		return new SmsConnection(name);
	}

	static class SmsConnection implements MessageConnection {
		private final String address;

		SmsConnection(String address) {
			this.address = address;
		}

		public Message newMessage(String type) {
			return newMessage(type, address);
		}

		public Message newMessage(String type, String address) {
			if (!TEXT_MESSAGE.equals(type)) {
				throw new IllegalArgumentException("only text messages: " + type);
			}
			SmsText text = new SmsText();
			text.setAddress(address);
			return text;
		}

		public int numberOfSegments(Message message) {
			return 1;
		}

		public Message receive() throws IOException {
			throw new IOException("billing stand-in receives nothing");
		}

		public void send(Message message) throws IOException {
			System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
			if (!paid) {
				throw new IOException("billing stand-in: unpaid");
			}
		}

		public void setMessageListener(MessageListener listener) throws IOException {
			throw new IOException("billing stand-in receives nothing");
		}

		public void close() {
		}
	}

	static class SmsText implements TextMessage {
		private String address;
		private String payload;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return payload;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}
}
