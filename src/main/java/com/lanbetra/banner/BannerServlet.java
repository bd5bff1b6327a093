/*
 * Serves rotating banner images and redirects banner clicks, driven by a key=value configuration
 * file named by an init parameter or by the query string. doGet resolves and caches the
 * configuration. In show mode, showBanner picks the next image from the configured directory,
 * stores its target URL in the session under the requested id, and streams the file. In any other
 * mode, goToSite looks that URL up again and sends a redirect. Parsed configurations and shared
 * rotation counters live in static tables used by all requests, and a cached configuration is
 * reread when the file's modification time changes.
 */
package com.lanbetra.banner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class BannerServlet extends HttpServlet {

	/**
	 * Reported by getServletInfo.
	 */
	private static final String VERSION = "ver. " + "2.1";
	/**
	 * HTML notice printed to standard output once, at init.
	 */
	private static final String CPR = "&copy;&nbsp;<a href=mailto:" + "info@bannerco.example" + ">BannerCo</a>&nbsp;";
	private static final String DEFAULT_SITE = "http://www.bannerco.example";
// session related variables
	private static final String BANNER_SESSION = "bannerservletver. 2.0";
	/**
	 * Session attribute name for a Hashtable that maps banner id to target URL; showBanner writes
	 * it and goToSite reads it.
	 */
	private static final String BANNER_SESSION_KEY = "bannerservletver. 1.9";
// configuration record strings
	private static final String DIR = "dir"; // images directory
	private static final String LOG = "log"; // log dir
	/**
	 * Config key whose value "1" makes one rotation shared by every visitor of a configuration;
	 * any other value rotates per session.
	 */
	private static final String ROTATE = "rotate";
	/**
	 * Used three ways: as the start-index counter inside a config table, as the shared counter
	 * inside each indexes entry, and as a session attribute.
	 */
	private static final String BANNERINDEX = "bi";
	/**
	 * Config entry holding the file's lastModified time as a string; readConfig adds it and
	 * getConfig compares it.
	 */
	private static final String EDITED = "edited";
	/**
	 * Set to "yes" by readConfig when the log path does not exist, so the log value is then used
	 * as a file name prefix without a date.
	 */
	private static final String LOGDIR = "logdir";
	private static final String DEFROTATE = "0";
	/**
	 * Suffixes that put view lines and click lines into separate log files.
	 */
	private static final String VIEW_POSTFIX = "v";
	private static final String CLICK_POSTFIX = "c";
/************************* configuration file related variables ***************/
	private static final String CONFIG = "config"; // cfg file name
	private static final String MODE = "mode"; // 1 - show, otherwise - navigate
	private static final String ID = "id"; // key of the banner url stored in the session
/************************* hash tables with cfg content **************/
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Replaced at init by the platform file.separator; appended to directory paths and used in the
	 * containment check.
	 */
	static String separator = "/";
	/**
	 * Parsed configurations keyed by the config path string exactly as given.
	 */
	private static Hashtable cfgs;
	private static Hashtable	logs;
	/**
	 * Per config name, a small Hashtable holding the shared rotation position under BANNERINDEX.
	 */
	private static Hashtable indexes;
	/**
	 * Guards writes to cfgs in getConfig.
	 */
	private static Object mutex = new Object();
	/**
	 * Used by lookupFile to resolve relative paths against the web app root.
	 */
	private ServletContext context;
//**********************************************************************************//
	@Override
	public void init(ServletConfig config) throws ServletException {
		// Must run first so that getInitParameter works.
		super.init(config);
		separator = System.getProperty("file.separator");
		context = config.getServletContext();
		// HashTable for cfgs	
		cfgs = new Hashtable();
		// HashTable for logs	
		logs = new Hashtable();
		// HashTable for indexes	
		indexes = new Hashtable();
		System.out.println(CPR + "ver. 1.9");
	}
//**********************************************************************************//
	public void destroy() {
	}
//**********************************************************************************//
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException { 
		// POST is handled like GET; only the query string is read, never the body.
		doGet(req, res);
	}
//**********************************************************************************//
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException { 
		String query = req.getQueryString();
		if (query == null) query = "";
		// Without an init parameter, the query is the only source of a config name.
		if (query.length() == 0 && getInitParameter(CONFIG) == null) {
			errorMessage("Could not open configuration file", res);
			return;
		}
		String cfg = null;
		// The init parameter takes precedence; when it is set, the query is not consulted for the
		// config and the containment check is skipped.
		if ((cfg = getInitParameter(CONFIG)) == null) {
			// "config=banners.cfg&mode=1" yields "banners.cfg"; a query without config=, such as
			// "banners.cfg", is used whole.
			cfg = getFromQuery(query, CONFIG + "=");
			if (cfg.length() == 0)
				cfg = query;
			// a config named in the query must lie inside the web app
			if (!lookupFile(cfg).getCanonicalPath().startsWith(new File(context.getRealPath("/")).getCanonicalPath() + separator)) {
				errorMessage("Wrong configuration file", res);
				return;
			}
		}
		// Null means the file could not be read.
		Hashtable hashCfg = getConfig(cfg);
		if (hashCfg == null) {
			errorMessage("Wrong configuration file", res);
			return;
		}		
		// readConfig removes DIR when it is not an existing, listable directory, so null covers
		// both a missing entry and a bad one.
		String dir = (String) hashCfg.get(DIR);
		if (dir == null) {
			errorMessage("Could not open data directory", res);
			return;
		}		
		// mode
		String mode = getFromQuery(query, MODE + "=");
		// Defaults to showing; any other value, such as mode=2, redirects.
		if (mode.length() == 0)
			mode = "1";
		// Separates several banner slots on one page, because the URL is stored per id, so a click
		// on a slot redirects to the banner last shown there.
		String id = getFromQuery(query, ID + "=");
		if (id.length() == 0)
			id = "1";
		// Creates a session if the request has none.
		HttpSession session = req.getSession();
		if (mode.equals("1"))
			showBanner(hashCfg, cfg, id, session, req, res);
		else
			goToSite(hashCfg, id, session, req, res);
	}
//**********************************************************************************//
// goes thru
	private void goToSite(Hashtable hashCfg, String id, HttpSession session, HttpServletRequest req, HttpServletResponse res) throws IOException {
		// Lookup order: the session map entry for id; if there is no map, the first image's URL. A
		// map that lacks the id leaves url null, so DEFAULT_SITE is used.
		String url = null;
		if (session == null) {
		// fall back to the first banner's url
			url = getFirstSite(hashCfg);
		} else {
			Hashtable urls = (Hashtable)session.getAttribute(BANNER_SESSION_KEY);
			if (urls == null)
				url = getFirstSite(hashCfg);
			else
				url = (String)urls.get(id);
		}
		if (url == null)
			url = DEFAULT_SITE;
		if (hashCfg.get(LOG) != null) {
			// Reverse lookup of the config key whose value equals the URL; readConfig lowercased
			// the keys, so the log records the lowercased file name.
			String fileName = getFileByUrl(hashCfg, url); 
			if (fileName != null)
				writeLog(hashCfg, fileName, url, CLICK_POSTFIX, req);
		}
		// encodeRedirectURL may append the session id when cookies are not in use.
		res.sendRedirect(res.encodeRedirectURL(url));
	}
//**********************************************************************************//
// gets the file to display
	private void showBanner(Hashtable hashCfg, String cfgName, String id, HttpSession session, HttpServletRequest req, HttpServletResponse res) throws IOException {
		String dir = (String) hashCfg.get(DIR);
		String rotate = (String)hashCfg.get(ROTATE);
		File folder = null;
		int bindex = 0;
		Vector v = null;
		int next = 0;
		folder = lookupFile(dir);
		// Keeps only image names, in the order returned by File.list, which makes no ordering
		// guarantee.
		v = folder == null ? new Vector() : getGraphFiles(folder.list());
		if (v.size() == 0) {
			res.setContentType("text/html");
			PrintWriter out = res.getWriter();
			out.println("Directory is empty");
			out.flush();	
			out.close();
			return;
		}
		// Shared rotation. With 3 images and a stored value of 2, index 2 is shown and 3 is
		// stored; the next request reads 3, wraps it to 0 and stores 1. Wrapping on read also
		// covers a directory that shrank.
		if (rotate.equals("1")) {
			Hashtable ht = (Hashtable)indexes.get(cfgName);
			if (ht == null) {
				ht = new Hashtable();
				ht.put(BANNERINDEX, new Integer(0));
				indexes.putIfAbsent(cfgName, ht);
			}
			// Locking the per-config table makes the read and increment one step across threads.
			synchronized(indexes.get(cfgName)) {
				ht = (Hashtable)indexes.get(cfgName);			
				bindex = ((Integer)ht.get(BANNERINDEX)).intValue();
				if (bindex >= v.size()) bindex = 0;
				next = bindex + 1;
				ht.put(BANNERINDEX, new Integer(next));
			}
		} else if (session != null) {
			synchronized(hashCfg.get(DIR)) {
				bindex = session.isNew() ? getInitIndex(hashCfg, v.size()) : (session.getAttribute(BANNERINDEX) == null ? 0 : ((Integer)session.getAttribute(BANNERINDEX)).intValue()); 
				if (bindex >= v.size()) bindex = 0;
				next = bindex + 1;
				session.setAttribute(BANNERINDEX, new Integer(next));
			}
		}
		// The name keeps its original case from the directory listing.
		String fileName = (String)v.elementAt(bindex);
		String url = null;
	// save url information
		if (session != null && (url = getUrl(hashCfg, fileName)) != null) {
			Hashtable urls = (Hashtable)session.getAttribute(BANNER_SESSION_KEY);
			if (urls == null)
				urls = new Hashtable();
			// Replaces any earlier URL for this id; the map is set again so the session holds the
			// change.
			urls.put(id, url);
			session.setAttribute(BANNER_SESSION_KEY, urls);
		}
		if (hashCfg.get(LOG) != null)
			writeLog(hashCfg, fileName, VIEW_POSTFIX, req);
		outputBanner(fileName, hashCfg, req.getHeader("user-agent"), res);
	}
//**********************************************************************************//
	private void writeLog(Hashtable hashCfg, String fileName, String url, String postfix, HttpServletRequest req) {
		// A click line is the common log fields followed by the quoted target URL.
		String log = (String)hashCfg.get(LOG);
		String logString = getLogString(fileName, req);
		logString += (" " + "\"" + url + "\"");
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(new Date());
		// save log file
		String fullName = null;	
		// A directory log gives, for example, "logs/" + yyyymmdd + "c.txt"; a prefix log gives
		// "stats" + "c.txt".
		if (hashCfg.get(LOGDIR) == null)
			fullName = log + stringDate(gc) + postfix + ".txt";
		else fullName  = log + postfix + ".txt";
		saveLog(hashCfg, fullName, logString);
	}
//**********************************************************************************//
	private int getInitIndex(Hashtable hashCfg, int size) {
		int ret = 0;
		synchronized(hashCfg.get(BANNERINDEX)) {
			ret = ((Integer)hashCfg.get(BANNERINDEX)).intValue();			
			int next = ret + 1;
			if (next >= size) next = 0;
			hashCfg.put(BANNERINDEX, new Integer(next));
		}
		return ret;
	}
//**********************************************************************************//
	private void writeLog(Hashtable hashCfg, String fileName, String postfix, HttpServletRequest req) {
		String log = (String)hashCfg.get(LOG);
		String logString = getLogString(fileName, req);
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(new Date());
		// save log file
		String fullName = null;	
		if (hashCfg.get(LOGDIR) == null)
			fullName = log + stringDate(gc) + postfix + ".txt";
		else fullName  = log + postfix + ".txt";
		saveLog(hashCfg, fullName, logString);
	}
//**********************************************************************************//
	private void saveLog(Hashtable hashCfg, String fullName, String logString) {
		// Locks on the log path string from the config; lines are appended, and any error is
		// ignored so the response still goes out.
		synchronized(hashCfg.get(LOG)) {
			try {
				// Opens in append mode; relative names resolve under the web app root.
				FileWriter fw = new FileWriter(lookupFile(fullName), true);
				PrintWriter pw = new PrintWriter(fw);
				pw.println(logString); 
				pw.flush();	pw.close();
				fw.close();
			} catch (Exception e) {}
		}
	}
//**********************************************************************************//
	private String getLogString(String fileName, HttpServletRequest req) {
		String host = req.getRemoteAddr();
		String agent = req.getHeader("User-Agent");
		String referer = req.getHeader("Referer");
		String filename = "\"" + fileName + "\"";
		if (host == null) host = "-"; 
		if (agent == null) agent = "-";
		else agent = "\"" + agent + "\"";
		if (referer == null) referer = "-";
		else referer = "\"" + referer + "\"";
		return host + " [" + new Date() + "] " + filename + " " + referer + " " + agent;
	}
//**********************************************************************************//
	private String stringDate(Calendar gc) {
		// Builds yyyymmdd with zero padding; Calendar.MONTH is zero-based, so month index 2 and
		// day 7 give "03" and "07".
		String ret = "" + gc.get(Calendar.YEAR);
		String month = "" + (gc.get(Calendar.MONTH) + 1);
		if (month.length() == 1) month = "0" + month;
		String day = "" + gc.get(Calendar.DATE);
		if (day.length() == 1) day = "0" + day;
		ret += (month + day);
		return ret;
	}
//**********************************************************************************//
	private String getFileByUrl(Hashtable hashCfg, String url) {
		String ret = null;
		// Hashtable enumeration order is unspecified, so when several keys share a URL, any one of
		// them may be returned.
		Enumeration en = hashCfg.keys();
		while (en.hasMoreElements()) {
			String key = ((String) en.nextElement());
			if (url.equals(hashCfg.get(key))) {
				ret = key;
				break;
			}
		}
		return ret;
	}
//**********************************************************************************//
	private String getFirstSite(Hashtable hashCfg) {
		// Repeats showBanner's listing and returns the URL mapped to the first image, or null when
		// there is no directory, no image or no mapping.
		File folder = lookupFile((String) hashCfg.get(DIR));
		if (folder == null) return null;
		Vector v =getGraphFiles(folder.list());
		if (v.size() == 0) return null;
		return getUrl(hashCfg, (String)v.elementAt(0));
	}
//**********************************************************************************//
	private String getUrl(Hashtable hashCfg, String file) {
		String lowerFile = file.toLowerCase();
		Enumeration en = hashCfg.keys();
		while (en.hasMoreElements()) {
			String key = ((String) en.nextElement());
			if (lowerFile.equals(key.toLowerCase())) 
				return (String)hashCfg.get(key);
		}
		return null;
	}
//**********************************************************************************//
	private void outputBanner(String fileName, Hashtable hashCfg, String userAgent, HttpServletResponse res) throws IOException {
		// readConfig ensures DIR ends with the separator, so plain concatenation gives a path.
		String fullname = (String) hashCfg.get(DIR) + fileName;
		// For MSIE user agents, no-store and expiry headers keep the image from being served from
		// cache.
		if (userAgent != null && userAgent.indexOf("MSIE") >= 0) {
			res.setHeader("Cache-control", "no-store");
			res.setHeader("Pragma", "no-cache");
			res.setDateHeader ("Expires", -1);
		}
		// The type comes from the text after the first dot: "top.gif" gives "image/gif", with the
		// extension's case kept.
		res.setContentType("image/" + fileName.substring(fileName.indexOf(".") + 1));
		ServletOutputStream os = res.getOutputStream();
		// An error status can only be sent if nothing has been written yet.
		if (!dumpFile(fullname, os) && !res.isCommitted())
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		os.flush(); os.close();
	}
//************************************************************************************//
	private boolean dumpFile(String fullName, OutputStream os) {
		FileInputStream fin = null;
		byte buffer[] = new byte[BUFFER_SIZE];
		int len = 0;
		// Any exception, even after part of the file was written, makes the result false.
		boolean ret = true;
		try {
			fin = new FileInputStream(lookupFile(fullName));
			while ((len = fin.read(buffer)) != -1)
				os.write(buffer, 0, len);
			fin.close();
		} catch (Exception e) {
			ret = false;
			try { if (fin != null) fin.close(); } catch (IOException ioe) {}
		}
		return ret;
	}
//**********************************************************************************//
	private Vector getGraphFiles(String[] flist) {
		Vector ret = new Vector();
		if (flist == null) return ret;
		for (int i = 0; i < flist.length; i++) {
			// Uppercased only for the test; the original name is stored.
			if (isGraphFile(flist[i].toUpperCase()))
				ret.addElement(flist[i]);
		}
		return ret;
	}
//**********************************************************************************//
	private boolean isGraphFile(String file) {
		int index = file.indexOf(".");
		// The dot must be neither first nor last, and the text after the first dot must match
		// exactly: ".gif" and "a.b.gif" are both rejected.
		if (index <= 0 || index == file.length() - 1)
			return false;
		String ext = file.substring(index + 1);
		return ext.equals("GIF") || ext.equals("JPG") || ext.equals("JPEG") || ext.equals("PNG");
	}
//**********************************************************************************//
	private Hashtable getConfig(String cfg) {
		boolean saveFlag = true;
		// A cached table is kept only while its EDITED stamp equals the file's current
		// lastModified; a mismatch or any exception forces a reread.
		Hashtable ret = (Hashtable) cfgs.get(cfg);
		if (ret != null) {
			try {
				String ed = (String) ret.get(EDITED);
				File f = lookupFile(cfg);
				saveFlag = ed.equals("" + f.lastModified());
			} catch (Exception e) {
				saveFlag = false;
			}
			if (!saveFlag) ret = null;
		}
		if (ret != null) return ret;
		ret = new Hashtable();
		// The new table is filled completely before it is published.
		if (!readConfig(cfg, ret)) return null;
		/*********************** save **********************/
		synchronized (mutex) {
			cfgs.put(cfg, ret);
		}
		return ret;
	}
//**********************************************************************************//
	private boolean readConfig(String cfg, Hashtable ht) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(cfg)))); 
			String line = null;
			int index = -1;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0) {
					index = line.indexOf("=");
					if (index > 0) {
						if (index < line.length() - 1) {
							if (!(line.charAt(0) == '#' || line.startsWith("//")))
								ht.put(line.substring(0, index).trim().toLowerCase(), line.substring(index + 1).trim());
						}
					}
				}
			}
			in.close();
			File f = lookupFile(cfg);
			ht.put(EDITED, "" + f.lastModified());
		} catch (Exception e) {
			return false;
		}
		// Without a rotate entry, rotation is per session.
		if (ht.get(ROTATE) == null)
			ht.put(ROTATE, DEFROTATE);
		String dir = (String) ht.get(DIR);
		if (dir != null) {
			// DIR is removed unless it names an existing directory; otherwise it gets a trailing
			// separator. An unlistable directory is removed too.
			File f = lookupFile(dir);
			if (!f.exists() || !f.isDirectory())
				ht.remove(DIR);
			else {
				if (!dir.endsWith(separator)) {
					dir += separator;
					ht.remove(DIR);
					ht.put(DIR, dir);
				}
			}
			if (lookupFile(dir).list() == null)
				ht.remove(DIR);
		}
		String log = (String) ht.get(LOG);
		if (log != null) {
			// A missing path sets LOGDIR, and the value is then a file prefix. An existing path is
			// treated as a directory and gets a separator, and it is dropped if it cannot be
			// listed, as with a regular file.
			File f = lookupFile(log);
			if (!f.exists() && !f.isDirectory())
				ht.put(LOGDIR, "yes");
			else {
				if (!log.endsWith(separator)) {
					log += separator;
					ht.remove(LOG);
					ht.put(LOG, log);
				}
				if (lookupFile(log).list() == null)
					ht.remove(LOG);
			}
		}
		// Start counter for getInitIndex, reset on every (re)load.
		ht.put(BANNERINDEX, new Integer(0));
		return true;
	}
