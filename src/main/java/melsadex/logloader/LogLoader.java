/*
 * Command-line entry point that takes a log file, a site name and optional yyyyMMdd bounds, where
 * 0 or absent means unbounded, then loads the file through a demo-mode Referer.
 */
package melsadex.logloader;

import java.io.File;

import melsadex.common.DataInput;
import melsadex.common.exception.OkException;

public class LogLoader {
	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("Usage: LogLoader <log file> <site name> [from yyyyMMdd] [to yyyyMMdd]");
			System.exit(2);
		}
		try {
			int ini = args.length > 2 ? Integer.parseInt(args[2]) : 0;
			int fin = args.length > 3 ? Integer.parseInt(args[3]) : 0;
			Referer oReferer = new Referer(new File(args[0]), "en", "logloader",
					args[1], false, true, ini, fin, new DataInput());
			// The partition size comes from the system property partition, defaulting to 1000; a
			// failed load exits with status 1.
			if (!oReferer.load_file(Long.getLong("partition", 1000).longValue()))
				System.exit(1);
		} catch (OkException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
