/*
 * Runs XPubServlet alone in Jetty with a given loglevel init parameter, captures System.err during
 * one request to /page.html, and checks that the request path lines show at level 2 and not at 0.
 */
package com.obdevik.filters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class XPubServletTest
{
    @Test public void requestPathsAreLoggedAtLevel2NotAt0() throws Exception {
	assertFalse(logOfRequest("0").contains("getRequestURI:/page.html"));
	String log = logOfRequest("2");
	assertTrue(log, log.contains("getRequestURI:/page.html"));
	assertTrue(log, log.contains("getPathInfo:/page.html"));
    }

    /** what System.err shows of a request to XPubServlet with this loglevel */
    static String logOfRequest(String loglevel) throws Exception {
	Server server = new Server(0);
	ServletContextHandler context = new ServletContextHandler();
	ServletHolder holder = new ServletHolder(new XPubServlet());
	holder.setInitParameter("loglevel", loglevel);
	context.addServlet(holder, "/*");
	server.setHandler(context);
	server.start();
	PrintStream err = System.err;
	ByteArrayOutputStream log = new ByteArrayOutputStream();
	// System.err is swapped only around the request, with autoflush so each printed line reaches
	// the buffer; the finally block puts it back and stops the server even when the request fails.
	System.setErr(new PrintStream(log, true));
	try {
	    // The response is not read; the stream is closed at once, and only what the servlet logged
	    // is checked.
	    new URL("http://localhost:"+((ServerConnector) server.getConnectors()[0]).getLocalPort()
		    +"/page.html").openStream().close();
	}
	finally {
	    System.setErr(err);
	    server.stop();
	}
	return log.toString();
    }
}
