/*
 * Looks up message texts from the resource bundle named after a module under melsadex.languaje,
 * localized by a language code.
 */
package melsadex.languaje;

import java.util.Locale;
import java.util.ResourceBundle;

public class Languaje {
	private ResourceBundle bundle;

	public Languaje(String msgLanguaje, String msgModule) {
		bundle = ResourceBundle.getBundle("melsadex.languaje." + msgModule, new Locale(msgLanguaje));
	}

	public String get_text(String key) {
		return bundle.getString(key);
	}
}
