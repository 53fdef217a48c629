/*
 * Stand-in for the file hoster's web site and API (mediafire.com), which cannot be reached here.
 * It listens on 127.0.0.1 and really keeps one account (the user and password it is started
 * with), its nested folders (root "0") and its files (uploaded bytes, name, date, download count),
 * and answers what the app's MediaFireCom asks, in plain tab-separated lines:
 *   POST /api/login user, password        -> sets the cookie "session"
 *   POST /api/info                        -> user, file count, folder count, bytes used
 *   POST /api/list folder                 -> "folder id name url" and "file id name size date downloads url"
 *   POST /api/tree                        -> "id path url" for every folder, root first
 *   POST /api/create name, parent         -> id of the new folder
 *   POST /api/rename type, id, name
 *   POST /api/move type, id..., parent
 *   POST /api/delete type, id...
 *   POST /api/upload (multipart, part Filedata) -> "id name url" of the new file in root
 *   POST /api/link id                     -> "name size", 404 if there is no such file
 *   GET or POST /download/id              -> the file's bytes
 * Every /api call but login needs the session cookie. File URLs are <server>/file/<id>/<name>.
 */
package hosterserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.apache.commons.fileupload.MultipartStream;

public class HosterServer implements HttpHandler {

	private static class Entry {
		String id;
		String name;
		String parent;
		byte[] data;
		long date;
		int downloads;
	}

	private final String user;
	private final String password;
	private final Map<String, Entry> folders = new LinkedHashMap<String, Entry>();
	private final Map<String, Entry> files = new LinkedHashMap<String, Entry>();
	private final Set<String> sessions = new HashSet<String>();
	private int nextId = 1;
	private volatile int bytesPerSecond;
	private HttpServer server;
	private String url;

	public HosterServer(String user, String password) {
		this.user = user;
		this.password = password;
		Entry root = new Entry();
		root.id = "0";
		root.name = "root";
		folders.put(root.id, root);
	}

	/**
	 * Starts on a free port of 127.0.0.1 and returns the server's address.
	 */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		return url;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Limits uploads and downloads to this many bytes a second, as a slow line would; 0 for none.
	 */
	public void setBytesPerSecond(int bytesPerSecond) {
		this.bytesPerSecond = bytesPerSecond;
	}

	/**
	 * Stores a file as if the account's user had uploaded it into the folder; returns its id.
	 */
	public synchronized String putFile(String folder, String name, byte[] data, long date) {
		Entry file = new Entry();
		file.id = String.valueOf(nextId++);
		file.name = name;
		file.parent = folder;
		file.data = data;
		file.date = date;
		files.put(file.id, file);
		return file.id;
	}

