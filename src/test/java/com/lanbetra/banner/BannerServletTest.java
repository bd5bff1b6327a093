/*
 * Integration tests that start a Jetty server on a free port with the app's own web.xml, then
 * drive the banner servlet over HTTP. Each image file's bytes are its own name, so a response body
 * tells which image was served. Each test writes a fresh numbered config into the web root, then
 * calls show (expects 200 and image bytes) or click (mode=0, expects a 302 and reads Location). A
 * StringBuilder carries the session cookie between requests, and null stands for a visitor that
 * keeps none. The server, base URL, folders and config counter are static and are set once in
 * start, before any test runs.
 */
package com.lanbetra.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Starts the web app as the host does (web.xml from src/main/webapp) and asks it over HTTP.
public class BannerServletTest {

	/**
	 * As a class rule, the folder exists before start runs and is deleted after the last test, so
	 * every folder and config lives for the whole class.
	 */
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();
	private static Server server;
	private static String base;
	private static File images; // a.gif, b.png, c.jpg and notes.txt
	private static File one; // one.gif alone
	private static File empty; // notes.txt alone
	private static File root; // the web app root, which holds the configs
	/**
	 * Numbers config files, so each call writes a new file and a config never reuses another
	 * test's file.
	 */
	private static int configs = 0;
//**********************************************************************************//
	@BeforeClass
	public static void start() throws Exception {
		// The notes.txt files check that non-images are skipped; a folder holding only notes.txt
		// gives the empty-directory error.
		images = folder("images", "a.gif", "b.png", "c.jpg", "notes.txt");
		one = folder("one", "one.gif");
		empty = folder("empty", "notes.txt");
		// Serves as the web app's resource base; configs are written here, and a relative log path
		// resolves against it.
		root = temp.newFolder("webapp");
		// Port 0 binds a free port, which is read back from the connector to build the base URL.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext(root.getPath(), "/");
		// The path is relative to the working directory, so tests must run from the project root.
		webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		// Loads the servlet classes from the test classpath, since the temporary root has no
		// WEB-INF/lib.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/banner";
	}
//**********************************************************************************//
	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}
//**********************************************************************************//
	@Test
	public void rotateOneShowsEachImageOnceForAllVisitors() throws IOException {
		String cfg = config("dir=" + images, "rotate=1");
		Set<String> shown = new HashSet<String>();
		String first = null;
		for (int i = 0; i < 3; i++) {
			// A new empty builder per request means no cookie is sent, so each request is a new
			// visitor; with rotate=1 the three images must still all appear.
			HttpURLConnection c = get("config=" + cfg + "&id=1", new StringBuilder());
			String name = new String(body(c), StandardCharsets.US_ASCII);
			// The type comes from the extension, e.g. "b.png" gives "image/png".
			assertEquals("image/" + name.substring(name.indexOf(".") + 1), c.getContentType());
			if (first == null) first = name;
			shown.add(name);
		}
		assertEquals(Set.of("a.gif", "b.png", "c.jpg"), shown);
		// With three images, the fourth request comes back to the first.
		assertEquals(first, show(cfg, "1", new StringBuilder()));
	}
//**********************************************************************************//
	@Test
	public void rotateZeroWalksEachVisitorAndStartsTheNextOneFurther() throws IOException {
		String cfg = config("dir=" + images);
		StringBuilder visitor = new StringBuilder();
		// With no rotate line, one visitor walks the three images in turn, and a fourth view wraps
		// to the first.
		List<String> walk = List.of(show(cfg, "1", visitor), show(cfg, "1", visitor), show(cfg, "1", visitor));
		assertEquals(3, new HashSet<String>(walk).size());
		assertEquals(walk.get(0), show(cfg, "1", visitor));
		// A new visitor starts one image further on than the previous visitor started.
		assertEquals(walk.get(1), show(cfg, "1", new StringBuilder()));
	}
//**********************************************************************************//
	@Test
	public void clickGoesToTheUrlOfTheBannerShown() throws IOException {
		// The key for c.jpg is in upper case, so whenever c.jpg is shown the click also checks
		// that matching ignores case.
		String cfg = config("dir=" + images, "rotate=1", "a.gif=http://a.example/", "b.png=http://b.example/", "C.JPG=http://c.example/");
		StringBuilder visitor = new StringBuilder();
		String shown = show(cfg, "2", visitor);
		// Showing id 1 after id 2 checks that the session keeps the image per id, not just the
		// latest.
		show(cfg, "1", visitor);
		assertEquals("http://" + shown.charAt(0) + ".example/", click(cfg, "2", visitor));
		// Id 3 was never shown in this session, so the fixed default address is expected.
		assertEquals("http://www.bannerco.example", click(cfg, "3", visitor));
		String firstImage = null;
		for (String name : images.list())
			if (firstImage == null && !name.endsWith(".txt")) firstImage = name;
		// With no cookie there is no session record, so the click should fall back to the first
		// non-.txt name in File.list order.
		assertEquals("http://" + firstImage.charAt(0) + ".example/", click(cfg, "1", null));
	}
