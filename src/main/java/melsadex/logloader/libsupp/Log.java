/*
 * Holds shared state for loading a web log into the ld_log table: the open log reader, a
 * connection with auto-commit off, this load's input file id, the domain id and the date bounds.
 * The constructor prepares all of it, running the ld_log.sql classpath script and reserving a new
 * file id. The protected helpers then do parameterized writes, tell pages from static assets,
 * settle the date window from the first date seen, and test each row's date against that window.
 */
package melsadex.logloader.libsupp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import melsadex.common.DataInput;
import melsadex.common.exception.OkException;

public class Log {
	protected Hashtable hstCampos = new Hashtable();
	protected String msgLanguaje, msgModule, Site_name;
	protected Date FechaIni, FechaFin;
	/**
	 * Length in days of the window that load_restrictions allows in demo mode.
	 */
	protected int days_demo = 30;
	protected boolean demo;
	protected BufferedReader bfrFichero;
	protected long FileId;
	protected int Domain_id;
	private Connection conn;
	private SimpleDateFormat fmtDia = new SimpleDateFormat("yyyy-MM-dd");

	public Log(File FichLog, String msgLanguaje, String msgModule,
			String Site_name, boolean blok, boolean demo, int FechaIni,
			int FechaFin, DataInput oDataInput) throws OkException {
		this.msgLanguaje = msgLanguaje;
		this.msgModule = msgModule;
		this.Site_name = Site_name;
		this.demo = demo;
		try {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
			// A bound of 0 stays null, meaning no limit on that side; 20261011 parses to midnight,
			// 11 Oct 2026.
			if (FechaIni != 0)
				this.FechaIni = fmt.parse(String.valueOf(FechaIni));
			if (FechaFin != 0)
				this.FechaFin = fmt.parse(String.valueOf(FechaFin));
			bfrFichero = new BufferedReader(new FileReader(FichLog));
			conn = oDataInput.getConnection();
			// With auto-commit off, writes through execUpdt persist only once the connection is
			// committed.
			conn.setAutoCommit(false);
			if (!execUpdt("RUNSCRIPT FROM 'classpath:/ld_log.sql'"))
				throw new OkException("Cannot create table ld_log");
			Statement st = conn.createStatement();
			// Gives 1 on an empty table, otherwise one above the highest stored id, so two loads
			// of the same file get ids 1 and 2.
			ResultSet rs = st.executeQuery("select coalesce(max(INPUT_FILE_ID),0)+1 from ld_log");
			rs.next();
			FileId = rs.getLong(1);
			st.close();
			Domain_id = oDataInput.getDomain_id();
		} catch (FileNotFoundException e) {
			throw new OkException("Log file not found: " + FichLog.getPath());
		} catch (ParseException e) {
			throw new OkException("Bad date, expected yyyyMMdd: " + e.getMessage());
		} catch (SQLException e) {
			throw new OkException("Database error: " + e.getMessage());
		}
	}

	protected boolean execUpdt(String sql) {
		return execUpdt(sql, new Vector());
	}

	/**
	 * Binds every value as a string to placeholders 1..n in order; SQL errors are printed to
	 * standard error and returned as false, not thrown.
	 */
	protected boolean execUpdt(String sql, Vector values) {
		try {
			PreparedStatement st = conn.prepareStatement(sql);
			for (int i = 0; i < values.size(); i++)
				st.setString(i + 1, values.elementAt(i).toString());
			st.executeUpdate();
			st.close();
			return true;
		} catch (SQLException e) {
			System.err.println(e.getMessage());
			return false;
		}
	}

	/**
	 * Drops the query string and ignores case, so /Logo.PNG?v=2 is not a page, while /index.html
	 * and extensionless paths are.
	 */
	protected boolean is_page(String uri) {
		int q = uri.indexOf('?');
		String path = (q < 0 ? uri : uri.substring(0, q)).toLowerCase();
		return !(path.endsWith(".gif") || path.endsWith(".jpg")
				|| path.endsWith(".jpeg") || path.endsWith(".png")
				|| path.endsWith(".ico") || path.endsWith(".bmp")
				|| path.endsWith(".css") || path.endsWith(".js"));
	}

	/**
	 * Expects yyyy-MM-dd. Without a start bound, the first date passed becomes the start; in demo
	 * mode the end is capped at start plus days_demo, so 2026-01-01 allows up to 2026-01-31.
	 */
	protected void load_restrictions(String date) throws ParseException {
		if (FechaIni == null)
			FechaIni = fmtDia.parse(date);
		if (demo) {
			Calendar limit = Calendar.getInstance();
			limit.setTime(FechaIni);
			limit.add(Calendar.DATE, days_demo);
			if (FechaFin == null || FechaFin.after(limit.getTime()))
				FechaFin = limit.getTime();
		}
	}

	/**
	 * Both bounds are inclusive, and a null bound excludes nothing.
	 */
	protected boolean comp_row_log(String date) throws ParseException {
		Date d = fmtDia.parse(date);
		return (FechaIni == null || !d.before(FechaIni))
				&& (FechaFin == null || !d.after(FechaFin));
	}
}
