/*
 * Loads database settings from the logloader.properties classpath resource when constructed, then
 * hands out JDBC connections and the numeric domain id built from those settings.
 */
package melsadex.common;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import melsadex.common.exception.OkException;

public class DataInput {
	private static boolean CANCELPROCESS = false;
	private Properties props = new Properties();

	public DataInput() throws OkException {
		try {
			props.load(DataInput.class.getResourceAsStream("/logloader.properties"));
		} catch (IOException e) {
			throw new OkException("Cannot read logloader.properties: " + e.getMessage());
		}
	}

	public static boolean isCANCELPROCESS() {
		return CANCELPROCESS;
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(props.getProperty("url"),
				props.getProperty("user"), props.getProperty("password"));
	}

	public int getDomain_id() {
		// Throws NumberFormatException when domain_id is missing or not an integer.
		return Integer.parseInt(props.getProperty("domain_id"));
	}
}
