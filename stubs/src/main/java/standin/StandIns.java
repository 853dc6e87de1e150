/*
 * Starts the stand-ins of the servers BatchXSLT's license classes talk to:
 * the time server on TCP port 13 (needs root) and the License Server on
 * http://localhost:8089/ (another port as the first argument).
 */
package standin;

import java.io.IOException;

public class StandIns
{
	public static void main(String[] args) throws IOException {
		int port = LicenseServer.DEFAULT_PORT;
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		}
		LicenseServer.start(port);
		System.out.println("License Server stand-in on http://localhost:" + port + "/");
		try {
			DaytimeServer.start(13);
			System.out.println("Time server stand-in on port 13");
		} catch (IOException e) {
			System.out.println("No time server stand-in on port 13 (" + e + "): the system clock is used.");
		}
	}
}