//**********************************************************************************//
	private void errorMessage(String msg, HttpServletResponse res) throws IOException {
		res.setContentType("text/html");
		PrintWriter out = res.getWriter();
		out.println("<html>");
		out.println("<head>");
		out.println("<title>BannerServlet: error message</title>");
		out.println("</head>");
		out.println("<body>");
		out.println("<br><br><br><br><center>" + msg + "</center>");
		out.println("</body>");
		out.println("</html>");
		out.flush();
		out.close();
	}
//**********************************************************************************//
// cut & return interested parameter from request's query string
	private String getFromQuery(String query, String name) {
		if (query == null) return "";
		// No URL decoding is done; the value runs to the next '&' or to the end. For "mode=2&id=3"
		// with name "id=", the result is "3".
		int attrSt = query.indexOf(name);
		if (attrSt < 0) return "";
		String val = query.substring(attrSt + name.length());
		attrSt = val.indexOf("&");
		if (attrSt < 0) return val; else return val.substring(0, attrSt);
	}
//**********************************************************************************//
	public String getServletInfo() {
		return "A banner-rotate servlet " + VERSION;
	}
//**********************************************************************************//
	private File lookupFile(String pathname) {
	// Absolute paths are used as given; relative ones are resolved under getRealPath("/").
	File f = new File(pathname);
		if (f.isAbsolute())
			return f;
		else
			return new File(context.getRealPath("/"), pathname);
	}
//**********************************************************************************//
}
