/*
 * Builds a fruit table in an H2 in-memory database once for the class and checks what
 * SQLtransformer does to sql elements by parsing small documents, transforming them in place and
 * comparing the serialized text. The second row has a null colour, which shows how empty values
 * are written. SXsubst's building and filling of queries and FormTransformer's filling of form
 * inputs are checked on the same table. parse and serialize are public so HelpersTest can use
 * them.
 */
package com.obdevik.sxql.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** SQLtransformer, SXsubst and FormTransformer on an H2 database in memory */
public class SQLtransformerTest
{
    /**
     * One connection serves every test and every transformer; H2 keeps this in-memory database
     * only while a connection to it stays open, and close() ends it.
     */
    static Connection conn;

    @BeforeClass public static void makeTable() throws Exception {
	// Lowercase column names become the element names and header texts the tests expect.
	conn = DriverManager.getConnection("jdbc:h2:mem:transformer;DATABASE_TO_LOWER=TRUE");
	Statement s = conn.createStatement();
	s.execute("create table fruit (id int, name varchar(20), colour varchar(20), qty int)");
	s.execute("insert into fruit values (1, 'apple', 'red', 5), (2, 'pear', null, 7)");
	s.close();
    }

    @AfterClass public static void close() throws Exception {
	conn.close();
    }

    @Test public void tableWithHeaderAndBodyOnly() throws Exception {
	// Inside a table the default output is a header row of column names in th, then one tr of td
	// per row, with the null colour written as br; out='body' leaves the header out.
	assertEquals("<r><table><tr><th>name</th><th>colour</th></tr>"
		     +"<tr><td>apple</td><td>red</td></tr><tr><td>pear</td><td><br/></td></tr></table>"
		     +"<table><tr><td>apple</td></tr><tr><td>pear</td></tr></table></r>",
		     transform("<r><table><sql query='select name, colour from fruit order by id'/></table>"
			       +"<table><sql query='select name from fruit order by id' out='body'/></table></r>"));
    }

    @Test public void elementsPerColumnAndRows() throws Exception {
	// Outside a table each value becomes an element named after its column; out='rows' wraps each
	// row in an element named after the table.
	assertEquals("<r><list><name>apple</name><name>pear</name></list>"
		     +"<list><fruit><name>apple</name><qty>5</qty></fruit><fruit><name>pear</name><qty>7</qty></fruit></list></r>",
		     transform("<r><list><sql query='select name from fruit order by id'/></list>"
			       +"<list><sql query='select name, qty from fruit order by id' out='rows'/></list></r>"));
    }

    @Test public void patternIsFilledByColumnNameInAttributesAndText() throws Exception {
	// A child pattern is copied once per row, and an empty attribute or empty element named after
	// a column gets that column's value.
	assertEquals("<r><item id=\"1\"><name>apple</name></item><item id=\"2\"><name>pear</name></item></r>",
		     transform("<r><sql query='select id, name from fruit order by id'><item id=''><name/></item></sql></r>"));
    }

    @Test public void nestedSqlRunsPerRow() throws Exception {
	// A nested query runs once per outer row, after $id has been replaced by that row's id.
	assertEquals("<r><item name=\"apple\"><qty>5</qty></item><item name=\"pear\"><qty>7</qty></item></r>",
		     transform("<r><sql query='select id, name from fruit order by id'><item name=''>"
			       +"<sql query='select qty from fruit where id = $id'/></item></sql></r>"));
	// Row 1 has colour red and name apple, so the nested query asks for names in ('red','apple')
	// and finds only apple's qty 5.
	assertEquals("<r><item><qty>5</qty></item></r>",
		     transform("<r><sql query='select name, colour from fruit where id = 1'><item>"
			       +"<sql query=\"select qty from fruit where name in ('$colour','$name')\"/></item></sql></r>"));
    }

    @Test public void hashFillsThePatternByColumnIndex() throws Exception {
	// out='hash' fills by column index; the attribute that already has a value, other='x', is
	// kept.
	assertEquals("<r><item id=\"1\" other=\"x\"><name>apple</name></item></r>",
		     transform("<r><sql query='select id, name from fruit where id = 1' out='hash'>"
			       +"<item id='' other='x'><name/></item></sql></r>"));
    }

    @Test public void sqlErrorBecomesSqlErrorElement() throws Exception {
	String out = transform("<r><sql query='select nothing from fruit'/></r>");
	// A failing query is replaced by an sqlError element holding the query text, a colon and the
	// exception.
	assertTrue(out, out.startsWith("<r><sqlError>select nothing from fruit: org.h2.jdbc.JdbcSQLSyntaxErrorException"));
	// A DOMException while building a result becomes an sqlError too, and the following sql
	// element is still run.
	out = transform("<r><n><sql query='select count(*) from fruit'/></n><sql query='select name from fruit where id = 1'/></r>");
	assertTrue(out, out.matches("<r><n><sqlError>select count\\(\\*\\) from fruit: org.w3c.dom.DOMException.*</sqlError></n><name>apple</name></r>"));
    }

