/*
 * Reads a web access log line by line, finds which space-separated tokens hold the client address,
 * date, time, request path and referer, and inserts one ld_log row per accepted line. For each
 * line, detectFields runs first and records the token positions in hstDetectedFields. parseLine
 * then reads those positions into a 17-slot vector indexed by hstCampos. load_file drops lines
 * outside the date restrictions or whose referer starts with Site_name. It commits every
 * numLinesPartition inserts and once at the end.
 */
package melsadex.logloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import jregex.Matcher;
import jregex.Pattern;

import melsadex.common.DataInput;
import melsadex.common.exception.OkException;
import melsadex.gui.FeedBack;
import melsadex.languaje.Languaje;
import melsadex.logloader.libsupp.Log;

public class Referer extends Log {
	/**
	 * Milliseconds spent in execUpdt for inserts, failed ones included; insertCount counts only
	 * successful inserts.
	 */
	private long insertTime;
	private long insertCount=0;
	private String errBadFormat, errBadFields;
	Vector vctCombLogFormat;
	/**
	 * Field name to regex, to required token index, and to detected token index; "-" in the index
	 * maps means not found yet.
	 */
	Hashtable hstCombLogFormat, hstRequiredFields, hstDetectedFields;

	public Referer(File FichLog, String msgLanguaje, String msgModule,
			String Site_name, boolean blok, boolean demo, int FechaIni,
			int FechaFin, DataInput oDataInput) throws OkException {
		super(FichLog, msgLanguaje, msgModule, Site_name, blok, demo, FechaIni,
				FechaFin, oDataInput);

		// Values are slots in the vector parseLine returns; load_file reads each field from its
		// slot, e.g. cs_referer from slot 3.
		hstCampos.put("s_date", "0");
		hstCampos.put("s_time", "1");
		hstCampos.put("c_ip", "2");
		hstCampos.put("cs_uri_stem", "8");
		hstCampos.put("cs_referer", "3");
		Languaje oLang = new Languaje(this.msgLanguaje, this.msgModule);
		errBadFields = oLang.get_text("errBadFields");
		errBadFormat = oLang.get_text("errBadFormat");

		// Must run before any call to detectFields, which reads the pattern tables it fills.
		initCombLogFormat();
	}

