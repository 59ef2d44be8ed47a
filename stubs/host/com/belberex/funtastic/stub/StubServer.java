/*
 * Stand-in for the app's backend, the image search server and the Facebook Graph API: one server on
 * 127.0.0.1, HTTP on port 80 and HTTPS on port 443, that picks the service by the Host header and
 * works on the data folder it is given:
 *   cdn/                  studio.example, GET /CDN/FuntasticFace/<path>: the groups file
 *                         elementsGroupsInfo.json and the pack zips it names (404 when missing)
 *   outbox.txt            studio.example, POST /FuntasticFace/app/sendmail.asp (form sender, email,
 *                         text, subject; the first three required, else 400): each mail is appended
 *   images/               api.searchhost.example, GET /websearch/image_v2.1.php?q=..&s=..&p=..: the
 *                         images whose file names hold every word of q, served at /images/<name>,
 *                         thumbnails at /thumbs/<name>
 *   graph/users.txt       graph.facebook.com, lines "<id> <name>": first the signed-in user (me),
 *                         then its friends
 *   graph/albums.txt      lines "<albumId> <ownerId> <name>"
 *   graph/photos/<albumId>/  the album's images; a photo's id is <albumId>_<file name without extension>
 *   graph/pictures/<id>.png  profile pictures (/{id}/picture; an album's is its first photo)
 *   graph/uploads/        POST {id}/photos and {id}/videos (multipart): <newId>.<ext> and <newId>.txt
 *                         (the text fields); answers {"id":"<newId>"}
 * Graph: /me, /{id}, /me/friends, /{id}/albums, /{id}/photos, /{id}/picture, /media/<albumId>/<file>;
 * any non-empty access_token is accepted, a missing one gets a Graph error with 400.
 * HTTPS uses the key in the keystore of system property stub.keystore (default target/stub-tls.p12,
 * made by the build), password stub.storepass (default stubpass).
 * Start: java -cp target/test-classes com.belberex.funtastic.stub.StubServer stubs/data
 */
package com.belberex.funtastic.stub;

import com.sun.net.httpserver.*;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;

