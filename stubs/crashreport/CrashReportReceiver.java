// Stand-in for the crash-report server that ErrorReportListener posts to
// (https://crash-reports.example/android/crash_report.php), which cannot be reached from here.
// A tiny HTTP server on 127.0.0.1 that records the form fields of each POST it is sent and
// answers 200. Point the app at it with the system property andcad.crashReportUrl = url().
package crashreport;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CrashReportReceiver {
	private final HttpServer server;
	private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();

	public CrashReportReceiver() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
				body.write(buffer, 0, n);
			synchronized (reports) {
				reports.add(parse(body.toString("UTF-8")));
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	/** The address to post reports to. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/android/crash_report.php";
	}

	/** The form fields of every report received, oldest first. */
	public List<Map<String, String>> reports() {
		synchronized (reports) {
			return new ArrayList<Map<String, String>>(reports);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : form.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return fields;
	}
}