//**********************************************************************************//
	@Test
	public void viewsAndClicksAreLogged() throws IOException {
		File logs = temp.newFolder();
		String cfg = config("dir=" + one, "log=" + logs, "one.gif=http://one.example/");
		StringBuilder visitor = new StringBuilder();
		show(cfg, "1", visitor);
		click(cfg, "1", visitor);
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// A folder log path gives files named by date plus "v.txt" for views and "c.txt" for
		// clicks, one line per event.
		assertEquals(1, lines(new File(logs, day + "v.txt")).size());
		assertTrue(lines(new File(logs, day + "c.txt")).get(0).endsWith(" \"http://one.example/\""));
		// a log path that is no folder is a prefix; a relative one starts at the web app root
		cfg = config("dir=" + one, "log=log", "one.gif=http://one.example/");
		show(cfg, "1", visitor);
		click(cfg, "1", visitor);
		// A prefix log path adds no date: "log" gives logv.txt and logc.txt in the web root.
		assertEquals(1, lines(new File(root, "logv.txt")).size());
		assertTrue(lines(new File(root, "logc.txt")).get(0).endsWith(" \"http://one.example/\""));
	}
//**********************************************************************************//
	@Test
	public void bareQueryNamesTheConfigAndAnEditedConfigIsReadAgain() throws IOException {
		String cfg = config("dir=" + one, "one.gif=http://one.example/");
		StringBuilder visitor = new StringBuilder();
		// The whole query is the config path, with no "config=" name.
		assertEquals("one.gif", new String(body(get(cfg, visitor)), StandardCharsets.US_ASCII));
		assertEquals("http://one.example/", click(cfg, "1", visitor));
		File f = new File(cfg);
		long edited = f.lastModified();
		Files.write(f.toPath(), ("dir=" + one + "\none.gif=http://new.example/\n").getBytes(StandardCharsets.US_ASCII));
		// Moving the modification time 10 seconds on makes the edit visible even where timestamps
		// are coarse and the rewrite falls within the same second.
		f.setLastModified(edited + 10000);
		// The view under the edited config comes first, so the click is checked against it.
		show(cfg, "1", visitor);
		assertEquals("http://new.example/", click(cfg, "1", visitor));
	}
//**********************************************************************************//
	@Test
	public void errorsArePages() throws IOException {
		assertError("Could not open configuration file", "");
		// A missing file inside the root is reported as a wrong config, not as one that could not
		// be opened.
		assertError("Wrong configuration file", "config=" + root + "/none.cfg");
		Files.write(new File(temp.getRoot(), "outside.cfg").toPath(), ("dir=" + one + "\n").getBytes(StandardCharsets.US_ASCII));
		// A relative path that climbs out of the web root is rejected even though the file exists.
		assertError("Wrong configuration file", "config=../outside.cfg");
		assertError("Could not open data directory", "config=" + config("dir=" + temp.getRoot() + "/none"));
		assertError("Directory is empty", "config=" + config("dir=" + empty));
	}
//**********************************************************************************//
	private void assertError(String message, String query) throws IOException {
		HttpURLConnection c = get(query, null);
		// body reads getInputStream, which throws for status 400 and up, so these error pages must
		// come with a lower status.
		assertTrue(c.getContentType().startsWith("text/html"));
		assertTrue(new String(body(c), StandardCharsets.US_ASCII).contains(message));
	}
//**********************************************************************************//
	// image files whose bytes are their own names
	private static File folder(String name, String... files) throws IOException {
		File dir = temp.newFolder(name);
		for (String file : files)
			Files.write(new File(dir, file).toPath(), file.getBytes(StandardCharsets.US_ASCII));
		return dir;
	}
//**********************************************************************************//
	private static String config(String... lines) throws IOException {
		File f = new File(root, "banner" + (++configs) + ".cfg");
		// Joins the lines with \n and ends with a newline, e.g. ("dir=x", "rotate=1") gives
		// "dir=x\nrotate=1\n".
		Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.US_ASCII));
		return f.getPath();
	}
//**********************************************************************************//
	private static List<String> lines(File f) throws IOException {
		return Files.readAllLines(f.toPath());
	}
//**********************************************************************************//
	// the name of the image shown
	private String show(String cfg, String id, StringBuilder visitor) throws IOException {
		HttpURLConnection c = get("config=" + cfg + "&id=" + id, visitor);
		assertEquals(200, c.getResponseCode());
		return new String(body(c), StandardCharsets.US_ASCII);
	}
//**********************************************************************************//
	private String click(String cfg, String id, StringBuilder visitor) throws IOException {
		HttpURLConnection c = get("config=" + cfg + "&mode=0&id=" + id, visitor);
		// Not following redirects (set in get) keeps the 302 and its Location header readable.
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}
//**********************************************************************************//
	// visitor holds the session cookie, null for a visitor that keeps none
	private static HttpURLConnection get(String query, StringBuilder visitor) throws IOException {
		// An empty query asks the bare servlet URL with no "?".
		HttpURLConnection c = (HttpURLConnection) new URL(query.length() == 0 ? base : base + "?" + query).openConnection();
		c.setInstanceFollowRedirects(false);
		if (visitor != null && visitor.length() > 0)
			c.setRequestProperty("Cookie", visitor.toString());
		// Reading a header sends the request, so the Cookie header must be set before this line.
		String cookie = c.getHeaderField("Set-Cookie");
		if (visitor != null && cookie != null)
			visitor.replace(0, visitor.length(), cookie.substring(0, cookie.indexOf(";")));
		return c;
	}
//**********************************************************************************//
	private static byte[] body(HttpURLConnection c) throws IOException {
		// The stream is closed once its bytes are read.
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}
//**********************************************************************************//
}