import javax.imageio.ImageIO;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer implements HttpHandler {

	private static final String GRAPH = "https://graph.facebook.com/", SEARCH = "http://api.searchhost.example/";
	private static StubServer running;
	private final File data;
	private final List<HttpServer> servers = new ArrayList<>();
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	});
	private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

	private StubServer(File dataDir) {
		data = dataDir;
	}

	/** Serves dataDir on 127.0.0.1:80 and :443; a server still running in this JVM is stopped first. */
	public static synchronized StubServer start(File dataDir) throws Exception {
		if (running != null) running.stop();
		StubServer s = new StubServer(dataDir);
		HttpServer http = HttpServer.create();
		HttpsServer https = HttpsServer.create();
		s.servers.addAll(Arrays.asList(http, https));
		try {
			https.setHttpsConfigurator(new HttpsConfigurator(tls()));
			InetAddress lo = InetAddress.getByName("127.0.0.1");
			http.bind(new InetSocketAddress(lo, 80), 50);
			https.bind(new InetSocketAddress(lo, 443), 50);
		} catch (Exception e) {
			s.stop();
			throw e;
		}
		for (HttpServer h : s.servers) {
			h.createContext("/", s);
			h.setExecutor(s.pool);
			h.start();
		}
		return running = s;
	}

	public void stop() {
		synchronized (StubServer.class) {
			for (HttpServer h : servers) h.stop(0);
			servers.clear();
			pool.shutdownNow();
			if (running == this) running = null;
		}
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]));
		System.out.println("StubServer serving " + new File(args[0]).getAbsolutePath() + " on 127.0.0.1:80 and :443");
		Thread.currentThread().join();
	}

	private static SSLContext tls() throws Exception {
		char[] pw = System.getProperty("stub.storepass", "stubpass").toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(new File(System.getProperty("stub.keystore", "target/stub-tls.p12")), pw), pw);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), null, null);
		// sets up the JDK's TLS tables now: once Robolectric puts Conscrypt first, they fail to load
		c.createSSLEngine();
		return c;
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		try {
			String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
			String path = x.getRequestURI().getPath();
			Map<String, String> q = form(x.getRequestURI().getRawQuery());
			if (host.equals("studio.example")) studio(x, path);
			else if (host.equals("api.searchhost.example")) search(x, path, q);
			else if (host.equals("graph.facebook.com")) graph(x, path, q);
			else send(x, 404, "text/plain", "no such host: " + host);
		} catch (IOException e) {
			// the client went away
		} catch (RuntimeException e) {
			e.printStackTrace();
			try { send(x, 500, "text/plain", String.valueOf(e)); } catch (IOException ignored) { }
		} finally {
			x.close();
		}
	}

	// ---- app backend ----

	private void studio(HttpExchange x, String path) throws IOException {
		if (path.equals("/FuntasticFace/app/sendmail.asp") && x.getRequestMethod().equals("POST")) {
			Map<String, String> f = form(new String(x.getRequestBody().readAllBytes(), UTF_8));
			for (String k : new String[] { "sender", "email", "text" }) {
				if (f.getOrDefault(k, "").isEmpty()) {
					send(x, 400, "text/plain", "missing field: " + k);
					return;
				}
			}
			String mail = "From: " + f.get("sender") + " <" + f.get("email") + ">\nSubject: " + f.getOrDefault("subject", "")
					+ "\n\n" + f.get("text") + "\n.\n";
			synchronized (this) {
				Files.writeString(new File(data, "outbox.txt").toPath(), mail, UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			send(x, 200, "text/plain", "OK");
		} else if (path.startsWith("/CDN/FuntasticFace/")) {
			file(x, new File(data, "cdn"), path.substring(19), false);
		} else {
			send(x, 404, "text/plain", "not found");
		}
	}

	// ---- image search ----

	private void search(HttpExchange x, String path, Map<String, String> q) throws IOException {
		File dir = new File(data, "images");
		if (path.startsWith("/images/") || path.startsWith("/thumbs/")) {
			file(x, dir, path.substring(8), path.startsWith("/thumbs/"));
			return;
		}
		if (!path.equals("/websearch/image_v2.1.php")) {
			send(x, 404, "text/plain", "not found");
			return;
		}
		List<String> words = new ArrayList<>(Arrays.asList(q.getOrDefault("q", "").toLowerCase().split("[^\\p{L}\\p{N}]+")));
		words.remove("");
		List<Object> hits = new ArrayList<>();
		for (File f : list(dir)) {
			String n = f.getName().toLowerCase();
			if (!words.isEmpty() && words.stream().allMatch(n::contains))
				hits.add(obj("Title", f.getName(), "MediaUrl", SEARCH + "images/" + enc(f.getName()),
						"Thumbnail", obj("Url", SEARCH + "thumbs/" + enc(f.getName()))));
		}
		int s = Math.min(num(q.get("s"), 0), hits.size()), p = num(q.get("p"), 50);
		json(x, 200, obj("SearchResponse", obj("Image", obj("Total", hits.size(), "Offset", s, "Results", hits.subList(s, Math.min(hits.size(), s + p))))));
	}

	// ---- Graph API ----

	private void graph(HttpExchange x, String path, Map<String, String> q) throws IOException {
		File g = new File(data, "graph");
		String[] p = path.replaceFirst("^/(v\\d+\\.\\d+/)?", "").split("/");
		if (p[0].equals("media") && p.length == 3) {
			file(x, new File(g, "photos/" + p[1]), p[2], false);
			return;
		}
		List<String[]> users = lines(new File(g, "users.txt"), 2), albums = lines(new File(g, "albums.txt"), 3);
		String me = users.isEmpty() ? "" : users.get(0)[0];
		String id = p[0].equals("me") ? me : p[0], edge = p.length > 1 ? p[1] : "";
		String[] user = find(users, id), album = find(albums, id);
		File photo = photoFile(g, albums, id);
		// Graph answers /picture with a redirect to the image; here the image itself is sent,
		// scaled to at most 130 pixels on its longer side.
		if (edge.equals("picture")) {
			File pic = photo;
			if (album != null) pic = list(new File(g, "photos/" + id)).stream().findFirst().orElse(null);
			else if (user != null) pic = list(new File(g, "pictures")).stream().filter(f -> base(f).equals(id)).findFirst().orElse(null);
			if (pic == null) error(x, 404, "No picture for " + id);
			else file(x, pic.getParentFile(), pic.getName(), true);
			return;
		}
		boolean post = x.getRequestMethod().equals("POST");
		Map<String, String> fields = new HashMap<>(q);
		byte[] upload = null;
		String ext = "bin", ct = x.getRequestHeaders().getFirst("Content-Type");
		byte[] body = x.getRequestBody().readAllBytes();
		if (ct != null && ct.startsWith("multipart/")) {
			String b = "--" + ct.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
			for (String part : new String(body, ISO_8859_1).split(Pattern.quote(b))) {
				int h = part.indexOf("\r\n\r\n");
				if (h < 0) continue;
				String head = part.substring(0, h), val = part.substring(h + 4).replaceFirst("\r\n$", "");
				Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(head), fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head),
						type = Pattern.compile("(?i)content-type: *([^\r\n;]+)").matcher(head);
				boolean hasFn = fn.find(), hasType = type.find();
				if (hasFn || hasType && !type.group(1).startsWith("text/")) {
					upload = val.getBytes(ISO_8859_1);
					String n = hasFn ? fn.group(1) : "";
					ext = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : hasType ? type.group(1).replaceFirst(".*/", "") : ext;
				} else if (name.find()) {
					fields.put(name.group(1), new String(val.getBytes(ISO_8859_1), UTF_8));
				}
			}
		} else {
			fields.putAll(form(new String(body, UTF_8)));
		}
		if (fields.getOrDefault("access_token", "").isEmpty()) {
			error(x, 400, "An active access token must be used to query information about the current user.");
		} else if (post && (edge.equals("photos") || edge.equals("videos"))) {
			if (upload == null) {
				error(x, 400, "(#324) Requires upload file");
				return;
			}
			String nid = String.valueOf(ids.incrementAndGet());
			File dir = new File(g, "uploads");
			dir.mkdirs();
			Files.write(new File(dir, nid + "." + ext).toPath(), upload);
			StringBuilder txt = new StringBuilder("target=" + id + "/" + edge + "\n");
			fields.forEach((k, v) -> { if (!k.equals("access_token")) txt.append(k).append('=').append(v).append('\n'); });
			Files.writeString(new File(dir, nid + ".txt").toPath(), txt, UTF_8);
			json(x, 200, obj("id", nid));
		} else if (post) {
			error(x, 400, "Unsupported post request.");
		} else if (edge.isEmpty() && (user != null || album != null || photo != null)) {
			json(x, 200, user != null ? obj("id", user[0], "name", user[1]) : album != null ? albumJson(g, album) : photoJson(id, photo));
		} else if (edge.equals("friends") && user != null) {
			// Every friend comes in one response with no paging, and any user but me gets an empty
			// list; Graph pages long lists.
			List<Object> l = new ArrayList<>();
			if (id.equals(me)) users.subList(1, users.size()).forEach(u -> l.add(obj("id", u[0], "name", u[1])));
			json(x, 200, obj("data", l));
		} else if (edge.equals("albums") && user != null) {
			List<Object> l = new ArrayList<>();
			for (String[] a : albums) if (a[1].equals(id)) l.add(albumJson(g, a));
			json(x, 200, obj("data", l));
		} else if (edge.equals("photos") && (user != null || album != null)) {
			// For a user this gives the photos of all their albums and ignores type; Graph by
			// default gives the photos the user is tagged in.
			List<Object> l = new ArrayList<>();
			for (String[] a : albums) {
				if (a == album || user != null && a[1].equals(id))
					for (File f : list(new File(g, "photos/" + a[0]))) l.add(photoJson(a[0] + "_" + base(f), f));
			}
			json(x, 200, obj("data", l));
		} else {
			error(x, 400, "Unsupported get request. Object with ID '" + id + "' does not exist or does not support " + edge);
		}
	}

	private Map<String, Object> albumJson(File g, String[] a) {
		List<File> fs = list(new File(g, "photos/" + a[0]));
		long t = fs.stream().mapToLong(File::lastModified).max().orElse(new File(g, "albums.txt").lastModified());
		return obj("id", a[0], "name", a[2], "count", fs.size(), "updated_time", iso(t), "from", obj("id", a[1]));
	}

	private static Map<String, Object> photoJson(String id, File f) {
		String albumId = f.getParentFile().getName();
		return obj("id", id, "picture", GRAPH + id + "/picture", "source", GRAPH + "media/" + albumId + "/" + enc(f.getName()),
				"created_time", iso(f.lastModified()), "album", obj("id", albumId));
	}

	private static File photoFile(File g, List<String[]> albums, String id) {
		for (String[] a : albums)
			for (File f : list(new File(g, "photos/" + a[0]))) if ((a[0] + "_" + base(f)).equals(id)) return f;
		return null;
	}

	private static void error(HttpExchange x, int code, String msg) throws IOException {
		json(x, code, obj("error", obj("message", msg, "type", code == 400 && msg.contains("token") ? "OAuthException" : "GraphMethodException",
				"code", msg.contains("token") ? 2500 : 100)));
	}

	// ---- helpers ----

	private static void file(HttpExchange x, File dir, String rel, boolean thumb) throws IOException {
		File f = new File(dir, rel);
		if (!f.isFile() || !f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
			send(x, 404, "text/plain", "not found: " + rel);
			return;
		}
		BufferedImage i = thumb ? ImageIO.read(f) : null;
		if (i == null) {
			String n = rel.toLowerCase();
			send(x, 200, n.endsWith(".png") ? "image/png" : n.matches(".*\\.jpe?g") ? "image/jpeg" : n.endsWith(".json") ? "application/json"
					: n.endsWith(".zip") ? "application/zip" : "application/octet-stream", Files.readAllBytes(f.toPath()));
			return;
		}
		double k = Math.min(1, 130.0 / Math.max(i.getWidth(), i.getHeight()));
		BufferedImage t = new BufferedImage(Math.max(1, (int) (i.getWidth() * k)), Math.max(1, (int) (i.getHeight() * k)), BufferedImage.TYPE_INT_ARGB);
		Graphics2D gr = t.createGraphics();
		gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		gr.drawImage(i, 0, 0, t.getWidth(), t.getHeight(), null);
		gr.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(t, "png", o);
		send(x, 200, "image/png", o.toByteArray());
	}

	private static void json(HttpExchange x, int code, Object o) throws IOException {
		send(x, code, "application/json; charset=UTF-8", js(o));
	}

	private static void send(HttpExchange x, int code, String type, String body) throws IOException {
		send(x, code, type, body.getBytes(UTF_8));
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(body);
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String js(Object o) {
		if (o instanceof Number) return o.toString();
		if (o instanceof Map) {
			StringBuilder b = new StringBuilder("{");
			((Map<?, ?>) o).forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(js(k)).append(':').append(js(v)));
			return b.append('}').toString();
		}
		if (o instanceof List) {
			StringBuilder b = new StringBuilder("[");
			for (Object v : (List<?>) o) b.append(b.length() > 1 ? "," : "").append(js(v));
			return b.append(']').toString();
		}
		StringBuilder b = new StringBuilder("\"");
		for (char c : String.valueOf(o).toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null)
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) m.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
			}
		return m;
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s; // a raw '%' that is no escape stays as sent
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, UTF_8).replace("+", "%20");
	}

	private static int num(String s, int d) {
		try {
			return Math.max(0, Integer.parseInt(s));
		} catch (NumberFormatException e) {
			return d;
		}
	}

	private static String iso(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	private static String base(File f) {
		String n = f.getName();
		return n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : n;
	}

	private static List<File> list(File dir) {
		File[] fs = dir.listFiles(File::isFile);
		List<File> l = new ArrayList<>(fs == null ? List.of() : Arrays.asList(fs));
		l.sort(null);
		return l;
	}

	private static List<String[]> lines(File f, int n) throws IOException {
		List<String[]> l = new ArrayList<>();
		if (f.isFile())
			for (String s : Files.readAllLines(f.toPath(), UTF_8)) {
				String[] a = s.trim().split("\\s+", n);
				if (a.length == n) l.add(a);
			}
		return l;
	}

	private static String[] find(List<String[]> l, String id) {
		for (String[] a : l) if (a[0].equals(id)) return a;
		return null;
	}
}
