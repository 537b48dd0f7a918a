/*
 * Checked exception carrying only a message, raised for file, date and database failures.
 */
package melsadex.common.exception;

public class OkException extends Exception {
	public OkException(String msg) {
		super(msg);
	}
}
