/*
 * Stand-in for the Zaltator backend (the SDK's outside server): a loopback HTTP server on
 * 127.0.0.1 (com.sun.net.httpserver) that answers from data its caller gives it and records what it
 * is asked. API:
 *   ZaltatorBackendStandIn b = ZaltatorBackendStandIn.start();  // free port on 127.0.0.1
 *   b.url()               "http://127.0.0.1:PORT"
 *   b.pointSdkHere()      writes url() into <external storage>/zaltator-debug-url-prefix.config,
 *                         the file ZaltatorApiRequest.getHost() reads (call it inside the test)
 *   b.config(dict)        GET /api/2/config answers {"dictionary":dict} (dict: JSON object text);
 *                         until called it answers 404
 *   b.notifications(arr)  POST /api/2/users answers {"notifications":arr} (arr: JSON array text of
 *                         {"path":"<flow page>"}); default []
 *   b.answer(method, pathPrefix, status, body)  any other answer (body: String or byte[]); the
 *                         latest answer whose method matches and whose prefix starts the path wins.
 *                         PUT /api/2/offers/... answers 200 {} unless told otherwise
 *   b.asked()             copy of the requests received so far, in order: Asked{method, path
 *                         (with query), headers (lower-case names), body (UTF-8 text)}
 *   b.asked(method, pathPrefix)  the first such request, or null
 *   b.stop()
 */
package zaltatorbackend;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZaltatorBackendStandIn {

	public static class Asked {
		public final String method, path, body;
		public final Map<String, String> headers;

		Asked(String method, String path, Map<String, String> headers, String body) {
			this.method = method;
			this.path = path;
			this.headers = headers;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + path + " " + headers + " " + body;
		}
	}

	private final HttpServer mServer;
	private final List<Asked> mAsked = new ArrayList<>();
	private final List<Object[]> mAnswers = new ArrayList<>();

	private ZaltatorBackendStandIn() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		answer("PUT", "/api/2/offers/", 200, "{}");
		notifications("[]");
		mServer.createContext("/", ex -> {
			Map<String, String> headers = new HashMap<>();
			ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
			String path = ex.getRequestURI().toString();
			Object[] found = null;
			synchronized (this) {
				mAsked.add(new Asked(ex.getRequestMethod(), path, headers, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				for (Object[] a : mAnswers)
					if (a[0].equals(ex.getRequestMethod()) && path.startsWith((String) a[1])) found = a;
			}
			byte[] body = found == null ? new byte[0] : found[3] instanceof byte[] ? (byte[]) found[3] : ((String) found[3]).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(found == null ? 404 : (Integer) found[2], body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.start();
	}

	public static ZaltatorBackendStandIn start() throws IOException {
		return new ZaltatorBackendStandIn();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void pointSdkHere() throws IOException {
		try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), "zaltator-debug-url-prefix.config"))) {
			w.write(url());
		}
	}

	public synchronized void answer(String method, String pathPrefix, int status, Object body) {
		mAnswers.add(new Object[] {method, pathPrefix, status, body});
	}

	public void config(String dictionary) {
		answer("GET", "/api/2/config", 200, "{\"dictionary\":" + dictionary + "}");
	}

	public void notifications(String array) {
		answer("POST", "/api/2/users", 200, "{\"notifications\":" + array + "}");
	}

	public synchronized List<Asked> asked() {
		return new ArrayList<>(mAsked);
	}

	public synchronized Asked asked(String method, String pathPrefix) {
		for (Asked a : mAsked)
			if (a.method.equals(method) && a.path.startsWith(pathPrefix)) return a;
		return null;
	}

	public void stop() {
		mServer.stop(0);
	}
}
