/*
 * Checks SXPageTool's DOM edits on documents built with SQLtransformerTest's parse and compared
 * through its serialize, and EndsWithFilter's accept on a temporary folder.
 */
package com.obdevik.sxql.helpers;

import static com.obdevik.sxql.transformer.SQLtransformerTest.parse;
import static com.obdevik.sxql.transformer.SQLtransformerTest.serialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/** SXPageTool's DOM helpers and EndsWithFilter */
public class HelpersTest
{
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void elementsAreAppendedReadAndDeleted() throws Exception {
	// There are two head elements: the expected output shows only the first one receives appended
	// elements, while deleteChilds empties every head.
	Document doc = parse("<page><head/><list><a>1</a><a>2</a></list><head/></page>");
	// An element with no text of its own gives null, even one like list that has element children.
	assertNull(SXPageTool.getElementValue(doc, "head"));
	assertNull(SXPageTool.getElementValue(doc, "list"));
	SXPageTool.appendElement(doc, "head", "title", "  Books ");
	SXPageTool.appendElement(doc, "head", "meta");
	SXPageTool.appendElement(doc, "nothing", "title", "x");
	// The stored value is trimmed: "  Books " becomes Books.
	assertEquals("Books", SXPageTool.getElementValue(doc, "title"));
	assertNull(SXPageTool.getElementValue(doc, "nothing"));
	// The children of the other document's more element are appended to list in their order.
	SXPageTool.appendElements(doc, "list", parse("<more><b>3</b><c/></more>"), "more");
	assertEquals("<page><head><title>Books</title><meta/></head><list><a>1</a><a>2</a><b>3</b><c/></list><head/></page>",
		     serialize(doc));
	SXPageTool.deleteElements(doc, "a");
	SXPageTool.deleteChilds(doc, "head");
	assertEquals("<page><head/><list><b>3</b><c/></list><head/></page>", serialize(doc));
    }

    @Test public void attributesAreSetAndDeleted() throws Exception {
	Document doc = parse("<p><i n='a' v='1'/><i n='b' v='2'/><i n='a' v='3'/></p>");
	// The attribute value is trimmed as well; setAttribute changes only the i elements whose n is
	// a, both of them.
	SXPageTool.setElementAttribute(doc, "p", "class", " wide ");
	SXPageTool.setAttribute(doc, "i", "n", "a", "sel", "yes");
	SXPageTool.deleteAttributes(doc, "i", "v");
	assertEquals("<p class=\"wide\"><i n=\"a\" sel=\"yes\"/><i n=\"b\"/><i n=\"a\" sel=\"yes\"/></p>", serialize(doc));
    }

    @Test public void filterAcceptsTheEndingAndDirectories() throws Exception {
	tmp.newFolder("sub");
	EndsWithFilter filter = new EndsWithFilter(".xml");
	assertTrue(filter.accept(tmp.getRoot(), "page.xml"));
	// A directory is accepted though its name lacks the ending.
	assertTrue(filter.accept(tmp.getRoot(), "sub"));
	assertFalse(filter.accept(tmp.getRoot(), "page.xsl"));
    }
}
