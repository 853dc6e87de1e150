/*
 * Resolves each request's path to a file under the servlet's real directory and stores what it
 * finds in request attributes for later filters. An existing .html file is read as raw bytes and
 * written straight to the response. Otherwise the matching .xml file is parsed into a DOM
 * Document, and the request goes down the chain with doctype "xml". Parsed documents and HTML
 * bytes share one static cache keyed by full path and guarded by synchronizing on it. Callers
 * always get a deep copy of a cached Document, and when no file is found a small 404 HTML page
 * takes the document's place.
 */
package com.obdevik.filters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/** caches XML docs and the contents of HTML files
 */
public final class DocFilter implements Filter 
{


    // The filter configuration object we are associated with.  If
    // this value is null, this filter instance is not currently
    // configured. 
    private FilterConfig filterConfig = null;
    /**
     * Shared by every instance of this class. Values are either parsed Document objects or HTML
     * byte arrays, keyed by docbase followed by the relative path.
     */
    static HashMap cache = new HashMap(5); // the document cache
    private static final String myself="DocFilter";
    /**
     * Static, so the init parameter cache=off on any instance turns cache lookups off for all
     * instances.
     */
    static boolean doCache=true;

    
    public void destroy() {

	this.filterConfig = null;

    }

    public void init(FilterConfig filterConfig) {

	this.filterConfig = filterConfig;
	if("off".equals(filterConfig.getInitParameter("cache")))
	    doCache=false;
	this.filterConfig.getServletContext().log(myself+": initialized");
    }

    public String toString() {

        if (filterConfig == null) return(myself);
        StringBuffer sb = new StringBuffer("DocFilter(");
        sb.append(filterConfig);
        sb.append(")");
        return (sb.toString());

    }

    /** Return the XML Document of the desired file.
	We always return a new DOM object to allow morphing.
    */
    private Document getDocument(HttpServletRequest req, String filename) {
	// docbase is set by transform before this is called. The builder is stored in the session, so
	// it is created once per session rather than once per request.
	String docbase = (String) req.getAttribute("docbase");
	DocumentBuilder dBuilder = 
	    (DocumentBuilder) req.getSession().getAttribute("dBuilder");
	if(dBuilder == null) { // make one per session
	    DocumentBuilderFactory dFactory = 
		DocumentBuilderFactory.newInstance();
	    dFactory.setNamespaceAware(true); // important
	    try {
		dBuilder = dFactory.newDocumentBuilder();
	    }
	    catch(ParserConfigurationException e) { 
		filterConfig.getServletContext().log(myself+e.toString());
	    }
	    req.getSession().setAttribute("dBuilder", dBuilder);
	    filterConfig.getServletContext().
		log(myself+": created session attribute dBuilder"); 
	}
	return getDocument(docbase, filename, dBuilder);
    }
    private Document getDocument(String docbase, String filename, 
				 DocumentBuilder dBuilder) 
    {
	// transform passes null when the path has no extension, and that yields no document.
	if(filename == null) return null;
	Document doc=null;
	if(doCache) {
	    // Lookups happen only with caching on, but a successful parse below is stored in the cache
	    // either way.
	    synchronized (cache) { doc = (Document) cache.get(docbase+filename); } // check cache first
	}
	filterConfig.getServletContext().
	    log(myself+": load "+docbase+filename);
	if(doc == null) {
	    try {
		File xf=new File(docbase+filename);
		// A missing file returns null without logging, which makes transform fall back to the 404
		// page.
		if(! xf.exists()) return null; // give up
		filterConfig.getServletContext().
		    log(myself+":parsing "+docbase+filename);
		doc=dBuilder.parse(docbase+filename);
		if(doc == null) {
		    filterConfig.getServletContext().
		       log(myself+":parsing failed.");
		}
		else {
		    synchronized (cache) {
			cache.put(docbase+filename, doc); // add to cache
		    }
		}
	    }
	    catch (Exception e) {
		// Parse and I/O errors are logged and reported as a missing document rather than thrown.
		filterConfig.getServletContext().
		    log(myself+e.toString());
		return null;
	    }
	}
	// The deep clone lets later filters change the returned tree without altering the cached
	// original.
	if(doc == null) {
	    filterConfig.getServletContext().
		log(myself+": warning: getDocument:: null document");
	    return null;
	}
	else
	    return (Document) doc.cloneNode(true); // return a clone
    }
    /**
     * Returns the file's whole content, or null if the file does not exist or reading fails. The
     * existence check runs before the cache lookup, so a cached entry is not served once its file
     * is gone.
     */
    private byte[] getBytes(String filepath) {
	ByteArrayOutputStream b =new ByteArrayOutputStream();
	FileInputStream freader=null;
	try {
	    File xf=new File(filepath);
	    if(xf.exists()) {
		byte[] document = null;
		if(doCache) synchronized (cache) { document = (byte[]) cache.get(filepath); } // check cache first
		if(document == null) {
		    freader=new FileInputStream(xf);
		    int c;
		    while((c = freader.read()) != -1) b.write(c); // read into B 
		    freader.close();
		    b.close();
		    document=b.toByteArray();
		    synchronized (cache) { cache.put(filepath, document); }
		}
		return document;
	    }
	}
	catch (IOException e) 
	{
	    filterConfig.getServletContext().
		log(myself+": can't handle this: "+e.toString());
	}
	finally {
	    try { if(freader != null) freader.close(); } catch (IOException e) {}
	}
	return null; // failed return value
    }
    private String getContentType(String filename) {
	if(filename.endsWith(".html")) return("text/html");
	else if(filename.endsWith(".pdf")) return("application/pdf");
	else return("text/html");
    }

