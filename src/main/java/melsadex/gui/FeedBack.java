/*
 * Writes each status text to standard output as one line.
 */
package melsadex.gui;

public class FeedBack {
	public static void setTexto(String texto) {
		System.out.println(texto);
	}
}
