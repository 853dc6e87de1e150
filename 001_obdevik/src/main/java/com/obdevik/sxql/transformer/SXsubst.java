package com.obdevik.sxql.transformer;

import com.obdevik.sxql.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SXsubst {

    private static boolean debug = true;
    private String tagName = "sql";
    private static String myself = "SXsubst";

    public SXsubst( String tag ){
        tagName = tag;
    }

    // if either query attribute is present, it returns its value
    // otherwise this method constructs (and returns) query from 'select', 'from', 'where' attributes
    // it also stores constructed query in attribute
    public static String getQuery(org.w3c.dom.Element stag){
        String query;
        query = stag.getAttribute("query");
        // getAttribute gives "" for a missing attribute, so the built query starts with a space.
        // Example: select="a,b" from="t" where="n like 'x*'" gives " select a,b from t where n
        // like 'x%'". The order value follows the bare word order, so it must begin with by.
        if (query== null || query.trim().equals("")) {
            String att;
            att = stag.getAttribute("select");
            if ((att!=null)&&(att.length()>0)) query += ( " select " + att );

            att = stag.getAttribute("from");
            if ((att!=null)&&(att.length()>0)) query += ( " from " + att );

            att = stag.getAttribute("where");
            if ((att!=null)&&(att.length()>0)) query += ( " where " + att.replace('*','%') );

            att = stag.getAttribute("order");
            if ((att!=null)&&(att.length()>0)) query += ( " order " + att );
        }
        stag.setAttribute("query",query);
        // maybe query is a nodevalue...
        if (query== null || query.trim().equals("")) {
            // check for a TEXT_NODE value
           org.w3c.dom.Node vnode = stag.getFirstChild();
           if (vnode != null && vnode.getNodeType() == Node.TEXT_NODE ){
             query = vnode.getNodeValue();
           }
        }

        return query;
    }

    // substitutes elements in query: first node is query template
    public int setQuery(org.w3c.dom.Document doc, Hashtable hash){
        // Returns the number of tag elements found, each with its query attribute rewritten.
        Logger.log(4,myself,"setQuery(doc, hash) ");
        if ( doc == null ){
            Logger.log(1,myself,"null document");
        }
        org.w3c.dom.NodeList stags = doc.getElementsByTagName(tagName);
        int ntags = stags.getLength();
        if (ntags==0) return 0;

        // iterate over all <sql> tags in document
        for (int i = 0; i < ntags; i++){
            setQuery((org.w3c.dom.Element)stags.item(i),hash);
        }
        return ntags;
    }

    // replaces query attribute with substituted values
    public void setQuery(org.w3c.dom.Element stag, Hashtable hash){
        String query;
        query = setQuery(getQuery(stag),hash);
        stag.setAttribute("query",query.trim());
        Logger.log(4,myself,"setQuery: " + query.trim());
    }

    // returns query with substituted values:
    // replaces $field with the value stored under field in hash
    public String setQuery(String string, Hashtable hash) {
        // bails out if query is NULL
        if ( hash == null || string == null) return null;

        String query = new String(string);

        // check for $
        int start = query.indexOf("$");
        String token;

        while (start >= 0) {

            // try to find end of token
            int pos = start;
            int len = query.length();

            // find the end of token: first ' ', '\'', '"', '%' or end of string
            while ( pos < len && query.charAt(pos) !=' ' &&
               query.charAt(pos) != '\'' && query.charAt(pos) != '"' && query.charAt(pos) != '%') {
                pos++;
            }

            // no token found -> return
                if (pos == start) return query;
                // Any punctuation not listed above stays in the name, e.g. "$id)" looks up "id)".
                // Example: "where id=$id and n like '$nm%'" with id=7 and nm=ab gives "where id=7
                // and n like 'ab%'".
                token = query.substring(start+1,pos);

            // try to resolve token
                Logger.log(5,myself,"try to resolve: "+token);
            if ( hash.containsKey(token) ){ // yes we have token
                String newquery;
                newquery = new String(query.substring(0,start));
                newquery = newquery + hash.get(token).toString();

                if (pos < len) { // append the rest of the query after the token
                    // Trimming here strips leading blanks of the query and trailing blanks of the
                    // value.
                    query = newquery.trim() + query.substring(pos,len);
                } else {
                    query = newquery.trim();
                }
                // Searching restarts from the beginning, so a substituted value that contains a
                // known $token is expanded as well.
                start = query.indexOf("$"); // look for another one from the beginning
            } else { // unknown token
                // The first unknown token stops substitution; it and every later token stay in the
                // query.
                start = -1; // stop searching
                Logger.log(5,myself,"not found in hash: "+token);
            }
        }
        return query;
    }

    // returns query with substituted values
    public static String setQuery(String squery, ResultSet rs) {
        // Example: "select n from t where p=$id" on a row with id 5 gives "select n from t where
        // p=5".
        Logger.log(5,myself,"resolving query: "+squery);
        // check for $
        String query = new String(squery);
        int start = query.indexOf("$");
        String token;

        while (start >= 0) { // there are tokens in query

            // try to find end of token
            int pos = start;
            int len = query.length();

            // Unlike the Hashtable version, % does not end a token here.
            while ( pos < len && query.charAt(pos) !=' ' && query.charAt(pos) != '\'' && query.charAt(pos) != '"') {
                pos++;
            }

            // void token -> finish
            if (pos == start) break;
                token = query.substring(start+1,pos);
                Logger.log(5,myself,"token: "+token);

            // try to find value
            String newquery = new String(query.substring(0,start)); // everything before token

            String value = null;
            try {
                // A name that is no column throws and is logged. Both that case and a SQL NULL
                // value keep the token.
                value = rs.getString(token);
            } catch (SQLException sqle){
                Logger.log(4,myself,sqle.toString());
            }

            if (value == null) value = query.substring(start,pos); // no such column: keep the token unchanged
                newquery = newquery + value;

                // The search resumes after the inserted text rather than from the start, so a
                // value or kept token containing $ is never rescanned and the loop ends.
                if (pos < len) {
                    query = newquery.trim() + query.substring(pos,len);
                    start = query.indexOf("$",newquery.trim().length()); // look for another one after the value
                } else {
                    query = newquery.trim();
                    start = -1;
                }
        }
        Logger.log(5,myself,"resolved query: "+query);

        return query;
    } // setQuery

}
