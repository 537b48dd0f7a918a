/*
 * Runs Referer end to end against the database named in logloader.properties. Before each test
 * ld_log is dropped; each test then writes synthetic combined-format lines to temporary files,
 * loads them, and checks the stored rows with SQL. The cases cover dropping own-site referers,
 * file ids across repeated loads, format errors, missing files, explicit and overridden date
 * ranges, and the demo window.
 */
package melsadex.logloader;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Vector;

import melsadex.common.DataInput;
import melsadex.common.exception.OkException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RefererTest {
	static final String SITE = "http://www.mysite.com";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Dropping the table resets file ids to 1, because each Referer's constructor runs the ld_log
	 * script again.
	 */
	@Before
	public void emptyTable() throws Exception {
		Connection conn = new DataInput().getConnection();
		conn.createStatement().execute("DROP TABLE IF EXISTS ld_log");
		conn.close();
	}

	/**
	 * Builds one combined log line at 10:00:00 on the given dd/MMM/yyyy day, with status 200.
	 */
	static String line(String ip, String date, String uri, String referer) {
		return ip + " - - [" + date + ":10:00:00 +0200] \"GET " + uri
				+ " HTTP/1.1\" 200 10 \"" + referer + "\" \"Mozilla/5.0\"\n";
	}

	File log(String text) throws Exception {
		File f = tmp.newFile();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	/**
	 * Every Referer here runs in demo mode with SITE as its site name, so referers from SITE count
	 * as internal.
	 */
	Referer referer(File f, int ini, int fin) throws OkException {
		return new Referer(f, "en", "logloader", SITE, false, true, ini, fin,
				new DataInput());
	}

	/**
	 * Collects the first column of each row as strings, so toString gives a bracketed list to
	 * compare.
	 */
	Vector rows(String sql) throws Exception {
		Vector v = new Vector();
		Connection conn = new DataInput().getConnection();
		ResultSet rs = conn.createStatement().executeQuery(sql);
		while (rs.next())
			v.addElement(rs.getString(1));
		conn.close();
		return v;
	}

	@Test
	public void loadsOutsideReferersOnly() throws Exception {
		File f = log(line("10.0.0.1", "10/Oct/2026", "/index.html", "http://www.google.com/?q=x")
				+ line("10.0.0.2", "10/Oct/2026", "/logo.png", "http://other.org/")
				+ line("10.0.0.3", "11/Oct/2026", "/about.html", SITE + "/index.html")
				+ line("10.0.0.4", "11/Oct/2026", "/contact.html", "-")
				+ line("10.0.0.5", "12/Oct/2026", "/news.html", "http://blog.net/"));
		// Own-site and '-' referers are not stored, and the png row is kept with POSIBLE_PAGINA_ID
		// FALSE; a partition value of 2 still yields all three rows.
		assertTrue(referer(f, 0, 0).load_file(2));
		assertEquals("[2026-10-10|10:00:00|10.0.0.1|/index.html|http://www.google.com/?q=x|TRUE|1|1,"
				+ " 2026-10-10|10:00:00|10.0.0.2|/logo.png|http://other.org/|FALSE|1|1,"
				+ " 2026-10-12|10:00:00|10.0.0.5|/news.html|http://blog.net/|TRUE|1|1]",
				rows("select s_date||'|'||s_time||'|'||c_ip||'|'||cs_uri_stem||'|'||cs_referer||'|'"
						+ "||POSIBLE_PAGINA_ID||'|'||INPUT_FILE_ID||'|'||DOMAIN_ID from ld_log order by c_ip").toString());
		// A second load of the same file gets INPUT_FILE_ID 2 and stores its three rows again.
		assertTrue(referer(f, 0, 0).load_file(1000));
		assertEquals("[3]", rows("select count(*) from ld_log where INPUT_FILE_ID=2").toString());
	}

	@Test
	public void failsOnBadFormatAndMissingFile() throws Exception {
		StringBuffer text = new StringBuffer();
		// 1002 lines, all with '-' referers, must make the load fail with "not in combined log
		// format" on standard error, which is captured here.
		for (int i = 0; i < 1002; i++)
			text.append(line("10.0.0.4", "11/Oct/2026", "/contact.html", "-"));
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out));
		try {
			assertFalse(referer(log(text.toString()), 0, 0).load_file(1000));
		} finally {
			System.setErr(err);
		}
		assertTrue(out.toString().contains("not in combined log format"));
		text = new StringBuffer();
		for (int i = 0; i < 1002; i++)
			text.append(line("10.0.0.5", "11/Oct/2026", "/a.html", SITE + "/")
					+ line("10.0.0.6", "09/Oct/2026", "/b.html", "http://ext.org/"));
		assertTrue(referer(log(line("10.0.0.7", "10/Oct/2026", "/c.html", "http://ext.org/")
				+ text + line("10.0.0.8", "12/Oct/2026", "/d.html", "http://ext.org/")), 0, 0).load_file(1000));
		assertEquals("[10.0.0.7, 10.0.0.8]", rows("select c_ip from ld_log order by c_ip").toString());
		try {
			// A missing log file fails in the constructor, with the file name in the message.
			referer(new File(tmp.getRoot(), "none.log"), 0, 0);
			fail();
		} catch (OkException e) {
			assertTrue(e.getMessage().contains("none.log"));
		}
	}

	@Test
	public void keepsToDateRange() throws Exception {
		String text = "";
		for (int d = 10; d <= 13; d++)
			text += line("10.0.0." + d, d + "/Oct/2026", "/p.html", "http://ext.org/");
		// Bounds 20261011..20261011 keep only the 11 Oct line of the four days.
		assertTrue(referer(log(text), 20261011, 20261011).load_file(1000));
		assertEquals("[2026-10-11]", rows("select s_date from ld_log").toString());
		Referer r = referer(log(text), 20261011, 20261011);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		// set_dates overrides the constructor's range, so file id 2 stores 12 and 13 Oct.
		r.set_dates(fmt.parse("20261012"), fmt.parse("20261013"), 30);
		assertTrue(r.load_file(1000));
		assertEquals("[2026-10-12, 2026-10-13]",
				rows("select s_date from ld_log where INPUT_FILE_ID=2 order by s_date").toString());
	}

	@Test
	public void demoKeepsToDemoDays() throws Exception {
		File f = log(line("10.0.0.1", "01/Jan/2026", "/a.html", "http://ext.org/")
				+ line("10.0.0.2", "10/Jan/2026", "/b.html", "http://ext.org/")
				+ line("10.0.0.3", "20/Feb/2026", "/c.html", "http://ext.org/"));
		// With no bounds, 1 Jan becomes the start and demo mode caps the end at 31 Jan, dropping
		// 20 Feb.
		assertTrue(referer(f, 0, 0).load_file(1000));
		// An explicit end of 31 Dec is still cut to 30 days after 1 Jan, so both loads store the
		// same two dates.
		assertTrue(referer(f, 20260101, 20261231).load_file(1000));
		assertEquals("[2026-01-01, 2026-01-01, 2026-01-10, 2026-01-10]",
				rows("select s_date from ld_log order by s_date").toString());
	}
}
