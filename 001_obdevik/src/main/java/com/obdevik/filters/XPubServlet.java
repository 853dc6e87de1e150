/*
 * Base HTTP servlet that sets the Logger level from the loglevel init parameter. It sends GET
 * requests to doPost after logging the parts of the request path. doPost here is empty, so a plain
 * instance writes nothing in reply.
 */
package com.obdevik.filters;

import com.obdevik.sxql.Logger;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XPubServlet extends HttpServlet {
    static String Sep=System.getProperty("file.separator");
    protected String myself;
    public void init(ServletConfig config) throws ServletException {
	super.init(config);
	this.myself = config.getServletName();
	// A non-numeric value makes parseInt throw, which fails init. A missing value sets the level
	// to 0.
	String ls = config.getInitParameter("loglevel");
	if (ls != null) {
	    Logger.setLevel(Integer.parseInt(ls));
	}
	else Logger.setLevel(0);
	Logger.log(1, myself, "loglevel "+ls);
    }
    public void doGet (HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException 
    {
	Logger.log(2, myself, " getRequestURI:"+request.getRequestURI());
	Logger.log(2, myself, " getContextPath:"+request.getContextPath());
	Logger.log(2, myself, " getServletPath:"+request.getServletPath());
	Logger.log(2, myself, " getPathInfo:"+request.getPathInfo());
	Logger.log(2, myself, " getPathTranslated:"+request.getPathTranslated());
	// GET and POST share one handler, so subclasses override doPost to serve both.
	doPost(request, response);
    }
    public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException 
    {
    }
}