    @Test public void transformWritesTheDocumentWithResults() throws Exception {
	StringWriter out = new StringWriter();
	// Given a writer, transform also writes the document with an ISO-8859-1 declaration and line
	// breaks after end tags; removing \r lets the check pass with either line separator.
	new SQLtransformer(conn, "sql").transform(parse("<r><list><sql query='select name from fruit where id = 1'/></list></r>"),
						 new PrintWriter(out));
	assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<r><list><name>apple</name>\n</list>\n</r>\n",
		     out.toString().replace("\r", ""));
	out = new StringWriter();
	// Quotes, ampersands and less-than signs, in attributes, in text and in query results, must
	// come out escaped.
	new SQLtransformer(conn, "sql").transform(parse("<r a='x &amp; &quot;y&quot;'><p>1 &lt; 2</p><table>"
							+"<sql query=\"select 'a&lt;b &amp; c' as v\"/></table></r>"), new PrintWriter(out));
	assertTrue(out.toString(), out.toString().contains("<r a=\"x &amp; &quot;y&quot;\"><p>1 &lt; 2</p>"));
	assertTrue(out.toString(), out.toString().contains("<td>a&lt;b &amp; c</td>"));
    }

    @Test public void eachTransformerKeepsItsTagAndWritesOnlyWhenGivenAWriter() throws Exception {
	SQLtransformer trans = new SQLtransformer(conn, "sql");
	// A second transformer with another tag is made only to show that the first one keeps its own
	// tag and still replaces sql elements.
	new SQLtransformer(conn, "query");
	// A transform with a writer, then one without; the one without only changes the document in
	// place.
	trans.transform(parse("<r/>"), new PrintWriter(new StringWriter()));
	Document doc = parse("<r><sql query='select name from fruit where id = 1'/></r>");
	trans.transform(doc);
	assertEquals("<r><name>apple</name></r>", serialize(doc));
    }

    @Test public void queryIsBuiltFromItsPartsWithStarAsPercent() throws Exception {
	Element sql = parse("<sql select='name' from='fruit' where=\"name like 'a*'\" order='by name'/>").getDocumentElement();
	// Each of select, from, where and order is put after its keyword, with a space in front of
	// each, and * becomes %; the order attribute follows the bare word order, so it holds by name.
	assertEquals(" select name from fruit where name like 'a%' order by name", SXsubst.getQuery(sql));
	assertEquals("<r><name>apple</name></r>",
		     transform("<r><sql select='name' from='fruit' where=\"name like 'a*'\" order='by name'/></r>"));
    }

    @Test public void requestParametersAreSubstitutedUntilAnUnknownOne() throws Exception {
	Document doc = parse("<r><sql query=\"select qty from fruit where name = '$name'\"/>"
			     +"<sql query=\"select qty from fruit where name = '$unknown' or name = '$name'\"/></r>");
	Hashtable hash = new Hashtable();
	hash.put("name", "pear");
	// In the second query $unknown has no value, so it keeps $name too, even though name is in the
	// hash.
	assertEquals(2, new SXsubst("sql").setQuery(doc, hash));
	assertEquals("select qty from fruit where name = 'pear'",
		     ((Element) doc.getElementsByTagName("sql").item(0)).getAttribute("query"));
	assertEquals("select qty from fruit where name = '$unknown' or name = '$name'",
		     ((Element) doc.getElementsByTagName("sql").item(1)).getAttribute("query"));
	new SQLtransformer(conn, "sql").transform(doc);
	// The second, unfilled query matches no fruit and adds nothing, so only the first result is
	// left.
	assertEquals("<r><qty>7</qty></r>", serialize(doc));
    }

    @Test public void formIsFilledFromTheQueryResult() throws Exception {
	Document doc = parse("<form><sql query='select name, colour from fruit where id = 1'><div>"
			     +"<input type='text' name='name'/><input type='radio' name='colour' value='red'/>"
			     +"<input type='radio' name='colour' value='green' checked='checked'/></div></sql></form>");
	// From row 1 the text input named name gets value apple, the radio whose value is red gets
	// checked, and the green one loses its check.
	new FormTransformer(conn).transform(doc);
	Element div = (Element) doc.getElementsByTagName("div").item(0);
	Element[] inputs = { (Element) div.getChildNodes().item(0), (Element) div.getChildNodes().item(1),
			     (Element) div.getChildNodes().item(2) };
	assertEquals("apple", inputs[0].getAttribute("value"));
	assertEquals("checked", inputs[1].getAttribute("checked"));
	assertFalse(inputs[2].hasAttribute("checked"));
    }

    static String transform(String xml) throws Exception {
	Document doc = parse(xml);
	new SQLtransformer(conn, "sql").transform(doc);
	return serialize(doc);
    }

    public static Document parse(String xml) throws Exception {
	// The same parser settings are used for every document of these tests.
	DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
	f.setNamespaceAware(true);
	return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    public static String serialize(Document doc) throws Exception {
	Transformer t = TransformerFactory.newInstance().newTransformer();
	// Without the declaration the output can be compared with the element text directly.
	t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	StringWriter out = new StringWriter();
	t.transform(new DOMSource(doc), new StreamResult(out));
	return out.toString();
    }
}
