/*
 * STAND-IN for the BatchXSLT License Server (an outside web service). It answers the
 * three calls of UserLicDBconnect over HTTP on this machine and ALWAYS REFUSES:
 *   getLicenseInfo.aspx         - a license record with dbState 0: no license
 *   updateLicenseDatesInfo.aspx - "*" refusal line
 *   transferLicense.aspx        - "*" refusal line
 * It never issues, accepts, activates or transfers a license.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LicenseServer
{
	public static final int DEFAULT_PORT = 8089;

	/** <p>The record of getLicenseInfo: its ids are declared as IDs, so that getElementById finds them. */
	static final String NO_LICENSE_RECORD =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<!DOCTYPE license [\n"
		+ "<!ELEMENT license (dbState)>\n"
		+ "<!ELEMENT dbState (#PCDATA)>\n"
		+ "<!ATTLIST dbState id ID #REQUIRED>\n"
		+ "]>\n"
		+ "<license>\n"
		+ "<dbState id=\"dbState\">0</dbState>\n"
		+ "</license>\n";

	/** <p>Starts the server on <i>port</i> of the loopback address.</p> */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/getLicenseInfo.aspx", answering(NO_LICENSE_RECORD));
		server.createContext("/updateLicenseDatesInfo.aspx", answering("*License dates not updated: no such license.\n"));
		server.createContext("/transferLicense.aspx", answering("*License not transferred: no such license.\n"));
		server.start();
		return server;
	}

	static HttpHandler answering(final String body) {
		return new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] bytes = body.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		};
	}
}