    public void doFilter ( ServletRequest request, ServletResponse response, FilterChain chain )
        throws IOException, ServletException {

        // Once destroy has cleared the configuration, requests end here without writing anything
        // or calling the chain.
        if (filterConfig == null)
            return;
	long etime = System.currentTimeMillis();
	HttpServletRequest httpreq = (HttpServletRequest) request;
	transform(httpreq);
	response.setContentType("text/html");
	// transform always sets doctype to xml or html, so exactly one branch runs. Only XML continues
	// down the chain. HTML bytes, including the 404 page, are written here and the stream is
	// closed, which ends the response.
	if("xml".equals(httpreq.getAttribute("doctype"))) {
	    chain.doFilter(httpreq, response);
	}
	if("html".equals(httpreq.getAttribute("doctype"))) {
	    try {
		byte[] document = (byte[]) httpreq.getAttribute("document");
		response.getOutputStream().write(document);
		response.getOutputStream().close();
	    }
	    catch (IOException e) {
		filterConfig.getServletContext().log(myself+e.toString());
	    }
	}
	etime = System.currentTimeMillis()-etime;
	filterConfig.getServletContext().log(myself+": "+etime+
		" milliseconds");
    }

    /** Here is where we do most of the work.*/
    private void transform(HttpServletRequest req) 
	throws IOException {
	// Example: servlet path /pub with path info /a/intro.html reads <real root>/pub/a/intro.html.
	// If that file is absent, /a/intro.xml is tried next.
	String in=req.getPathInfo();
	String docbase=filterConfig.getServletContext().getRealPath("")+
	    req.getServletPath();
	req.setAttribute("docbase", docbase);
	if(in.endsWith(".html")) { // an existing HTML file is served as is
	    byte[] hdoc=getBytes(docbase+in);
	    if(hdoc != null) {
		req.setAttribute("document", hdoc);
		req.setAttribute("doctype", "html");
		return;
	    }
	}
	// Any other extension is replaced by .xml, so /a/intro.htm becomes /a/intro.xml. A path with
	// no dot gives null and ends at the 404 page.
	String xmlpath=in; // if an HTML isn't there, then XML must be.
	if(! xmlpath.endsWith(".xml")) // make it a .xml
	    xmlpath = (in.lastIndexOf('.') < 0) ? null : in.substring(0, in.lastIndexOf('.'))+".xml";
	Document xdoc=getDocument(req, xmlpath);
	if(xdoc != null) {
	    req.setAttribute("document", xdoc);
	    req.setAttribute("doctype", "xml");
	}
	else {
	    req.setAttribute
	    ("document", 
 "<html><title>Error</title>\n<body> 404 - Document not found </body>\n</html>".
	     getBytes());
	    req.setAttribute("doctype", "html");
	}
	return;
    }

}
