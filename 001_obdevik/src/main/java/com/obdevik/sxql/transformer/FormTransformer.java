package com.obdevik.sxql.transformer;

import com.obdevik.sxql.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Transform the DOM document dynamically by filling the form fields
 * with values from a parameter map or from database queries
 */
public final class FormTransformer {

	private static String myself = "FormTransformer";
	
	private Connection connection = null;

	/**
	 * Default name of the elements whose "query" attribute is run.
	 */
	private String tagname = "sql";

	/* constructors */
	public FormTransformer(Connection conn) {
		connection = conn;
	}

	public FormTransformer(Connection conn, String element) {
		connection = conn;
		tagname = element;
	}

	/*
	 * this static method fills form with the user's data
	 * hmap has a string key (the text field name) and Object value (the value of
	 * this text field). Elements's types is checked by standart rules. First
	 * of all if we process the <input> element. If its type is "text", "hidden" or
	 * "password" then we fill it's value. else if it is a "checkbox" or "radio" it
	 * should be "checked" or not? Then we process other <textarea> field. its value
	 * should go between its <textarea> and </textarea>;
	 */
	public static void transform(Document doc, Map hmap) {

		Logger.log(4, myself, "transforming form against parameter hash");
		
		if (hmap == null) {
			Logger.log(1, myself, "null hash");
			return;
		}

		NodeList list = doc.getElementsByTagName("input");

		/* first of all process the "text" input fields */
		int length = list.getLength();
		for (int i = 0; i < length; i++) {

			Element elem = (Element) list.item(i);
			String name = elem.getAttribute("name");
			
			// An input with no name attribute reads as "", so a "" key in the map fills it.
			if (hmap.containsKey(name)) {

				String type = elem.getAttribute("type");
				if ("text".equalsIgnoreCase(type) || "hidden".equalsIgnoreCase(type)
						|| "password".equalsIgnoreCase(type)) {

					// Map values must be non-null; each one is written through toString().
					elem.setAttribute("value", hmap.get(name).toString());
					
				} else if ("radio".equalsIgnoreCase(type) || "checkbox".equalsIgnoreCase(type)) {
					
					String value = elem.getAttribute("value");
					// Case-insensitive match; a non-matching entry clears "checked", so default
					// checks are reset too.
					if (value.equalsIgnoreCase(hmap.get(name).toString())) {
						elem.setAttribute("checked", "checked");	
					} else {
						elem.removeAttribute("checked");
					}
				}
			}
		}

		/* process the "textarea" fields */
		list = doc.getElementsByTagName("textarea");
		length = list.getLength();
		for (int i = 0; i < length; i++) {

			Element elem = (Element) list.item(i);
			String name = elem.getAttribute("name");
			if (hmap.containsKey(name)) {

				/* first of all clear this element */
				NodeList list2 = elem.getChildNodes();
				// Length is taken once and item(0) always removed, because the live list shrinks
				// on each removal.
				int list2Length = list2.getLength();
				for (int j = 0; j < list2Length; j++) {
					elem.removeChild(list2.item(0));
				}

				/* now append the new data */
				elem.appendChild(doc.createTextNode(hmap.get(name)
						.toString()));
			}
		}
	}

	/*
	 * runs the "query" attribute of the element, fills its first child element
	 * with the retrieved values and returns the number of rows processed
	 */
	private int docRetrieve(Document doc, Element elem) {
		// -1 means no document; 0 means an empty or blank query.
		if (doc == null)
			return -1;

		int counter = 0;

		String query = elem.getAttribute("query");
		if (query == null || query.trim().equals("")) {
			return 0;
		}

		Logger.log(2, myself, query);

		/* retrieve the parent element */
		Element parent = null;
		// Only the first element child is the template; later children are never filled.
		NodeList node = elem.getChildNodes();
		int nodeLength = node.getLength();
		for (int i = 0; i < nodeLength; i++) {

			Node childNode = node.item(i);
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {

				parent = (Element) childNode;
				break;
			}
		}

		/* retrieve the data from the database */
		Statement stmt = null;
		ResultSet rset = null;
		try {
			stmt = connection.createStatement();
			rset = stmt.executeQuery(query);

			ResultSetMetaData rsmd = rset.getMetaData();
			int count = rsmd.getColumnCount();

			// Every row writes into the same template, so the last row's non-null values remain;
			// e.g. 3 rows give counter 3 and row 3's values.
			while (rset.next()) {
				++counter;

				for (int k = 1; k <= count; k++) {

					// Column labels are matched to input names without regard to case.
					String attr = rsmd.getColumnLabel(k);
					String value = rset.getString(k);

					// A NULL column leaves whatever the field held before.
					if (value != null && parent != null) {
						replaceValues(parent, attr, value);
					}
				}
			}

		} catch (SQLException e) {
			// SQL errors are logged, not thrown, so the caller only sees a smaller row count.
			Logger.log(3, myself, e.toString());
			
		} finally {
			try {
				if (rset != null) {
					rset.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				Logger.log(3, myself, e.toString());
			}
			/* any other failure is swallowed and the rows counted so far are returned */
			return counter;
		}
	}

	private void replaceValues(Element parent, String name, String value) {

		/* first of all process this node */
		if (parent.getNodeName().equalsIgnoreCase("input")) {

			/* and its name is the same as in the parameter */
			if (parent.getAttribute("name").equalsIgnoreCase(name)) {

				String type = parent.getAttribute("type");
				// Only text and hidden fields get a value here; password fields are left alone.
				if ("text".equalsIgnoreCase(type) || "hidden".equalsIgnoreCase(type)) {

					parent.setAttribute("value", value);
				
				} else if ("radio".equalsIgnoreCase(type) || "checkbox".equalsIgnoreCase(type)) {
					
					String attr = parent.getAttribute("value");
					
					if (attr.equalsIgnoreCase(value)) {
						parent.setAttribute("checked", "checked");
					} else {
						parent.removeAttribute("checked");
					}
				}
			}
		}

		/* then process all the node's children */
		NodeList childs = parent.getChildNodes();
		int childsLength = childs.getLength();
		for (int i = 0; i < childsLength; i++) {

			Node child = childs.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// Walks the whole subtree, so a named input matches at any depth.
				replaceValues((Element) child, name, value);
			}
		}
	}

	/*
	 * transform the document tree by processing all the tagname elements
	 */
	public void transform(Document doc) throws SQLException {
		
		// With no connection the document is returned unchanged.
		if (connection == null) {
			return;
		}

		/* retrieves all the tagname elements */
		NodeList list = doc.getElementsByTagName(tagname);
		int listLength = list.getLength();
		if (listLength == 0) {
			return;
		}
		/* process each tagname element separately */
		for (int i = 0; i < listLength; i++) {
			// Each element runs its own query; the row counts are not used.
			docRetrieve(doc, (Element) list.item(i));
		}
	}
}
