/*
 * Fills sx form definitions in the request's DOM document with values from the query parameters,
 * then passes the request on. Parameters are gathered once into a Hashtable stored as the "params"
 * request attribute, so later filters reuse the same map.
 */
package com.obdevik.filters;

import com.obdevik.sxql.transformer.FormTransformer;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.w3c.dom.Document;

public final class FormFilter implements Filter 
{
    private FilterConfig filterConfig = null;
    private static  String myself="FormFilter";

    public void destroy() {
	filterConfig = null;
    }
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }

    /** if the document contains an sx form definition
	transform it into an HTML form using the query parametres */

    public void doFilter ( ServletRequest req, 
			   ServletResponse response, 
			   FilterChain chain )
        throws IOException,  ServletException 
    {

	Document doc=(Document) req.getAttribute("document");
	// Without a document the chain is not continued, so nothing further runs for this request.
	if(doc == null) { 
	    filterConfig.getServletContext().log(myself+": null doc");
	    return; 
	}
	Hashtable hash=(Hashtable) req.getAttribute("params");
	if(hash == null) { // params not collected yet
	    // Only the first value of each parameter is taken. Names and values are trimmed, and two
	    // names that are equal after trimming keep the later value.
	    Enumeration names = req.getParameterNames();
	    hash=new Hashtable();
	    String name, value;
	    while(names.hasMoreElements()) {
		name=(String) names.nextElement();
		value=req.getParameter(name);
		filterConfig.getServletContext().
		    log(myself+" param: "+name+": "+value);
		hash.put(name.trim(), value.trim());
	    }
	    req.setAttribute("params", hash);
	}
	FormTransformer.transform(doc, hash);
	chain.doFilter(req, response);
    }
}