	/**
	 * Returns false on any exception, including the OkException for too many bad lines, since the
	 * catch below takes every Exception.
	 */
	public boolean load_file(long numLinesPartition) throws OkException {
		long numLines = 0;
		Hashtable hstCampos2 = new Hashtable();
		Vector vectCampos2 = new Vector();

		boolean sin_fechaIni = false;

		int parts = 0; //Variable para calcular las particiones en cada commit_count para el log de particiones.

		int inserts = 0;
		int lineasMali = 0;
		long tot_quitar = 0;

		try {
			String strLinea = "";
			while ((strLinea = bfrFichero.readLine()) != null) {
				boolean linea_ok = true;
				if (DataInput.isCANCELPROCESS()) {
					break;
				}
				// lineasMali counts unrecognised lines since the last insert, so the 1001st such
				// line in a row without an accepted line ends the load.
				if (lineasMali > 1000) {
					throw new OkException(errBadFormat);
				}

				// numLines counts inserts since the last commit; with numLinesPartition 500, the
				// read after the 500th insert commits and shows "500 rows loaded", then 1000 at
				// the next commit.
				if (numLines == numLinesPartition) {
					parts++;
					FeedBack.setTexto(parts * numLinesPartition + " rows loaded");
					if (!execUpdt("commit;")) {
						System.err
								.println("No se ha podido confirmar las insercciones");
					}
					numLines = 0;

				}
				if (detectFields(strLinea)) {
					Vector vctCampos = parseLine(strLinea);
					// A fresh map per line keeps rows from sharing one map.
					hstCampos2 = copyKeysWithEmptyValues(hstCampos);

					String result = "";

					Enumeration e = hstCampos.keys();
					while (e.hasMoreElements()) {
						String key = e.nextElement().toString();
						result = vctCampos.elementAt(
								Integer.valueOf(hstCampos.get(key)
										.toString())).toString();
						// The first real date in the file sets the date restrictions, once; later
						// dates are only checked by comp_row_log.
						if (key.compareTo("s_date") == 0 && !result.equals("-")) {
								if(!sin_fechaIni) {
									load_restrictions(result);
									sin_fechaIni = !sin_fechaIni;
								}
							if (!comp_row_log(result)) {
								linea_ok = false;
								break;
							}

						}
						// Uses the referer after parseLine has stripped its quotes.
						if (key.compareTo("cs_referer") == 0 && result.startsWith(Site_name) )
							linea_ok = false;
						hstCampos2.put(key, result);
					}

					if (linea_ok) {
						vectCampos2.addElement(hstCampos2);
					} else
						tot_quitar++;
					// vectCampos2 never holds more than one row, so each accepted line is inserted
					// at once; pending unrecognised lines are then folded into tot_quitar.
					if(vectCampos2.size()==1) {
						numLines = numLines + 1;
						if (!insertRows(vectCampos2)) {
							System.err.println("No se ha podido introducir datos en la BD");
						}
						vectCampos2 = new Vector();
						inserts++;
						tot_quitar +=lineasMali;
						lineasMali=0;
						
					}
				} else {
					lineasMali++;
				}
			}
			bfrFichero.close();
			if (!execUpdt("commit;")) {
				System.err.println("No se ha podido confirmar las insercciones");
			}
			// Total of dropped lines and unrecognised lines.
			System.out.println("Bad lines: " + String.valueOf(tot_quitar + lineasMali));
		} catch (FileNotFoundException ef) {
			System.err.println(ef.getMessage());
			ef.printStackTrace();
			return false;
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	private Hashtable copyKeysWithEmptyValues(Hashtable baseLog) {
		Hashtable result = new Hashtable();
		Enumeration e = baseLog.keys();
		while (e.hasMoreElements()) {
			result.put(e.nextElement(), "");
		}
		return result;
	}

	/**
	 * Overrides the date window and demo day count held by Log.
	 */
	public void set_dates(Date x, Date y, int days) {
		FechaIni = x;
		FechaFin = y;
		days_demo = days;
	}

	/**
	 * Both enumerations walk the same unchanged Hashtable, so the column list and the bound "?"
	 * values come out in the same order. POSIBLE_PAGINA_ID is inlined as a quoted literal from
	 * is_page; single quotes in values become '¨'.
	 */
	private boolean insertRows(Vector vectRows) {
		try {
			for (int i = 0; i < vectRows.size(); i++) {
				String sql = "Insert into ld_log (";
				Vector values = new Vector();
				Enumeration e = ((Hashtable) vectRows.elementAt(i)).keys();
				while (e.hasMoreElements()) {
					sql += e.nextElement().toString() + ",";
				}
				if (sql.endsWith(","))
					sql += "POSIBLE_PAGINA_ID,INPUT_FILE_ID,DOMAIN_ID) values (";
				e = ((Hashtable) vectRows.elementAt(i)).keys();
				while (e.hasMoreElements()) {
					values.addElement(((Hashtable) vectRows.elementAt(i)).get(
							e.nextElement()).toString().replace('\'',
							'¨'));
					sql += "?,";
				}
				if (sql.endsWith(","))
					sql += "'" + is_page(((Hashtable) vectRows.elementAt(i)).get(
							"cs_uri_stem").toString()) + "',";

				sql += FileId + "," + Domain_id + ");";

				// Elapsed time is added whether the insert succeeds or fails.
				long t_inicial = new Date().getTime();
				if (!execUpdt(sql, values)) {
					long t_total = new Date().getTime() - t_inicial;
					this.insertTime += t_total;
					System.err
							.println("No se pudo realizar la insercion en la BD");
					System.err.println("Sentencia: " + sql);
					return false;
				} else {
					this.insertCount++;
					long t_total = new Date().getTime() - t_inicial;
					this.insertTime += t_total;
				}
			}
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	private void initCombLogFormat() {
		vctCombLogFormat = new Vector();
		hstCombLogFormat = new Hashtable();
		hstRequiredFields = new Hashtable();
		hstDetectedFields = new Hashtable();
		// c_ip is four dotted numbers; s_date is d/Mon/yyyy or yyyy-mm-dd. s_time is three pairs
		// of digits, either after a colon as in "[10/Oct/2000:13:55:36" or at the token start. The
		// path token starts with "/", and the referer starts with http, optionally after a quote.
		hstCombLogFormat.put("c_ip", "\\d{1,}\\.\\d{1,}\\.\\d{1,}\\.\\d{1,}");
		hstCombLogFormat.put("s_date", "\\d{1,}/\\D{3}/\\d{4}|\\d{4}-\\d{2}-\\d{2}");
		hstCombLogFormat.put("s_time", ":\\d{2}:\\d{2}:\\d{2}|^\\d{2}:\\d{2}:\\d{2}");
		hstCombLogFormat.put("cs_uri_stem", "^/");
		hstCombLogFormat.put("cs_referer", "^\"http|^http");

		// Order in which each token is tested against the patterns; the first unclaimed field that
		// matches takes the token.
		vctCombLogFormat.addElement("c_ip");
		vctCombLogFormat.addElement("s_date");
		vctCombLogFormat.addElement("s_time");
		vctCombLogFormat.addElement("cs_uri_stem");
		vctCombLogFormat.addElement("cs_referer");

		//Requeridos para el referer
		hstRequiredFields.put("cs_uri_stem", "-");
		hstRequiredFields.put("cs_referer", "-");

		hstDetectedFields.put("c_ip", "-");
		hstDetectedFields.put("s_date", "-");
		hstDetectedFields.put("s_time", "-");
		hstDetectedFields.put("cs_uri_stem", "-");
		hstDetectedFields.put("cs_referer", "-");
	}

	/**
	 * StringTokenizer merges runs of spaces and yields no empty tokens, so quoted values with
	 * spaces span several tokens.
	 */
	private Vector splitFields(String strLinea) {
		Vector vctFields = new Vector();
		StringTokenizer st1 = new StringTokenizer(strLinea, " ");
		while (st1.hasMoreTokens()) {
			vctFields.addElement(st1.nextToken());
		}
		return vctFields;
	}

	private boolean detectFields(String strLine) {
		// All five fields are reset to required for every line, so a line is accepted only if
		// every field is found.
		hstRequiredFields.put("c_ip", "-");
		hstRequiredFields.put("s_date", "-");
		hstRequiredFields.put("s_time", "-");
		hstRequiredFields.put("cs_uri_stem", "-");
		hstRequiredFields.put("cs_referer", "-");

		hstDetectedFields.put("c_ip", "-");
		hstDetectedFields.put("s_date", "-");
		hstDetectedFields.put("s_time", "-");
		hstDetectedFields.put("cs_uri_stem", "-");
		hstDetectedFields.put("cs_referer", "-");

		int i = 0;
		Vector fields = splitFields(strLine);
		for (int x = 0; x < fields.size(); x++) {
			for (i = 0; i < vctCombLogFormat.size(); i++) {
				if (hstDetectedFields.get(vctCombLogFormat.elementAt(i)
						.toString()).toString().equals("-")
						&& matches(hstCombLogFormat.get(
								vctCombLogFormat.elementAt(i).toString())
								.toString(), fields.elementAt(x).toString())) {
					hstDetectedFields.put(vctCombLogFormat.elementAt(i)
							.toString(), String.valueOf(x));
					if (hstRequiredFields.containsKey(vctCombLogFormat
							.elementAt(i).toString()) ) {
						hstRequiredFields.put(vctCombLogFormat.elementAt(i)
								.toString(), String.valueOf(x));
					}
					// No break after s_date, so the same token can also be claimed by s_time, as
					// with "[10/Oct/2000:13:55:36".
					if (!vctCombLogFormat.elementAt(i).toString().equals("s_date"))
						break;
				}
			}
		}
		if (hstRequiredFields.containsValue("-")) {
			return false;
		} else
			return true;
	}

	/**
	 * Compiles the pattern on each call; find matches anywhere in the value unless the pattern is
	 * anchored.
	 */
	private boolean matches(String pExpression, String value) {
		Pattern patterns = new Pattern(pExpression);
		Matcher match = patterns.matcher(value);
		return match.find();
	}

	/**
	 * Returns the first matched text, or "" when nothing matches.
	 */
	private String firstMatch(String pExpression, String value) {
		Pattern patterns = new Pattern(pExpression);
		Matcher match = patterns.matcher(value);
		if (match.find())
			return match.toString();
		return "";
	}

	private Vector parseLine(String strLin) {
		Vector vctLine = new Vector(17);
		Hashtable hstMeses = new Hashtable();
		hstMeses.put("Jan", "01");
		hstMeses.put("Feb", "02");
		hstMeses.put("Mar", "03");
		hstMeses.put("Apr", "04");
		hstMeses.put("May", "05");
		hstMeses.put("Jun", "06");
		hstMeses.put("Jul", "07");
		hstMeses.put("Aug", "08");
		hstMeses.put("Sep", "09");
		hstMeses.put("Oct", "10");
		hstMeses.put("Nov", "11");
		hstMeses.put("Dec", "12");

		Vector fields = splitFields(strLin);
		
		// Slots not named in hstCampos stay "-".
		for (int i = 0; i < 17; i++)
			vctLine.addElement("-");

		Enumeration e = hstDetectedFields.keys();

		while (e.hasMoreElements()) {
			String key = e.nextElement().toString();

			if (!hstDetectedFields.get(key).toString().equals("-")) {
				String result = firstMatch(hstCombLogFormat.get(key)
						.toString(), fields.elementAt(
						Integer.parseInt(hstDetectedFields.get(key).toString()))
						.toString());
				// "[10/Oct/2000:13:55:36" gives match "10/Oct/2000"; substring(7) "2000", month
				// "Oct" to "10", day "10", giving "2000-10-10".
				if (key.equals("s_date")) {
					// dd/MMM/yyyy -> yyyy-MM-dd
					if (result.indexOf("/") > 0)
						result = result.substring(7) + "-"
								+ hstMeses.get(result.substring(3,6)).toString() + "-" + result.substring(0, 2);
				} else if (key.equals("s_time")) {
					// ":13:55:36" becomes "13:55:36".
					if (result.startsWith(":"))
						result = result.substring(1);
				} else if (key.equals("cs_uri_stem")) {
					// The path and referer keep the whole token, not only the matched prefix.
					result = fields.elementAt(Integer.parseInt(hstDetectedFields.get(key).toString())).toString();
				}else if (key.equals("cs_referer")) {
					result = fields.elementAt(Integer.parseInt(hstDetectedFields.get(key).toString())).toString();
					if (result.startsWith("\"") && result.endsWith("\""))
						result = result.substring(1,result.length()-1);
				}
				vctLine.setElementAt(result, Integer.parseInt(hstCampos.get(key)
						.toString()));
			}
		}
		return vctLine;
	}

}
