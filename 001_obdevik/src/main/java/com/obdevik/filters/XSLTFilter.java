/*
 * Renders the request's DOM document to the response by applying an XSLT stylesheet chosen for the
 * requested page. The sheet name comes from a request attribute or is derived by getSheet from the
 * path info, the xsltmap properties file and a default.xsl fallback. Compiled Templates are cached
 * in a static map keyed by full sheet path, and a new Transformer is made from them for each
 * request. When no sheet can be used, the document is written out unstyled as XML.
 */
package com.obdevik.filters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.serialize.Serializer;
import org.apache.xalan.serialize.SerializerFactory;
import org.apache.xalan.templates.OutputProperties;
import org.w3c.dom.Document;

/** caches compiled XSL sheets
 */
public final class XSLTFilter implements Filter 
{
    
    private FilterConfig filterConfig = null; 
    static String Sep=System.getProperty("file.separator");
    private static  String myself="XSLTFilter";
    /**
     * Shared across instances and guarded by synchronizing on it. Compiled Templates can be shared
     * between threads, unlike the Transformers made from them.
     */
    static HashMap cache = new HashMap(5); // the sheet cache
    /**
     * Static, so turning caching off in one instance affects all instances.
     */
    static boolean doCache=true; // can be turned off by the cache init parameter
    TransformerFactory tFactory = TransformerFactory.newInstance();
    /**
     * Maps a page path without its leading slash, such as a/page, to a sheet path relative to
     * docbase.
     */
    Properties xsltmap; // defines xsl stylesheets

    public void destroy() { this.filterConfig = null; }
    
    public void init(FilterConfig filterConfig) throws ServletException
    {
	this.filterConfig = filterConfig;
	String xmlpath = filterConfig.getServletContext().getRealPath("");
	String xmapfile=filterConfig.getInitParameter("xsltmap");
	xmapfile=xmlpath+Sep+xmapfile;
	this.filterConfig.getServletContext().
	    log(myself+" initialized with "+xmapfile);
	FileInputStream xmapin=null;
	try {
	    // The object is created before loading, so a missing or unreadable map file leaves it
	    // empty and map lookups simply miss.
	    xsltmap=new Properties();
	    xsltmap.load(xmapin=new FileInputStream(new File(xmapfile)));
	}
	catch (IOException e) {
	    filterConfig.getServletContext().
		log(myself+": "+e.toString());
	}
	finally {
	    try { if(xmapin != null) xmapin.close(); } catch (IOException e) {}
	}
	if("off".equals(filterConfig.getInitParameter("cache"))) {
	    doCache=false;
	    filterConfig.getServletContext().
		log(myself+": caching is off.");
	}
    }

    public String toString() {
        if (filterConfig == null) return(myself);
        StringBuffer sb = new StringBuffer(myself+"(");
        sb.append(filterConfig);
        sb.append(")");
        return (sb.toString());
    }

