/*
 * Runs the SQL queries described in the request's DOM document and leaves their results in that
 * document for later filters. It expects an earlier filter to have stored the document and,
 * optionally, the parsed parameters as request attributes. A database accessor is built from a
 * properties file named by the database init parameter and kept in the HTTP session, so a session
 * loads the file once. For each request that carries a document, a connection is taken from the
 * accessor and handed back in a finally block.
 */
package com.obdevik.filters;

import com.obdevik.sxql.database.DataFace;
import com.obdevik.sxql.database.DataSession;
import com.obdevik.sxql.transformer.SQLtransformer;
import com.obdevik.sxql.transformer.SXsubst;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;

/** if the XML request document containts a query
 set up db connection from the initparam database
 and pass its handle for the transform call
*/
public final class SQLFilter implements Filter 
{
    private static final String myself="SQLFilter";
    private FilterConfig filterConfig = null;
    private String dbprops=null;

    public void destroy() {
	filterConfig = null;
    }

    public String toString() {
        if (filterConfig == null) return("SQLFilter()");
        StringBuffer sb = new StringBuffer("SQLFilter(");
        sb.append(filterConfig);
        sb.append(")");
        return (sb.toString());
    }


    public void init(FilterConfig filterConfig) throws ServletException 
    {
        this.filterConfig = filterConfig;
	String dbname = filterConfig.getInitParameter("database");
	// The name is resolved against the web application's root, so it points inside the deployed
	// application.
	dbprops=filterConfig.getServletContext().getRealPath(dbname);
	this.filterConfig.getServletContext().
	    log(myself+" initialized with "+dbprops);
    }

    public void doFilter ( ServletRequest req, ServletResponse response, 
			   FilterChain chain )
        throws IOException,  ServletException 
    {

        // After destroy, the request is dropped without reaching the chain.
        if (filterConfig == null) return;
	transform((HttpServletRequest) req);
	chain.doFilter(req, response);
    }

    /** Set up database and transform
     */
    private void transform(HttpServletRequest req) 
    {
	filterConfig.getServletContext().log(myself+" transforming...");
	Document doc=(Document) req.getAttribute("document");
	if(doc == null) { 
	    filterConfig.getServletContext().log(myself+" null doc");
	    return; }
	Hashtable hash=(Hashtable) req.getAttribute("params");
	SXsubst subst=new SXsubst("sql");
	// The parameters may be null here if no earlier filter collected them.
	subst.setQuery(doc, hash); // set up query in <sxql query>
	DataFace datafac=getDataFace(req);
	Connection connection = null;
	// Any failure, including one from getConnection, is only logged. The chain still runs with the
	// document as it stands.
	try { // now get a connection from the facilitator
	    connection=datafac.getConnection();
	    SQLtransformer trans=new SQLtransformer(connection, "sql");
	    trans.transform(doc);
	}
	catch (Exception e) {
	    filterConfig.getServletContext().log(myself+": "+e.toString());
	}
	finally {
	    // This runs even when getConnection failed, so releaseConnection may receive null.
	    try { datafac.releaseConnection(connection); }
	    catch (Exception e) {
		filterConfig.getServletContext().log(myself+": "+e.toString());
	    }
	}
    }

    private DataFace getDataFace(HttpServletRequest req) 
    {
	// use a http session to hold the DataSession object
	HttpSession session=req.getSession(); //creates if none 
	DataFace datafac = (DataFace) session.getAttribute("database");
	if(datafac != null) { return datafac; } // we have it
	else { 
	    String docbase = (String) req.getAttribute("docbase");
	    // Without a configured name, a relative Database.properties is used, which File resolves
	    // against the process's working directory.
	    if(dbprops == null)  dbprops="Database.properties";
	    String filename=dbprops;
	    filterConfig.getServletContext().log(myself+": loading "+filename);
	    Properties p = null;
	    FileInputStream in = null;
	    try {
		p=new Properties();
		p.load(in=new FileInputStream(new File(filename)));
	    }
	    catch (IOException e) {
		filterConfig.getServletContext().log(myself+": "+e.toString());
		return new DataSession(); // not kept: the next request loads the file again
	    }
	    finally {
		try { if(in != null) in.close(); } catch (IOException e) {}
	    }
	    filterConfig.getServletContext().
		log(myself+": making new database accessor");
	    DataSession ds = new DataSession();
	    // The accessor is stored in the session only after init has run with the loaded
	    // properties.
	    ds.init(p);
	    session.setAttribute("database", ds);
	    return ds;
        }
    }
}