	/**
	 * The stored bytes of the file with this name, null if there is none.
	 */
	public synchronized byte[] getFileData(String name) {
		for (Entry file : files.values()) {
			if (file.name.equals(name))
				return file.data;
		}
		return null;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/download/")) {
				download(exchange, path.substring("/download/".length()));
			} else if (path.equals("/api/login")) {
				Map<String, List<String>> form = form(exchange);
				if (user.equals(first(form, "user")) && password.equals(first(form, "password"))) {
					String session = UUID.randomUUID().toString();
					synchronized (this) {
						sessions.add(session);
					}
					exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
					answer(exchange, 200, "OK");
				} else {
					answer(exchange, 403, "wrong user or password");
				}
			} else if (!loggedIn(exchange)) {
				answer(exchange, 403, "not logged in");
			} else if (path.equals("/api/upload")) {
				upload(exchange);
			} else if (path.startsWith("/api/")) {
				Map<String, List<String>> form = form(exchange);
				String text;
				synchronized (this) {
					text = api(path.substring("/api/".length()), form);
				}
				answer(exchange, text == null ? 404 : 200, text == null ? "not found" : text);
			} else {
				answer(exchange, 404, "not found");
			}
		} catch (RuntimeException e) {
			answer(exchange, 400, String.valueOf(e));
		}
	}

	/**
	 * Answers an api call, or null if what it names does not exist.
	 */
	private String api(String call, Map<String, List<String>> form) {
		StringBuilder text = new StringBuilder();
		if (call.equals("info")) {
			long used = 0;
			for (Entry file : files.values())
				used += file.data.length;
			return user + "\t" + files.size() + "\t" + (folders.size() - 1) + "\t" + used;
		} else if (call.equals("list")) {
			String folder = first(form, "folder");
			if (!folders.containsKey(folder))
				return null;
			for (Entry entry : folders.values()) {
				if (folder.equals(entry.parent))
					text.append("folder\t" + entry.id + "\t" + entry.name + "\t" + folderUrl(entry) + "\n");
			}
			for (Entry entry : files.values()) {
				if (folder.equals(entry.parent))
					text.append("file\t" + entry.id + "\t" + entry.name + "\t" + entry.data.length + "\t" + entry.date
							+ "\t" + entry.downloads + "\t" + fileUrl(entry) + "\n");
			}
		} else if (call.equals("tree")) {
			tree(folders.get("0"), "root", text);
		} else if (call.equals("create")) {
			String parent = first(form, "parent");
			if (!folders.containsKey(parent))
				return null;
			Entry folder = new Entry();
			folder.id = String.valueOf(nextId++);
			folder.name = first(form, "name");
			folder.parent = parent;
			folders.put(folder.id, folder);
			return folder.id;
		} else if (call.equals("rename")) {
			Entry entry = entries(form).get(first(form, "id"));
			if (entry == null || entry.id.equals("0"))
				return null;
			entry.name = first(form, "name");
		} else if (call.equals("move")) {
			String parent = first(form, "parent");
			if (!folders.containsKey(parent))
				return null;
			for (String id : form.get("id")) {
				Entry entry = entries(form).get(id);
				// a folder is never moved into itself or below itself
				if (entry != null && !entry.id.equals("0") && !path(folders.get(parent)).contains("/" + id + "/"))
					entry.parent = parent;
			}
		} else if (call.equals("delete")) {
			for (String id : form.get("id")) {
				if (!id.equals("0"))
					delete(entries(form), id);
			}
		} else if (call.equals("link")) {
			Entry file = files.get(first(form, "id"));
			return file == null ? null : file.name + "\t" + file.data.length;
		} else {
			return null;
		}
		return text.toString();
	}

	private Map<String, Entry> entries(Map<String, List<String>> form) {
		return "folder".equals(first(form, "type")) ? folders : files;
	}

	private void delete(Map<String, Entry> entries, String id) {
		if (entries.remove(id) == null || entries == files)
			return;
		for (Map<String, Entry> children : new Map[] { files, folders }) {
			for (Entry child : new ArrayList<Entry>(children.values())) {
				if (id.equals(child.parent))
					delete(children, child.id);
			}
		}
	}

	/**
	 * Ids of the folder and its parents, as "/0/3/7/".
	 */
	private String path(Entry folder) {
		return folder.parent == null ? "/" + folder.id + "/" : path(folders.get(folder.parent)) + folder.id + "/";
	}

	private void tree(Entry folder, String title, StringBuilder text) {
		text.append(folder.id + "\t" + title + "\t" + folderUrl(folder) + "\n");
		for (Entry child : folders.values()) {
			if (folder.id.equals(child.parent))
				tree(child, title + "/" + child.name, text);
		}
	}

	private String folderUrl(Entry folder) {
		return url + "/folder/" + folder.id;
	}

	private String fileUrl(Entry file) {
		try {
			return url + "/file/" + file.id + "/" + URLEncoder.encode(file.name, "UTF-8").replace("+", "%20");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void upload(HttpExchange exchange) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (boundaryAt < 0) {
			answer(exchange, 400, "no multipart body");
			return;
		}
		byte[] boundary = contentType.substring(boundaryAt + "boundary=".length()).split(";")[0].replace("\"", "")
				.getBytes("ISO-8859-1");
		MultipartStream multipart = new MultipartStream(exchange.getRequestBody(), boundary, 4096, null);
		Entry file = null;
		boolean hasNext = multipart.skipPreamble();
		while (hasNext) {
			String headers = multipart.readHeaders();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			multipart.readBodyData(new ThrottledStream(data));
			int nameAt = headers.indexOf("filename=\"");
			if (headers.contains("name=\"Filedata\"") && nameAt >= 0) {
				file = new Entry();
				file.name = headers.substring(nameAt + 10, headers.indexOf('"', nameAt + 10));
				file.data = data.toByteArray();
			}
			hasNext = multipart.readBoundary();
		}
		if (file == null) {
			answer(exchange, 400, "no part Filedata");
			return;
		}
		file.id = putFile("0", file.name, file.data, System.currentTimeMillis());
		answer(exchange, 200, file.id + "\t" + file.name + "\t" + fileUrl(file));
	}

	private void download(HttpExchange exchange, String id) throws IOException {
		Entry file;
		synchronized (this) {
			file = files.get(id);
			if (file != null)
				file.downloads++;
		}
		if (file == null) {
			answer(exchange, 404, "not found");
			return;
		}
		exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, file.data.length);
		OutputStream out = new ThrottledStream(exchange.getResponseBody());
		out.write(file.data);
		out.close();
	}

	private boolean loggedIn(HttpExchange exchange) {
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					synchronized (this) {
						if (pair.length == 2 && pair[0].equals("session") && sessions.contains(pair[1]))
							return true;
					}
				}
			}
		}
		return false;
	}

	private static Map<String, List<String>> form(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1)
			body.write(buffer, 0, read);
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, List<String>> form = new HashMap<String, List<String>>();
		for (String pair : (body.toString("UTF-8") + "&" + (query == null ? "" : query)).split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length < 2)
				continue;
			String key = URLDecoder.decode(keyValue[0], "UTF-8");
			if (!form.containsKey(key))
				form.put(key, new ArrayList<String>());
			form.get(key).add(URLDecoder.decode(keyValue[1], "UTF-8"));
		}
		return form;
	}

	private static String first(Map<String, List<String>> form, String key) {
		List<String> values = form.get(key);
		if (values == null)
			throw new IllegalArgumentException("missing " + key);
		return values.get(0);
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] data = text.getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	/**
	 * Passes bytes on in pieces of at most a tenth of the rate, sleeping so that the rate holds.
	 */
	private class ThrottledStream extends OutputStream {

		private final OutputStream out;

		ThrottledStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] data, int offset, int length) throws IOException {
			while (length > 0) {
				int rate = bytesPerSecond;
				int piece = rate > 0 ? Math.min(length, Math.max(1, rate / 10)) : length;
				out.write(data, offset, piece);
				offset += piece;
				length -= piece;
				if (rate > 0) {
					try {
						Thread.sleep(1000L * piece / rate);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
			}
		}

		@Override
		public void close() throws IOException {
			out.close();
		}
	}
}
