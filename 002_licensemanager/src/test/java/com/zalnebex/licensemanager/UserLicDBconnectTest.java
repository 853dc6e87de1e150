/*
 * Calls UserLicDBconnect's getLicenseInfo, updateLicenseDatesInfo and transferLicense against a
 * local license server started with LicenseServer.start, which refuses each request, and checks
 * each call's return code and last message. By the assertions: -1 when the product code or license
 * code is empty, before any request; -2 for an empty server URL; 0 from getLicenseInfo when the
 * server answers with a refusal; -3 from getLicenseInfo when the server fails or cannot be
 * reached; and -4 from the other two calls in the refused, failed and unreachable cases.
 * startLicenseServer is shared with UserInfoTest.
 */
package com.zalnebex.licensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalnebex.batchxslt.mainXSLTFrame;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.LicenseServer;

/** The License Server client against the stand-in, which always refuses */
public class UserLicDBconnectTest
{
	static HttpServer server;
	static String serverUrl;

	/** <p>No time server is asked (the system clock is used) and the License Server stand-in
	 * answers on a free port of this machine.</p> */
	static HttpServer startLicenseServer() throws Exception {
		mainXSLTFrame.preferredAtomTimeServer = "*";
		// Port 0 lets the server take a free port; the URL uses the port it got and ends with a
		// slash so paths such as down/ can be added.
		HttpServer licenseServer = LicenseServer.start(0);
		serverUrl = "http://localhost:" + licenseServer.getAddress().getPort() + "/";
		return licenseServer;
	}

	@BeforeClass public static void start() throws Exception {
		server = startLicenseServer();
	}

	@AfterClass public static void stop() {
		server.stop(0);
	}

	@Before public void pointAtTheStandIn() {
		// Some tests change the URL, so it is set again before each.
		User.setLicDB_url(serverUrl);
	}

	@Test public void emptyValuesAreRefusedBeforeAnyCall() {
		assertEquals(-1, UserLicDBconnect.getLicenseInfo("", "CODE", 0));
		assertEquals("Product Code is empty.", UserLicDBconnect.getLastConnectionMessage());
		assertEquals(-1, UserLicDBconnect.getLicenseInfo("BX", "", 0));
		// The two other calls give -1 as well when the license code, the third and second
		// arguments here, is empty.
		assertEquals(-1, UserLicDBconnect.updateLicenseDatesInfo("BX", "", "CODE", "home", "box", "", "", ""));
		assertEquals(-1, UserLicDBconnect.transferLicense("BX", "", "home", "box"));
	}

	@Test public void withoutServerUrlNothingIsAsked() {
		User.setLicDB_url("");
		assertEquals(-2, UserLicDBconnect.getLicenseInfo("BX", "CODE", 0));
		assertEquals("Invalid URL to License Server.", UserLicDBconnect.getLastConnectionMessage());
		assertEquals(-2, UserLicDBconnect.updateLicenseDatesInfo("BX", "7", "CODE", "home", "box", "", "", ""));
		assertEquals(-2, UserLicDBconnect.transferLicense("BX", "CODE", "home", "box"));
	}

	@Test public void licenseServerRefuses() {
		assertEquals(0, UserLicDBconnect.getLicenseInfo("BX", "CODE", 7));
		// After the refusal the DB state reads 0.
		assertEquals("0", UserLicDBconnect.getDBState());
		assertEquals(-4, UserLicDBconnect.updateLicenseDatesInfo("BX", "7", "CODE", "home", "box", "20260101", "20260101", ""));
		// The server's refusal leaves a message that begins with *.
		assertTrue(UserLicDBconnect.getLastConnectionMessage().startsWith("*"));
		assertEquals(-4, UserLicDBconnect.transferLicense("BX", "CODE", "home", "box"));
	}

	/** <p>A server that fails answers with an error page and a status other than 200.</p> */
	@Test public void failedServerIsNoSuccess() {
		// The extra context is added to the shared running server and stays there for the rest of
		// the class; the other tests use other paths.
		server.createContext("/down/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] page = "<html>Server Error</html>".getBytes("UTF-8");
				// The length is sent with the headers before the body is written.
				exchange.sendResponseHeaders(500, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			}
		});
		User.setLicDB_url(serverUrl + "down/");
		assertEquals(-3, UserLicDBconnect.getLicenseInfo("BX", "CODE", 7));
		assertEquals(-4, UserLicDBconnect.updateLicenseDatesInfo("BX", "7", "CODE", "home", "box", "20260101", "20260101", ""));
		// The message names the status code 500.
		assertTrue(UserLicDBconnect.getLastConnectionMessage().contains("500"));
		assertEquals(-4, UserLicDBconnect.transferLicense("BX", "CODE", "home", "box"));
	}

	/** <p>When no server answers, the reason is webcall's message.</p> */
	@Test public void unreachableServerKeepsTheReason() throws Exception {
		// Opening and closing a socket on port 0 gives a port no one listens on, as long as no
		// other process takes it in between, so the connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		User.setLicDB_url("http://localhost:" + closed.getLocalPort() + "/");
		assertEquals(-3, UserLicDBconnect.getLicenseInfo("BX", "CODE", 7));
		assertTrue(UserLicDBconnect.getLastConnectionMessage(), UserLicDBconnect.getLastConnectionMessage().startsWith("Fatal transport error"));
		assertEquals(-4, UserLicDBconnect.updateLicenseDatesInfo("BX", "7", "CODE", "home", "box", "20260101", "20260101", ""));
		assertTrue(UserLicDBconnect.getLastConnectionMessage().startsWith("Fatal transport error"));
	}
}