    public void doFilter ( ServletRequest request, ServletResponse response,
			   FilterChain chain )
        throws IOException,  ServletException 
    {
        if (filterConfig == null) return;
	Document doc=(Document) request.getAttribute("document");
	if(doc == null) { 
	    filterConfig.getServletContext().
		log(myself+": null doc");
	    return; 
	}
	String docbase=(String) request.getAttribute("docbase");
	if(docbase == null) { 
	    filterConfig.getServletContext().
		log(myself+": no docbase, no result");
	    return; 
	}
	String sheetname = 
	    (String) request.getAttribute("sheetname");
	if(sheetname == null) 
	    sheetname=getSheet(request); // gets XSLT sheet
	// The writer is obtained before the sheet is looked up, and the page is written through it
	// before the chain runs.
	PrintWriter wtr = response.getWriter();
	Transformer transformer=getTransformer(docbase, sheetname);
	if(transformer != null) {
	    transform(doc, transformer, wtr);
	}
	else {
	    filterConfig.getServletContext().
		log(myself+": no transformer, will serialize doc");
	    serialize(doc, wtr);
	}
        // The chain still runs after the page is written, so later filters receive a response that
        // already holds output.
        chain.doFilter(request, response);
    }
    private Transformer getTransformer(String docbase, String sheetname) 
    {
	if(docbase == null) { return null; }
	Transformer transformer=null;
	if(sheetname == null) 
	{ 
	    filterConfig.getServletContext().log
	    (myself+":found no sheet, can make no transformer");
	    return null;
	}
	Templates templates = null;
	// Cache lookups are skipped when caching is off, but a newly compiled sheet is still stored
	// below.
	if(doCache) {
	    synchronized (cache) { templates = (Templates) cache.get(docbase+sheetname); }
	    if(templates != null)
		try { transformer = templates.newTransformer(); }
		catch (TransformerConfigurationException e) {
		    filterConfig.getServletContext().
			log(myself+": "+e.toString());
		}
	}
	if(transformer == null) { // its not in the cache or cache is off
	    filterConfig.getServletContext().
		log(myself+"parsing "+docbase+sheetname);
	    try {
		// Compiling reads docbase plus sheetname, for example <root>/pub with /a/page.xsl. A
		// failure returns null, and the caller falls back to serialize.
		templates=
		    tFactory.newTemplates(
 new StreamSource(new File(docbase+sheetname)));
		synchronized (cache) { cache.put(docbase+sheetname, templates);}
		transformer = templates.newTransformer();
	    }
	    catch (TransformerConfigurationException e) {
		filterConfig.getServletContext().
		    log(myself+": "+e.toString());
		return null;
	    }
	}
	return transformer;
    }
    private void transform(Document doc, Transformer transformer, PrintWriter wtr) 
    {
	if(transformer != null) {
	    try {
		// Transformation errors are only logged, and the chain still runs afterwards.
		transformer.transform(new DOMSource(doc), new StreamResult(wtr));
	    }
	    catch (Exception e) {
		filterConfig.getServletContext().
		    log(myself+": "+e.toString());
	    }
	}
	else {
	    filterConfig.getServletContext().
		log(myself+":serializing document");
	    serialize(doc, wtr);
	}
    }
    /**
     * Serializes only the document element's tree with Xalan's default XML output properties, so
     * nodes that are siblings of the root element are left out.
     */
    private void serialize(Document doc, PrintWriter wtr) {
	try {
	    Properties props=OutputProperties.getDefaultMethodProperties("xml");
	    Serializer serial=SerializerFactory.getSerializer(props);
	    serial.setWriter(wtr);
	    DOMResult res=new DOMResult(doc.getDocumentElement());
	    serial.asDOMSerializer().serialize(res.getNode());
	}
	catch (IOException e) {
	    filterConfig.getServletContext().log(myself+": "+e.toString());
	}
    }
    /**
     * Example: path info /a/page.xml gives /a/page.xsl. If <docbase>/a/page.xsl is missing, the
     * key a/page is looked up in xsltmap and its value is prefixed with the separator. If that
     * also fails, /default.xsl at docbase is used, or null when it too is absent.
     */
    private String getSheet(ServletRequest req) {
	HttpServletRequest httpreq = (HttpServletRequest) req;
	String real = (String) httpreq.getAttribute("docbase");
	// change instruction extension into .xsl
	String xsl = httpreq.getPathInfo();
	String pagepath=xsl.substring(0, xsl.lastIndexOf('.'));
	xsl = pagepath+".xsl";
	filterConfig.getServletContext().log(myself+": "+real+xsl);
	File xf=new File(real+xsl);
	if (xf.exists()) { 
	    return xsl;
	}
	else { // look the sheet up in the xslt map
	    if(xsltmap.containsKey(pagepath.substring(1))) {
		xsl=Sep+xsltmap.get(pagepath.substring(1));
		if((new File(real+xsl)).exists()){
		    // Storing the name lets doFilter skip this search if it runs again for the same
		    // request.
		    httpreq.setAttribute("sheetname", xsl);
		    return xsl;
		}
		
	    }
	}
	File dsheet=new File(real+Sep+"default.xsl");
	return (dsheet.exists() ? Sep+"default.xsl" : null);
    }
}
