/*
 * Runs SQL queries held in XML elements named by sqltag and puts their results in place of those
 * elements, either by editing the DOM or by printing the whole document as XML text. makeResult
 * gets each query through SXsubst, runs it on the connection and picks a shape: a table, flat or
 * row-wrapped column elements, or one filled copy per row of the query element's first child
 * element. The out field chooses the mode for every builder: null appends new nodes to the query
 * element's parent, and a writer prints text instead. Copies may hold nested query elements whose
 * $tokens are filled from the current row, so those run later.
 */
package com.obdevik.sxql.transformer;

import com.obdevik.sxql.Logger;

import java.sql.SQLException;
import java.util.HashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class SQLtransformer {
    private static final boolean xdebug = true;
    /**
     * Level passed to Logger for trace messages; error reports in this class use level 3.
     */
    private static final int loglevel = 8;
    private static final String myself = "SQLtransformer";
    /**
     * Element name that marks a query; it is also compared against node names throughout and is
     * the prefix of the error element name.
     */
    private String sqltag = "sql";

    // connection to the database
    private java.sql.Connection connection = null;
    /**
     * Output mode shared by all builders: null builds DOM nodes and non-null prints XML text. Only
     * the writer form of transform sets it, and it resets it to null afterwards.
     */
    private java.io.PrintWriter out  = null;

    /**
     * The connection is used for every query and is never closed here; both transform methods
     * return -1 when it is null.
     */
    public SQLtransformer( java.sql.Connection db_connection) {
        connection = db_connection;
    }

    /**
     * The tag replaces the default "sql" as the name of query elements.
     */
    public SQLtransformer( java.sql.Connection db_connection, String tag) {
        connection = db_connection;
        sqltag = tag;
    }
    
    private String getQuery( org.w3c.dom.Element stag){
        // Besides returning the query, SXsubst.getQuery stores the query it resolved in the
        // element's query attribute.
        return SXsubst.getQuery(stag);
    }

    // gets pattern ( an XML tree ) from node
    private org.w3c.dom.Element getPattern( org.w3c.dom.Element node ) {
        // Stays null when the node has no element child, and makeResult then falls back to default
        // table or column output.
        org.w3c.dom.Element pattern = null;
        org.w3c.dom.NodeList patternList = node.getChildNodes();
        int length = patternList.getLength();
        for (int i = 0; i < length; i++) {
            org.w3c.dom.Node pnode = patternList.item(i);
            if (pnode.getNodeType()==org.w3c.dom.Node.ELEMENT_NODE) {
                pattern = (org.w3c.dom.Element) pnode;
                break;
            }
        }
        return pattern;
    }

    private void makeTable( java.sql.ResultSet rs, org.w3c.dom.Document document, org.w3c.dom.Element table ) throws java.sql.SQLException {
        // The header is built from metadata alone, so no row is consumed before the body reads
        // them all.
        makeTableHeader(rs,document,table);
        makeTableBody(rs,document,table);
    }

    private void makeTableHeader(java.sql.ResultSet rs, org.w3c.dom.Document document, org.w3c.dom.Element table ) throws java.sql.SQLException {
        // Builds one header row with a th cell per column label; in print mode the labels are
        // escaped.
        java.sql.ResultSetMetaData metaData = rs.getMetaData();
        int       i;
        int       cols;
        org.w3c.dom.Element thead = null;         // element tag <tr>
        org.w3c.dom.Element head = null;           // element tag <th>

        cols = metaData.getColumnCount();

        // create row
        if (out == null) {
            thead = document.createElement("tr");
        } else {
            out.println("<tr>");
        }

      // run over columns
        for (i = 1; i <= cols; i++) {           // index start from 1 !!!
            if (out == null) { // make element
                head = document.createElement("th");
                head.appendChild(document.createTextNode(metaData.getColumnLabel(i)));
                thead.appendChild(head);
            } else { // print in XML format
                out.println("<th>" + escape(metaData.getColumnLabel(i)) + "</th>");
            }
        }
        if (out == null) {
            table.appendChild(thead);
        } else {
            out.println("</tr>");
        }
    }

    /**
     * Maps each column label to its 1-based index as an Integer, for example select id, name gives
     * {id=1, name=2}. If two columns share a label, the later index wins because put overwrites.
     * On SQLException it logs and returns null.
     */
    private synchronized HashMap getColumns( java.sql.ResultSet rs ) {
        try {
            int cols = rs.getMetaData().getColumnCount();
            HashMap hash = new HashMap(cols);
            for (int i=1; i<=cols; i++) {
                hash.put( rs.getMetaData().getColumnLabel(i), new Integer(i) );
            }
            return hash;
        } catch (SQLException sqle ) {
            Logger.log( 3, sqle);
            return null;
        }
    }
    private void makeTableBody( java.sql.ResultSet rs, org.w3c.dom.Document document, org.w3c.dom.Element table ) throws java.sql.SQLException {
        // Reads the result set to the end: one tr per row and one td per column, with values
        // trimmed. A NULL or blank value yields a br element instead of text, so no cell is empty.
        int i = 0;
        int cols = 0;
        cols = rs.getMetaData().getColumnCount();
        org.w3c.dom.Element trow  = null;         // element tag <tr>
        org.w3c.dom.Element tcell = null;         // element tag <td>

        // run along rows
        while (rs.next()) {
            if (out == null) {
                trow = document.createElement("tr");
            } else {
                out.println("<tr>");
            }
            // run along columns
            for (i = 1; i <= cols; i++) { // I know it seems strange but this is correct !!!
                String tmpstr = rs.getString(i);
                String str;
                if (tmpstr == null) {
                    str = new String("");
                } else {
                    str = tmpstr.trim();
                }
                if (out == null) {
                    tcell = document.createElement("td");
                    if ("".equals(str)) {
                        tcell.appendChild(document.createElement("br"));
                    } else {
                        tcell.appendChild(document.createTextNode(str));
                    }
                    trow.appendChild(tcell);
                } else {
                    if ("".equals(str)) {
                        out.println("<td><br/></td>");
                    } else {
                        out.println("<td>" + escape(str) + "</td>");
                    }
                }
            }
            if (out == null) {
                table.appendChild(trow);
            } else {
                out.println("</tr>");
            }
        }
    }

    private void makeXML( java.sql.ResultSet rs,
                          Document document,
                          Element resnode ) throws SQLException {
        // Appends one element per column per row straight under resnode, with no row wrapper.
        // Columns id,name over two rows give id,name,id,name. Labels become element names, so in
        // tree mode a label that is no valid XML name raises a DOMException, which makeResult
        // catches.
        java.sql.ResultSetMetaData metaData = rs.getMetaData();
        int cols = metaData.getColumnCount();
        while (rs.next()) {
            // run along columns
            for (int i = 1; i <= cols; i++) {
                String tmpstr = rs.getString(i);
                String nodename = metaData.getColumnLabel(i);
                String str;
                if (tmpstr == null) {
                    str = new String("");
                } else {
                    str = tmpstr.trim();
                }
                if (out == null) { // make elements
                    org.w3c.dom.Element nnode = document.createElement(nodename);
                    nnode.appendChild(document.createTextNode(str));
                    resnode.appendChild(nnode);
                } else {
                    // print in XML format
                    out.println("<"+nodename+">"+escape(str)+"</"+nodename+">");
                }
            }
        }
    }

    private void makeXMLrows( java.sql.ResultSet rs,
                          Document document,
                          Element resnode ) throws SQLException {

        java.sql.ResultSetMetaData metaData = rs.getMetaData();

        int cols = metaData.getColumnCount();
        // Every row wrapper is named after the table of the first column as the driver reports it.
        String rowtag = metaData.getTableName(1);

        Element row  = null;

        // run along rows
        while (rs.next()) {
            if (out == null) {
                row = document.createElement(rowtag);
            } else {
                out.println("<"+rowtag+">");
            }
            // run along columns
            for (int i = 1; i <= cols; i++) {
                String tmpstr = rs.getString(i);
                String nodename = metaData.getColumnLabel(i);
                String str;
                if (tmpstr == null) {
                    str = new String("");
                } else {
                    str = tmpstr.trim();
                }
                if (out == null) { // make element
                    org.w3c.dom.Element nnode = document.createElement(nodename);
                    nnode.appendChild(document.createTextNode(str));
                    if (row != null) {
                        row.appendChild(nnode);
                    } else {
                        resnode.appendChild(nnode);
                    }
                } else {
                    out.println("<"+nodename+">"+escape(str)+"</"+nodename+">");
                }
            }
            if (out == null) {
                resnode.appendChild(row);
            } else {
                out.println("</"+rowtag+">");
            }
        }
    }

    /**
     * Matches names through the label-to-index map from getColumns, which is built once before the
     * rows are read. Each row gets a deep copy of the pattern. The filled copy is then appended
     * under resnode or printed through xprint.
     */
    private void makeXElements( java.sql.ResultSet rs,
                               org.w3c.dom.Document document,
                               org.w3c.dom.Element resnode,
                               org.w3c.dom.Element stag )
                               throws java.sql.SQLException {
        org.w3c.dom.Element node; // := copy of stag
        HashMap hash = getColumns(rs);    // attributes: {tagname, column index} pairs
        while (rs.next()) {
            node = (org.w3c.dom.Element) stag.cloneNode(true);
            if (node != null) {
                makeElements(document, node, rs, hash);
            }
            if (out == null) {
                resnode.appendChild(node);
            } else {
                xprint(document, node, out);
            }
        }
    }

    /**
     * Each row gets a fresh deep copy of the pattern, so values from one row never reach another.
     * In print mode xprint also runs any nested query element in the copy at once, while the
     * current row is still positioned.
     */
    private void makeElements( java.sql.ResultSet rs,
                               org.w3c.dom.Document document,
                               org.w3c.dom.Element resnode,
                               org.w3c.dom.Element stag )
                               throws java.sql.SQLException {
        org.w3c.dom.Element node; // := copy of stag
        while (rs.next()) {
            // create tree node :
            node = (org.w3c.dom.Element) stag.cloneNode(true);
            if (node != null) {
                makeElements(document, node, rs);
            }
            if (out == null) {
                resnode.appendChild(node);
            } else {
                xprint(document, node, out);
            }
        }
    }

    /**
     * Executes one query element and emits its result next to it. Statement and result set are
     * opened and closed here, while the connection stays with the caller.
     */
    private void makeResult( org.w3c.dom.Document document,
                                    org.w3c.dom.Element stag ) {
        if (document == null) {
            Logger.log(loglevel,myself,"null document");
            return;
        }

        //return if queries aren't stripped yet
        String query = getQuery(stag);
        Logger.log(loglevel,myself,query);
        // Skips queries that are missing, shorter than three characters, or still hold a $ token,
        // such as a nested query whose token matched no column. transform still removes the
        // element, so it yields no output.
        if (query == null || query.length() < 3) {
            return;
        } else {
            if (query.indexOf("$")>=0) {
                return;
            }
        }

        // The first element child is the row template; text before it is ignored.
        org.w3c.dom.Element pattern = getPattern(stag); // get sample
        org.w3c.dom.Node parent = stag.getParentNode(); // get node where we put our results
        org.w3c.dom.Element resnode = null;
        // Without a parent, results go inside the query element itself.
        if (parent == null) {
            Logger.log(3,myself,"Note: makeResult: no parent");
            resnode = stag;
        } else {
            resnode = (org.w3c.dom.Element) parent;
        }

        java.sql.Statement stmt  = null;
        java.sql.ResultSet rs = null;
        try {
            stmt = connection.createStatement();
            rs = stmt.executeQuery(query);

            if (pattern == null) {
                // run default operations
                // (1) table output
                // (2) XML dump
                if ("table".equals(resnode.getNodeName())) {
                    // Inside a table, out="body" leaves out the th row; any other value adds it
                    // first.
                    if ("body".equals(stag.getAttribute("out"))) {
                    // no <th> fields,just <tr> & <td>
                    makeTableBody(rs,document,resnode);
                    } else {
                        makeTable(rs,document,resnode);
                    }
                } else {
                    // out="rows" wraps each row's column elements in a row element; otherwise they
                    // are appended flat.
                    if ("rows".equals(stag.getAttribute("out"))){
                        makeXMLrows(rs,document,resnode);
                    } else {
                        makeXML(rs,document,resnode);
                    }
                }
            } else {      // sample has been detected. Try to match it with the result
                // out="hash" matches pattern names through a label-to-index map; otherwise each
                // name is looked up in the row by column name.
                if ("hash".equals(stag.getAttribute("out"))) {
                    makeXElements(rs,document,resnode,pattern);
                } else {
                    makeElements(rs,document,resnode,pattern);
                }
            }
        } catch (java.sql.SQLException | org.w3c.dom.DOMException ex) { // execute query error, or a column label that is no element name
            Logger.log(3,myself,"::makeResult: "+ex.toString());
            // The error element, named sqltag plus "Error", holds the query text and the exception
            // and goes under resnode.
            org.w3c.dom.Element error = document.createElement(sqltag+"Error");
            error.appendChild(document.createTextNode(query+": "+ex.toString()));
            resnode.appendChild(error);
        } finally {
            // The result set is closed before its statement; failures while closing are only
            // logged.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (java.sql.SQLException sqle) {
                Logger.log(3,sqle);
            }
        }

    }

    /**
     * Fills one copied pattern node and its element descendants from the current row, using the
     * label-to-index map.
     */
    private void makeElements( org.w3c.dom.Document document,
             org.w3c.dom.Element node,
             java.sql.ResultSet rs,
             HashMap hash) {

        try {
            org.w3c.dom.NamedNodeMap attrs = node.getAttributes();
            for (int i=0; i<attrs.getLength(); i++) {
                String attrname = attrs.item(i).getNodeName();
                Object index = hash.get( attrname );
                if (index != null) {
                    // Attributes named like a column take that column's value; others keep their
                    // pattern value. setAttribute replaces an existing attribute, so the count
                    // stays steady during the loop.
                    node.setAttribute( attrname, rs.getString( ((Integer)index).intValue()) );
                }
            }
            // A nested query element gets its $tokens replaced from the row by column name, so
            // 'where id=$id' with id 7 becomes 'where id=7'. getQuery may first build the query
            // from select, from and where attributes.
            if (node.getNodeName().equals(sqltag)){
                String query = SXsubst.getQuery(node);
                Logger.log(loglevel, myself, "subst: "+query);
                node.setAttribute("query",SXsubst.setQuery(query,rs));
            }
            // An element named like a column gets the value appended as text after its existing
            // children.
            Object nodeindex = hash.get(node.getNodeName());
            if (nodeindex != null) {
                org.w3c.dom.Text txt = document.createTextNode(rs.getString( ((Integer)nodeindex).intValue() ));
                node.appendChild( txt );
            }

            // recursively analyse child nodes
            org.w3c.dom.NodeList nlist = node.getChildNodes();
            int length = nlist.getLength();

            // Only element children recurse; the text node added above is skipped.
            for (int k=0; k<length; k++) {
                if (nlist.item(k).getNodeType()==Node.ELEMENT_NODE) {
                    makeElements(document, (org.w3c.dom.Element) nlist.item(k), rs, hash);
                }
            }
        } catch (java.sql.SQLException sqle) {
            // Each recursive call catches its own SQLException, so a failure ends work on this
            // element's remaining steps while the caller goes on with the next sibling.
            Logger.log(3,sqle);
        }

    }

    private void makeElements( org.w3c.dom.Document document,
                               org.w3c.dom.Element node,
                               java.sql.ResultSet rs) {

        Logger.log(loglevel, myself, "looking up node "+node.getNodeName());
        org.w3c.dom.NamedNodeMap attrs = node.getAttributes();
        for (int i=0; i<attrs.getLength(); i++) {
            String attrname = attrs.item(i).getNodeName();
            try{
                // Every attribute is looked up as a column: NULL clears it to an empty string, and
                // a name that is no column throws SQLException, which is logged and leaves the
                // pattern value.
                String sval = rs.getString(attrname);
                if (sval != null) {
                    Logger.log(loglevel, myself, " setting "+attrname+": "+sval);
                    node.setAttribute(attrname,sval);
                } else {
                    node.setAttribute(attrname,"");
                }
            } catch ( SQLException sqle ) {
                Logger.log(loglevel, myself, sqle.toString());
            }
            // is this query?
            if (attrname.equals("query") && node.getNodeName().equals(sqltag)){
                // substitute obtained values into the query
                Logger.log(loglevel, myself, "substitute query: "+node.getAttribute("query") );
                // The query attribute of a nested query element is rewritten with $tokens from the
                // row. Tokens matching no column stay as written, so makeResult later skips that
                // query.
                node.setAttribute(attrname,SXsubst.setQuery(node.getAttribute("query"),rs));
            }
        }
        org.w3c.dom.Text txt = null;
        try {
            // The element's own name is looked up as a column: a value is appended as text, NULL
            // appends empty text, and a missing column appends nothing.
            String _ftext = rs.getString(node.getNodeName());
            if (_ftext!=null) {
                txt = document.createTextNode( _ftext );
                node.appendChild( txt );
            } else {
                node.appendChild( document.createTextNode( "" ) );
            }
        } catch (SQLException sqle) {
            Logger.log(loglevel, myself, sqle.toString());
        }

        // recursively analyse child nodes
        org.w3c.dom.NodeList nlist = node.getChildNodes();
        int length = nlist.getLength();

        for (int k=0; k<length; k++) {
            if (nlist.item(k).getNodeType()==Node.ELEMENT_NODE) {
                makeElements(document, (org.w3c.dom.Element) nlist.item(k), rs);
            }
        }

    }

    /**
     * Handles one query element per call and then calls itself, returning 0 once none is left.
     * Recursion depth therefore equals the number of query elements processed, including nested
     * ones made by copied patterns.
     */
    public int transform(org.w3c.dom.Document document) {
        if (connection == null) return -1;
        // get query elements
        org.w3c.dom.NodeList queryList = document.getElementsByTagName(sqltag);
        int queryNumber = queryList.getLength();
        Logger.log(loglevel, myself," found query tags: "+queryNumber );
        if (queryNumber == 0) return 0;
        // The outer query element comes before those nested in its pattern in document order, so
        // it runs first. The list is fetched again on each call.
        org.w3c.dom.Element queryNode = (org.w3c.dom.Element) queryList.item(0); // get 1st node
        makeResult(document,queryNode);
        // Removing the handled element with its pattern lets the next lookup find a different
        // first element; without it the same query would run again and again. Results survive
        // because they were appended to the parent.
        queryNode.getParentNode().removeChild(queryNode);
        return transform(document);
    }

    /**
     * Prints the whole document and runs each query element as the printer reaches it, so results
     * appear where the element stood. It returns 1 whatever the number of queries.
     */
    public int transform(org.w3c.dom.Document document, java.io.PrintWriter _out) {
        if (connection == null) {
            return -1;
        }
        // get query elements
        org.w3c.dom.NodeList queryList = document.getElementsByTagName(sqltag);
        int queryNumber = queryList.getLength();
        Logger.log(loglevel, myself," found query tags: "+queryNumber );
        // out is set only for the print and reset afterwards, so later tree-mode calls build nodes
        // again.
        out = _out;
        xprint(document, document, out);
        out = null;
        return 1;
    }

    private void xprint(org.w3c.dom.Document document, org.w3c.dom.Node node,
                        java.io.PrintWriter out) {
        // is there anything to do?
        if (node==null) return;
        // print beginning of xml output
        int type = node.getNodeType();
        switch (type) {
          // print document
          case Node.DOCUMENT_NODE: {
            // After the declaration only the root element is walked, so top-level nodes outside it
            // are not printed.
            out.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
            xprint(document,((org.w3c.dom.Document)node).getDocumentElement(), out);
            out.flush();
            break;
          }
          // print element with attributes
          case Node.ELEMENT_NODE: {
            // The query element itself is not printed. makeResult runs it and, with out set,
            // prints its results here. Its pattern children are not walked, since makeResult
            // prints one filled copy per row instead.
            if (node.getNodeName().equals(sqltag)) {
                makeResult(document, (org.w3c.dom.Element) node);
            } else {
                out.print('<');
                out.print(node.getNodeName());
                // Sorting by name fixes the attribute order in the output, whatever order the DOM
                // map holds.
                org.w3c.dom.Attr attrs[] = sortAttributes(node.getAttributes());
                for (int i = 0; i < attrs.length; i++) {
                  org.w3c.dom.Attr attr = attrs[i];
                  out.print(' ');
                  out.print(attr.getNodeName());
                  out.print("=\"");
                  out.print(escape(attr.getNodeValue()));
                  out.print('"');
                }
                out.print('>');
                org.w3c.dom.NodeList children = node.getChildNodes();
                if (children != null) {
                   int len = children.getLength();
                   for (int i = 0; i < len; i++) {
                      xprint(document, children.item(i), out);
                   }
                }
            }
            break;
          }
          // print text
          case Node.TEXT_NODE: {
            out.print(escape(node.getNodeValue()));
            break;
          }
          // Comments, CDATA sections, processing instructions and other node types produce no
          // output.
          default: {
            break;
          }
        } // switch

        // Query elements printed no start tag, so they get no closing tag either.
        if ((type == org.w3c.dom.Node.ELEMENT_NODE) && (!node.getNodeName().equals(sqltag))) {
            out.print("</");
            out.print(node.getNodeName());
            out.print('>');
            out.println();
        }
        out.flush();
    }

    // replaces the markup characters of a text or an attribute value by their entities
    private static String escape(String str) {
        // & must be replaced first; done later, it would turn the & of &lt; into &amp;lt;. For
        // example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. None of the patterns holds a regex
        // metacharacter, so replaceAll acts as a plain replace.
        return str.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\"","&quot;");
    }

    /**
       * Sorts the specified Attributes.
       */
      private Attr[] sortAttributes(NamedNodeMap nodemap) {

        // A null map yields an empty array.
        int len = (nodemap != null) ? nodemap.getLength() : 0;
        Attr array[] = new Attr[len];
        for (int i = 0; i < len; i++) {
          array[i] = (Attr)nodemap.item(i);
        }
        // Selection sort: each pass finds the smallest remaining name and swaps it into position
        // i. compareTo orders by UTF-16 code units, so uppercase sorts first: b, a, C becomes C,
        // a, b.
        for (int i = 0; i < len - 1; i++) {
          String name  = array[i].getNodeName();
          int    index = i;
          for (int j = i + 1; j < len; j++) {
            String curName = array[j].getNodeName();
            if (curName.compareTo(name) < 0) {
              name  = curName;
              index = j;
            }
          }
          if (index != i) {
            Attr temp    = array[i];
            array[i]     = array[index];
            array[index] = temp;
          }
        }

        return array;

      }

}
