package com.talvedex.tools;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class URLTools {

	/*
	 * Opens the page in the user's browser: Desktop where it can browse, else the platform's opener.
	 * Failures are printed, not thrown, since the link buttons have no handling of their own.
	 */
	public static void openURL(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
			String os = System.getProperty("os.name").toLowerCase();
			String[] cmd;
			if (os.startsWith("windows")) {
				cmd = new String[] {"rundll32", "url.dll,FileProtocolHandler", url};
			} else if (os.startsWith("mac")) {
				cmd = new String[] {"open", url};
			} else {
				cmd = new String[] {"xdg-open", url};
			}
			Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			System.out.println("Could not open " + url + " -- got an exception:\n" + e);
		}
	}

	/*
	 * Returns the first line of the body, or null when the body is empty. The timeout applies to
	 * connecting and to reading; network errors are left to the caller.
	 */
	public static String fetchURLContentsFirstLine(String url, int timeoutSeconds) throws IOException {
		URLConnection conn = new URL(url).openConnection();
		conn.setConnectTimeout(timeoutSeconds * 1000);
		conn.setReadTimeout(timeoutSeconds * 1000);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
			return reader.readLine();
		}
	}
}
