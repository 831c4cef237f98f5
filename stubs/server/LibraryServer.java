// Stand-in for the library's servers, all on 127.0.0.1 (stubs/hosts maps their names here):
//   library.example, test.library.example  POST /  the DAISY Online SOAP service (DaisyService);
//                                          GET /books/...  the book files (Catalogue), with Range;
//                                          GET|POST /library/reception/android/pocketReader.apk  the update file
//   do.library.example     GET /checkForNewVersion.php   the version check (JSON)
//   logs.example           POST /support/post.php, /support/log_exceptions.php   log and exception uploads
//   media-stats.example    POST /storeMediaCapabilities.php   the decoder report
//   player.example         POST /updateListeningTempo.php     the listening-tempo report
// HTTPS on 443 and HTTP on 80, same handlers; the certificate is -Dstub.keystore (PKCS12, alias stub,
// -Dstub.password); files are made and kept in -Dstub.data. HTTP is written by hand on sockets, since the
// app's StreamProxy matches "Content-Range" and "Content-Length" case-sensitively and
// com.sun.net.httpserver sends "Content-range"/"Content-length"; each reply closes its connection.
//
// Account: e-mail reader@library.example, password 1234 (any other pair answers logOnResult false).
// Catalogue ("Author - Title (Narrator)", all audio 48 kbit/s CBR MP3, 6 bytes per ms):
//   1001 Иван Петров - Летний сад (Анна Лебедева)      /books/1001/01.mp3, 02.mp3, book.m3u    Рассказы
//   1002 Ольга Сидорова - Зимняя дорога (Борис Орлов)   /books/1002/01.lkf, 02.lkf              Повести
//   1003 Иван Петров - Осенний дождь (Борис Орлов)      /books/lkfsplits/1003/01.lkf            Рассказы
//   1004 Пётр Смирнов - Долгая зима (Елена Зайцева)     /books/lkfsplits/1004/01.lkf (90 s)     (search only)
// Menus: root (search, catalog, THIS.private_place) > catalog (genre.stories, genre.novellas) and
// THIS.private_place (issued). 1002 is on the shelf at start. The update check offers version 0.6.3.
// stop() takes the server down; bandwidth(n) makes book files come at n bytes per second.
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LibraryServer {

	private static boolean started;
	private static ServerSocket https, http;
	private static final Set<Socket> open = ConcurrentHashMap.newKeySet();
	/** bytes per second for book files, as a slow network gives them; 0: no limit */
	private static volatile int bandwidth;
	private static volatile boolean wholeFiles;
	private static Path data;
	private static volatile DaisyService daisy = new DaisyService();
	private static final List<String> requests = new ArrayList<>();
	private static final Map<String, List<String>> received = new LinkedHashMap<>();
	private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "library-server");
		t.setDaemon(true);
		return t;
	});

	private LibraryServer() {
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("library stand-in on 127.0.0.1:443 (https) and :80 (http), data in " + data);
		Thread.currentThread().join();
	}

	/** Starts both listeners once; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (started) return;
		data = Paths.get(System.getProperty("stub.data", "target/stub-data")).toAbsolutePath();
		Catalogue.load(data);
		String keystore = System.getProperty("stub.keystore"), password = System.getProperty("stub.password");
		if (keystore == null || password == null)
			throw new IllegalStateException("-Dstub.keystore and -Dstub.password must name the stand-in's certificate");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		// the first provider's TLS: under Robolectric that is Conscrypt, and the JDK's own would then fail
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		https = null;
		try {
			https = tls.getServerSocketFactory().createServerSocket(443, 50, loopback);
			http = new ServerSocket(80, 50, loopback);
		} catch (BindException e) {
			if (https != null) https.close();
			throw new BindException("127.0.0.1:443/80 are taken: the stand-in may already run in another process or class loader ("
					+ "its state lives in the copy of this class that started it)");
		}
		accept(https);
		accept(http);
		started = true;
	}

	/** Closes both listeners and drops open connections, as a server that went down; start() opens them again. */
	public static synchronized void stop() throws IOException {
		if (!started) return;
		started = false;
		https.close();
		http.close();
		for (Socket s : open) s.close();
	}

	/** Book files then come at this many bytes per second (0: at once); reset() lifts it. */
	public static void bandwidth(int bytesPerSecond) {
		bandwidth = bytesPerSecond;
	}

	/** Book files then come whole (200) whatever Range asks, as a server without ranges sends them; reset() ends it. */
	public static void ignoreRanges(boolean on) {
		wholeFiles = on;
	}

	/** Forgets everything received and puts the library back as it starts: 1002 on the shelf, no rates. */
	public static synchronized void reset() {
		daisy = new DaisyService();
		bandwidth = 0;
		wholeFiles = false;
		synchronized (requests) {
			requests.clear();
			received.clear();
		}
	}

	// ---- what a run can read ----

	/** SOAP calls in order, e.g. "logOn reader@library.example true", "getQuestions searchrequest=сад", "getContentList issued". */
	public static List<String> calls() {
		DaisyService d = daisy;
		synchronized (d) {
			return new ArrayList<>(d.calls);
		}
	}

	/** ids on the shelf (the "issued" list) */
	public static Set<String> shelf() {
		DaisyService d = daisy;
		synchronized (d) {
			return new LinkedHashSet<>(d.shelf);
		}
	}

	/** stored rates by book id */
	public static Map<String, Integer> rates() {
		DaisyService d = daisy;
		synchronized (d) {
			return new LinkedHashMap<>(d.rates);
		}
	}

	/** the dosessionid of the open session, or null (none yet, or logged off) */
	public static String session() {
		DaisyService d = daisy;
		synchronized (d) {
			return d.session;
		}
	}

	/** every request, e.g. "GET library.example /books/1002/01.lkf bytes=0-" */
	public static List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/** what path (e.g. "/support/post.php") received: request bodies, or the query of a GET, decoded as sent */
	public static List<String> received(String path) {
		synchronized (requests) {
			return new ArrayList<>(received.getOrDefault(path, List.of()));
		}
	}

	/** the update file the version check offers */
	public static byte[] updateFile() {
		return Catalogue.update.clone();
	}

	/** the folder of the generated files, and of received/ where each endpoint's log and soap.log are appended */
	public static Path dataDir() {
		return data;
	}

	// ---- HTTP ----

	private static final class Response {
		final int status;
		final Map<String, String> headers = new LinkedHashMap<>();
		final byte[] body;

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.body = body;
			if (type != null) headers.put("Content-Type", type);
		}

		Response(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void accept(ServerSocket server) {
		pool.execute(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					pool.execute(() -> serve(s));
				} catch (IOException e) {
					if (!server.isClosed()) e.printStackTrace();
				}
			}
		});
	}

	private static void serve(Socket socket) {
		open.add(socket);
		try (Socket s = socket) {
			s.setSoTimeout(60000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			String[] line = readLine(in).split(" ");
			if (line.length < 2) return;
			Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (String h = readLine(in); !h.isEmpty(); h = readLine(in))
				if (h.indexOf(':') > 0) headers.put(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
			if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
			byte[] body = readBody(in, headers);
			String method = line[0], target = line[1];
			String host = headers.getOrDefault("Host", "").replaceAll(":\\d+$", "");
			synchronized (requests) {
				requests.add(method + " " + host + " " + target + (headers.containsKey("Range") ? " " + headers.get("Range") : ""));
			}
			Response r;
			try {
				r = route(method, target, headers, body);
			} catch (RuntimeException e) {
				e.printStackTrace();
				r = new Response(500, "text/plain; charset=utf-8", e.toString());
			}
			StringBuilder head = new StringBuilder("HTTP/1.1 " + r.status + " " + reason(r.status) + "\r\n");
			for (Map.Entry<String, String> h : r.headers.entrySet())
				head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			head.append("Content-Length: ").append(r.body.length).append("\r\nConnection: close\r\n\r\n");
			out.write(head.toString().getBytes(StandardCharsets.UTF_8));
			if (!method.equals("HEAD")) send(out, r.body, target.startsWith("/books/") ? bandwidth : 0);
			out.flush();
		} catch (IOException e) {
			// the client went away
		} finally {
			open.remove(socket);
		}
	}

	/** Writes the body, a tenth of a second's worth at a time when the bandwidth is limited. */
	private static void send(OutputStream out, byte[] body, int perSecond) throws IOException {
		if (perSecond <= 0) {
			out.write(body);
			return;
		}
		for (int at = 0; at < body.length; at += Math.max(1, perSecond / 10)) {
			out.write(body, at, Math.min(Math.max(1, perSecond / 10), body.length - at));
			out.flush();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
	}

	private static Response route(String method, String target, Map<String, String> headers, byte[] body) {
		String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
		String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
		if (path.startsWith("/books/") && (method.equals("GET") || method.equals("HEAD")))
			return media(path, headers.get("Range"));
		if (path.equals(Catalogue.UPDATE_PATH)) // GET, or POST on Android (the app sets setDoOutput)
			return new Response(200, "application/vnd.android.package-archive", Catalogue.update);
		if (path.equals("/checkForNewVersion.php")) {
			String version = form(query, StandardCharsets.UTF_8).get("version");
			store(path, URLDecoder.decode(query, StandardCharsets.UTF_8));
			if (version == null)
				return json("{\"success\": false, \"error\": \"Не указана версия программы\"}");
			if (version.equals(Catalogue.LATEST_VERSION))
				return json("{\"success\": true, \"upgradable\": false}");
			return json("{\"success\": true, \"upgradable\": true, \"version\": \"" + Catalogue.LATEST_VERSION + "\", \"url\": \""
					+ Catalogue.BASE + Catalogue.UPDATE_PATH + "\", \"title\": \"Доступна новая версия " + Catalogue.LATEST_VERSION
					+ "\", \"changelog\": \"Установить версию " + Catalogue.LATEST_VERSION + " вместо " + version.replaceAll("[\"\\\\]", "") + "?\"}");
		}
		if (!method.equals("POST"))
			return new Response(method.equals("GET") ? 404 : 405, "text/plain; charset=utf-8", "not here: " + method + " " + path);
		String text = new String(body, charset(headers.get("Content-Type")));
		switch (path) {
			case "/support/post.php":
			case "/support/log_exceptions.php":
				if (!text.trim().startsWith("{")) return new Response(400, "text/plain; charset=utf-8", "a JSON object is expected");
				store(path, text);
				return json("{\"success\": true}");
			case "/storeMediaCapabilities.php":
			case "/updateListeningTempo.php": {
				Map<String, String> f = form(text, charset(headers.get("Content-Type")));
				if (!f.containsKey("id") || !f.containsKey(path.startsWith("/store") ? "results" : "tempo"))
					return new Response(400, "text/plain; charset=utf-8", "fields missing");
				store(path, text);
				return new Response(200, "text/plain; charset=utf-8", "OK");
			}
			default: {
				// the SOAP service: any other path takes a POST with a SOAPAction header
				String action = headers.getOrDefault("SOAPAction", "").replace("\"", "");
				DaisyService.Reply reply = daisy.handle(action, new String(body, StandardCharsets.UTF_8));
				Response r = new Response(reply.status, action.equals("/getm3u") ? "audio/x-mpegurl; charset=utf-8" : "text/xml; charset=utf-8", reply.body);
				if (reply.cookie != null) r.headers.put("Set-Cookie", reply.cookie);
				return r;
			}
		}
	}

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	/** A book file; a Range "bytes=a-" or "bytes=a-b" gives 206, and Content-Range is sent on 200 too. */
	private static Response media(String path, String range) {
		byte[] file = Catalogue.FILES.get(path);
		if (file == null) return new Response(404, "text/plain; charset=utf-8", "no such file: " + path);
		int from = 0, to = file.length - 1;
		Matcher m = range == null || wholeFiles ? null : RANGE.matcher(range.trim());
		if (m != null && m.matches()) {
			from = Integer.parseInt(m.group(1));
			if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
			// A start byte past the end, or an end below the start, gets 416 here; HTTP treats a
			// range whose last byte comes before its first as invalid syntax and has the Range
			// header ignored, which would give 200 with the whole file.
			if (from >= file.length || from > to) {
				Response r = new Response(416, null, new byte[0]);
				r.headers.put("Content-Range", "bytes */" + file.length);
				return r;
			}
		}
		byte[] part = new byte[to - from + 1];
		System.arraycopy(file, from, part, 0, part.length);
		Response r = new Response(m != null && m.matches() ? 206 : 200, Catalogue.mimeType(path), part);
		r.headers.put("Accept-Ranges", "bytes");
		r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
		return r;
	}

	private static Response json(String json) {
		return new Response(200, "application/json; charset=utf-8", json);
	}

	/** Keeps what an endpoint received, in memory and appended to received/<path>.log under stub.data. */
	private static void store(String path, String text) {
		synchronized (requests) {
			received.computeIfAbsent(path, k -> new ArrayList<>()).add(text);
		}
		append(path.substring(1).replace('/', '_') + ".log", text);
	}

	/** Appends a line to received/name under stub.data. */
	static synchronized void append(String name, String line) {
		try {
			Path log = data.resolve("received").resolve(name);
			Files.createDirectories(log.getParent());
			Files.write(log, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static Map<String, String> form(String text, Charset cs) {
		Map<String, String> f = new LinkedHashMap<>();
		for (String pair : text.split("&"))
			if (!pair.isEmpty())
				f.put(URLDecoder.decode(pair.split("=", 2)[0], cs), pair.contains("=") ? URLDecoder.decode(pair.split("=", 2)[1], cs) : "");
		return f;
	}

	/** the charset a Content-Type names; HTTP's ISO-8859-1 when it names none */
	private static Charset charset(String type) {
		Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)").matcher(type == null ? "" : type);
		return m.find() && Charset.isSupported(m.group(1)) ? Charset.forName(m.group(1)) : StandardCharsets.ISO_8859_1;
	}

	private static String reason(int status) {
		switch (status) {
			case 200: return "OK";
			case 206: return "Partial Content";
			case 400: return "Bad Request";
			case 404: return "Not Found";
			case 405: return "Method Not Allowed";
			case 416: return "Range Not Satisfiable";
			default: return "Internal Server Error";
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) break;
			if (c != '\r') b.write(c);
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	/** the request body: chunked (as the app's SOAP calls send it) or by Content-Length */
	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int size = chunkSize(in); size > 0; size = chunkSize(in)) {
				b.write(in.readNBytes(size));
				readLine(in);
			}
			while (!readLine(in).isEmpty()) ; // trailers
			return b.toByteArray();
		}
		String length = headers.get("Content-Length");
		return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length.trim()));
	}

	private static int chunkSize(InputStream in) throws IOException {
		String line = readLine(in);
		if (line.contains(";")) line = line.substring(0, line.indexOf(';'));
		return line.trim().isEmpty() ? 0 : Integer.parseInt(line.trim(), 16);
	}
}
