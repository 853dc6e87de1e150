/*
 * STAND-IN: replaces outside code that no registry serves, the class
 * org.apache.commons.net.daytime that BatchXSLT's User.getAtomDate calls.
 * It is a daytime (RFC 867) TCP client: connect to port 13, read until the
 * server closes, return the text.
 */
package org.apache.commons.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class daytime
{
	static final int PORT = 13;
	static final int TIMEOUT_MILLIS = 3000;

	/** <p>Asks the daytime server <i>host</i> for the date and time.</p>
	 * @return the server's answer, trimmed (a NIST server's answer starts with a newline). */
	public static String daytimeTCP(String host) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, PORT), TIMEOUT_MILLIS);
			socket.setSoTimeout(TIMEOUT_MILLIS);
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buff = new byte[256];
			for (int i = in.read(buff); i != -1; i = in.read(buff)) {
				answer.write(buff, 0, i);
			}
			return new String(answer.toByteArray(), "US-ASCII").trim();
		} finally {
			socket.close();
		}
	}
}
