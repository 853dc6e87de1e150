/*
 * Starts one Jetty server on a free port with two web apps, each a fresh copy of src/main/webapp
 * in a temporary folder, and checks over real HTTP what the filter chain sends back for .html
 * requests. The root app gets extra pages, a sheet map entry, a form and a same.xml/same.xsl pair.
 * The bare app loses default.xsl and gets its own same.xml/same.xsl pair, so the answers of the
 * two apps can be told apart. All tests share the static server, context collection and base URL
 * set up once, and the cache test adds a third app to the running collection.
 */
package com.obdevik.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The filter chain as WEB-INF/web.xml joins it, in Jetty, over copies of the web app
    with test pages beside the example. */
public class SXQLWebAppTest
{
    /**
     * As a ClassRule the folder exists before startJetty runs and is deleted after stopJetty, so
     * the copied apps last for every test of the class.
     */
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static Server server;
    static ContextHandlerCollection contexts;
    static String base;

    @BeforeClass public static void startJetty() throws Exception {
	// Each app is its own copy, so files written or deleted in one reach neither the other app nor
	// the source tree.
	File app = copyWebApp("app");
	// Written as UTF-8 bytes; the non-ASCII characters let existingHtmlIsSentAsItIs check that the
	// bytes pass through unchanged.
	write(app, "static.html", "<html><body>as it is: Gr\u00fc\u00dfe \u20ac</body></html>");
	write(app, "plain.xml", "<plain><p>default sheet</p></plain>");
	write(app, "mapped.xml", "<mapped/>");
	write(app, "sheets/mapped.xsl", sheet("<xsl:template match='/'>from the map</xsl:template>"));
	// mapped.xml has no sheet of its own name, so this map entry, with its path relative to the
	// app folder, is what picks its sheet.
	write(app, "WEB-INF/xsltmap.properties", "mapped=sheets/mapped.xsl\n");
	// One control of each kind the form test fills: a text input, a checkbox, two radio buttons
	// with S checked at first so the test can see the check move, and a textarea with old text.
	write(app, "form.xml", "<page><form>"
	      +"<input type='text' name='who' value=''/>"
	      +"<input type='checkbox' name='agree' value='yes'/>"
	      +"<input type='radio' name='size' value='S' checked='checked'/>"
	      +"<input type='radio' name='size' value='L'/>"
	      +"<textarea name='note'>old</textarea></form></page>");
	write(app, "same.xml", "<same>app</same>");
	write(app, "same.xsl", sheet("<xsl:template match='/'>app <xsl:value-of select='.'/></xsl:template>"));
	File bare = copyWebApp("bare");
	// Without default.xsl the bare app has no sheet at all for bare.xml, the case where the XML
	// itself is sent.
	new File(bare, "default.xsl").delete();
	write(bare, "bare.xml", "<bare><p>no sheet</p></bare>");
	write(bare, "same.xml", "<same>bare</same>");
	write(bare, "same.xsl", sheet("<xsl:template match='/'>bare <xsl:value-of select='.'/></xsl:template>"));

	// Port 0 lets the system choose a free port; the real port is read from the first connector
	// once the server has started.
	server = new Server(0);
	contexts = new ContextHandlerCollection();
	// Both contexts serve a same.html from different folders, which the cache test uses to show
	// that each app keeps its own pages and sheets.
	contexts.addHandler(webApp("/", app));
	contexts.addHandler(webApp("/bare", bare));
	server.setHandler(contexts);
	server.start();
	base = "http://localhost:"+((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass public static void stopJetty() throws Exception {
	server.stop();
    }

    @Test public void existingHtmlIsSentAsItIs() throws IOException {
	// get turns each byte into one ISO-8859-1 character; turning the string back into those bytes
	// and decoding them as UTF-8 gives the file's text only if the server sent the file's bytes
	// untouched.
	assertEquals("<html><body>as it is: Gr\u00fc\u00dfe \u20ac</body></html>",
		     new String(get("/static.html").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
    }

    @Test public void htmlIsRenderedFromTheXmlBesideIt() throws IOException {
	// The setup writes no books.html or books.xml, so this page is built from the files copied
	// from the web app itself.
	String page = get("/books.html");
	assertTrue(page, page.contains("<title>Books</title>"));
	assertTrue(page, page.contains("<td>The Hobbit</td><td>Tolkien</td><td>1937</td>"));
	// A second request, made only to read the Content-Type header.
	assertTrue(new URL(base+"/books.html").openConnection().getContentType().startsWith("text/html"));
    }

    @Test public void missingPageGivesThe404Page() throws IOException {
	assertTrue(get("/nothing.html").contains("404 - Document not found"));
	// The root path, which names no file, gets the same 404 page as a missing file.
	assertTrue(get("/").contains("404 - Document not found"));
    }

    /**
     * The three pages each show one step of the order: books has a sheet of its own, mapped takes
     * the map's sheet, and plain falls back to default.xsl.
     */
    @Test public void sheetIsThePagesOwnThenTheMapsThenTheDefault() throws IOException {
	assertTrue(get("/books.html").contains("<th>title</th>"));
	assertEquals("from the map", get("/mapped.html").trim());
	String page = get("/plain.html");
	// (?s) lets \s* match line breaks, so whatever line breaks the sheet output puts between the
	// tags do not matter.
	assertTrue(page, page.matches("(?s)<html>\\s*<body>\\s*<p>default sheet</p>\\s*</body>\\s*</html>\\s*"));
    }

    @Test public void withoutAnySheetTheXmlIsSerialized() throws IOException {
	String page = get("/bare/bare.html");
	assertTrue(page, page.contains("<bare><p>no sheet</p></bare>"));
    }

    @Test public void requestParametersFillTheForm() throws IOException {
	// size=L must move the check from the S radio button to the L one.
	String page = get("/form.html?who=Ann&agree=yes&size=L&note=hello");
	assertTrue(page, input(page, "who").contains("value=\"Ann\""));
	assertTrue(page, input(page, "agree").contains("checked"));
	// The name text runs on past the name's closing quote into type and value to pick one radio
	// button; this relies on the output writing name, type and value in that order.
	assertTrue(page, input(page, "size\" type=\"radio\" value=\"L").contains("checked"));
	assertFalse(page, input(page, "size\" type=\"radio\" value=\"S").contains("checked"));
	assertTrue(page, page.contains(">hello</textarea>"));
    }

    @Test public void requestParameterSelectsRowsAndWithoutItTheQueryIsNotRun() throws IOException {
	// The author parameter fills the input and selects the rows; without it the list stays empty,
	// showing that the query was not run.
	String page = get("/books.html?author=Aus");
	assertTrue(page, page.contains("value=\"Aus\""));
	assertTrue(page, page.contains("<li>Emma (1815)</li>\n<li>Persuasion (1817)</li>\n</ul>"));
	assertTrue(get("/books.html").contains("<ul></ul>"));
    }

    @Test public void cacheKeepsEachAppsPagesAndSheetsAndWhenOffEditsShow() throws Exception {
	// Both apps hold files of the same names with different text, so a page or sheet answered from
	// the other app's cache would show here.
	assertEquals("app app", get("/same.html").trim());
	assertEquals("bare bare", get("/bare/same.html").trim());

	File nocache = copyWebApp("nocache");
	File webxml = new File(nocache, "WEB-INF/web.xml");
	// The copied web.xml gets a cache=off init-param right after the DocFilter class name; this
	// relies on that exact filter-class text being in web.xml.
	write(nocache, "WEB-INF/web.xml", new String(Files.readAllBytes(webxml.toPath()), StandardCharsets.UTF_8).replace(
	      "<filter-class>com.obdevik.filters.DocFilter</filter-class>", "<filter-class>com.obdevik.filters.DocFilter</filter-class>"
	      +"<init-param><param-name>cache</param-name><param-value>off</param-value></init-param>"));
	write(nocache, "page.html", "<p>old</p>");
	WebAppContext context = webApp("/nocache", nocache);
	// server.start has already run, so the new context is added to the running collection and
	// started by hand; it stays there until stopJetty.
	contexts.addHandler(context);
	context.start();
	assertEquals("<p>old</p>", get("/nocache/page.html"));
	// The file is overwritten while the app runs; with the cache off the next request must show
	// the new text.
	write(nocache, "page.html", "<p>new</p>");
	assertEquals("<p>new</p>", get("/nocache/page.html"));
    }

    /** the input tag whose name (and what follows it) is given */
    static String input(String page, String name) {
	// Pattern.quote makes the given text, quotes included, match literally, and [^>]* keeps the
	// match inside one tag; the assertion fails with the page in its message when no tag matches.
	Matcher m = Pattern.compile("<input[^>]*name=\""+Pattern.quote(name)+"\"[^>]*>").matcher(page);
	assertTrue(name+" in "+page, m.find());
	return m.group();
    }

    static WebAppContext webApp(String path, File dir) {
	WebAppContext context = new WebAppContext(dir.getPath(), path);
	// With parent loader priority the app's class loader asks the test's class path first, so the
	// filters come from the classes under test.
	context.setParentLoaderPriority(true);
	return context;
    }

    static File copyWebApp(String name) throws IOException {
	final Path from = Paths.get("src/main/webapp");
	final Path to = tmp.newFolder(name).toPath();
	// The stream from Files.walk holds open directories, so it is closed by the try block.
	try (Stream<Path> files = Files.walk(from)) {
	    // Casting the method reference to Iterable lets the walk run in a for-each loop;
	    // directories are skipped and made again from each file's parent, so empty directories are
	    // not copied.
	    for (Path f : (Iterable<Path>) files::iterator) {
		if (!Files.isDirectory(f)) {
		    Files.createDirectories(to.resolve(from.relativize(f)).getParent());
		    Files.copy(f, to.resolve(from.relativize(f)));
		}
	    }
	}
	return to.toFile();
    }

    static String sheet(String templates) {
	// Wraps the given templates in an XSLT 1.0 sheet with html output.
	return "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
	    +"<xsl:output method='html'/>"+templates+"</xsl:stylesheet>";
    }

    static void write(File dir, String name, String text) throws IOException {
	File f = new File(dir, name);
	// mkdirs makes sheets/ and WEB-INF/ as needed; Files.write replaces an existing file, which
	// the cache test relies on.
	f.getParentFile().mkdirs();
	Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String get(String path) throws IOException {
	InputStream in = new URL(base+path).openStream();
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	int c;
	while((c = in.read()) != -1) b.write(c);
	in.close();
	// ISO-8859-1 maps each byte to one character of the same value, so no byte is lost whatever
	// encoding the page uses.
	return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
