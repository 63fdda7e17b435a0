package wan.util.showtime;

import android.os.Handler;
import android.os.Message;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

/**
 * Asks an NTP server for the time with one SNTP request (RFC 4330) on UDP port 123. The handler
 * gets what 0 with the server's time as a Date in obj, or what 1 when the request fails or times
 * out.
 */
public class SntpSyncThread extends Thread {
	static final int NTP_PORT = 123;
	/**
	 * Seconds from 1900, where NTP time starts, to 1970.
	 */
	static final long OFFSET_1900_TO_1970 = 2208988800L;

	Handler handler;
	int timeout;
	String server;

	public SntpSyncThread(Handler handler, int timeout, String server) {
		this.handler = handler;
		this.timeout = timeout;
		this.server = server;
	}

	@Override
	public void run() {
		Message msg = handler.obtainMessage(1);
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			InetAddress address = InetAddress.getByName(server);
			byte[] buffer = new byte[48];
			buffer[0] = 0x1b; // leap indicator 0, version 3, mode 3 (client)
			long requestMillis = System.currentTimeMillis();
			writeTimestamp(buffer, 40, requestMillis);
			socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseMillis = System.currentTimeMillis();

			int mode = buffer[0] & 0x7;
			long transmitMillis = readTimestamp(buffer, 40);
			if (response.getLength() >= 48 && mode == 4 && transmitMillis != 0) {
				long receiveMillis = readTimestamp(buffer, 32);
				// offset = ((receive - request) + (transmit - response)) / 2
				long offset = ((receiveMillis - requestMillis) + (transmitMillis - responseMillis)) / 2;
				msg.what = 0;
				msg.obj = new Date(System.currentTimeMillis() + offset);
			}
		} catch (Exception e) {
			// what stays 1: no answer
		} finally {
			if (socket != null) socket.close();
		}
		handler.sendMessage(msg);
	}

	static long readTimestamp(byte[] buffer, int offset) {
		long seconds = 0;
		long fraction = 0;
		for (int i = 0; i < 4; i++) {
			seconds = (seconds << 8) | (buffer[offset + i] & 0xff);
			fraction = (fraction << 8) | (buffer[offset + 4 + i] & 0xff);
		}
		if (seconds == 0 && fraction == 0) return 0;
		return (seconds - OFFSET_1900_TO_1970) * 1000L + fraction * 1000L / 0x100000000L;
	}

	static void writeTimestamp(byte[] buffer, int offset, long millis) {
		long seconds = millis / 1000L + OFFSET_1900_TO_1970;
		long fraction = (millis % 1000L) * 0x100000000L / 1000L;
		for (int i = 3; i >= 0; i--) {
			buffer[offset + i] = (byte) (seconds & 0xff);
			buffer[offset + 4 + i] = (byte) (fraction & 0xff);
			seconds >>= 8;
			fraction >>= 8;
		}
	}
}
