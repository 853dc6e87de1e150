/*
 * STAND-IN for an internet time server (daytime protocol, RFC 867, TCP port 13),
 * such as the NIST servers BatchXSLT asks. It answers every connection with the
 * current UTC time of this machine's clock in NIST's format, then closes:
 *   MJD YY-MM-DD HH:MM:SS TT L H msADV UTC(NIST) *
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DaytimeServer implements Runnable
{
	/** <p>Days between the Modified Julian Date's day 0 (1858-11-17) and 1970-01-01. */
	static final long MJD_OF_EPOCH = 40587;
	static final long DAY_MILLIS = 86400L * 1000;

	private final ServerSocket serverSocket;

	public DaytimeServer(int port) throws IOException {
		serverSocket = new ServerSocket(port);
	}

	/** <p>Starts answering in a thread of its own.</p> */
	public static DaytimeServer start(int port) throws IOException {
		DaytimeServer server = new DaytimeServer(port);
		new Thread(server, "daytime").start();
		return server;
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	/** <p>The answer for the time <i>millis</i> (UTC): MJD, date, time, standard time,
	 * no leap second, healthy, the advance in ms, UTC(NIST) and the on-time marker.</p> */
	public static String answer(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		long mjd = Math.floorDiv(millis, DAY_MILLIS) + MJD_OF_EPOCH;
		// TT, L, H and the 50.0 ms advance are fixed here; a NIST server sets each from its own
		// state.
		return "\n" + mjd + " " + format.format(new Date(millis)) + " 00 0 0 50.0 UTC(NIST) * \n";
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				try {
					OutputStream out = socket.getOutputStream();
					out.write(answer(System.currentTimeMillis()).getBytes("US-ASCII"));
					out.flush();
				} finally {
					socket.close();
				}
			} catch (IOException e) {
				// closed by stop(), or the client went away: go on with the next one
			}
		}
	}
}
