// Stand-in for the library's DAISY Online SOAP service (https://library.example/ and
// https://test.library.example/): log on, menus by getQuestions, content lists, book metadata and
// resources, the shelf (issue/return), ratings, text and voice search, log off. Requests are read by
// regex (setReadingSystemAttributes may not be well-formed XML); replies are written in the exact
// shapes the app's regexes accept: ns1: prefixes, no line breaks, attributes in the app's order.
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers each SOAP request by taking the first operation tag that OPERATION finds in the body and
 * dispatching on it; every call is recorded through call(), both in the calls list and in
 * soap.log. The getQuestions replies walk a fixed menu tree. current holds the node last answered,
 * so "back" goes to that node's parent. A search or voice question stores its query in searches
 * and replies with the list id LIBRARY.search(n), so getContentList can only read a search after
 * getQuestions has made it. All replies are wrapped by envelope(), and failures come back as HTTP
 * 500 faults.
 */
final class DaisyService {

	static final String EMAIL = "reader@library.example";
	static final String PASSWORD = "1234";

	/** a SOAP reply: HTTP status, body, and the session cookie to set (or null) */
	static final class Reply {
		final int status;
		final String body, cookie;

		Reply(int status, String body, String cookie) {
			this.status = status;
			this.body = body;
			this.cookie = cookie;
		}
	}

	private static final Pattern OPERATION = Pattern.compile("<(?:\\w+:)?(logOn|getServiceAttributes|setReadingSystemAttributes|getQuestions|getContentList|getContentMetadata|getContentResources|issueContent|returnContent|logOff)[\\s/>]");
	private static final Pattern RESPONSE = Pattern.compile("<(?:\\w+:)?userResponse\\s([^>]*)>");
	private static final Pattern BOOKS_BY = Pattern.compile("LIBRARY\\.(booksByAuthorName|booksByDictorName|booksByIds|search)\\((.*)\\)");

	final List<String> calls = new ArrayList<>();
	final Set<String> shelf = new LinkedHashSet<>(List.of("1002"));
	final Map<String, Integer> rates = new LinkedHashMap<>();
	/** stored search queries; LIBRARY.search(n) is entry n; "" matches every book */
	private final List<String> searches = new ArrayList<>();
	/** the node last answered, for "back" */
	private String current = "root";
	String session;

	synchronized Reply handle(String soapAction, String body) {
		if ("/getm3u".equals(soapAction)) {
			String uri = body.trim();
			byte[] m3u = uri.startsWith(Catalogue.BASE) && uri.endsWith(".m3u") ? Catalogue.FILES.get(uri.substring(Catalogue.BASE.length())) : null;
			call("getm3u " + uri);
			return m3u == null ? fault("no such playlist: " + uri) : new Reply(200, new String(m3u, StandardCharsets.UTF_8), null);
		}
		Matcher op = OPERATION.matcher(body);
		if (!op.find()) {
			call("? " + soapAction);
			return fault("unknown operation");
		}
		switch (op.group(1)) {
			case "logOn": {
				String user = value(body, "username"), pass = value(body, "password");
				boolean ok = EMAIL.equalsIgnoreCase(user) && PASSWORD.equals(pass);
				call("logOn " + user + " " + ok);
				if (ok) session = UUID.randomUUID().toString().replace("-", "");
				return new Reply(200, envelope("<ns1:logOnResponse><ns1:logOnResult>" + ok + "</ns1:logOnResult></ns1:logOnResponse>"),
						ok ? "dosessionid=" + session + "; Path=/" : null);
			}
			case "getServiceAttributes":
				call("getServiceAttributes");
				return ok("<ns1:getServiceAttributesResponse><ns1:serviceAttributes><ns1:serviceProvider id=\"library.example\"/>"
						+ "<ns1:supportsServerSideBack>true</ns1:supportsServerSideBack><ns1:supportsSearch>true</ns1:supportsSearch>"
						+ "<ns1:supportedOptionalOperations><ns1:operation>DYNAMIC_MENUS</ns1:operation></ns1:supportedOptionalOperations>"
						+ "</ns1:serviceAttributes></ns1:getServiceAttributesResponse>");
			case "setReadingSystemAttributes":
				call("setReadingSystemAttributes " + value(body, "manufacturer") + "; " + value(body, "model") + "; " + value(body, "version"));
				return result("setReadingSystemAttributes", true);
			case "getQuestions":
				return questions(body);
			case "getContentList": {
				String id = value(body, "id");
				call("getContentList " + id);
				return contentList(id);
			}
			case "getContentMetadata": {
				Catalogue.Book b = Catalogue.book(value(body, "contentID"));
				call("getContentMetadata " + value(body, "contentID"));
				if (b == null) return fault("no such book");
				long size = 0;
				for (String p : b.paths) size += Catalogue.FILES.get(p).length;
				return ok("<ns1:getContentMetadataResponse><ns1:contentMetadata><ns1:metadata><dc:title>" + esc(b.fullTitle()) + "</dc:title>"
						+ "<dc:identifier>" + b.id + "</dc:identifier><dc:format>ANSI/NISO Z39.86-2005</dc:format><ns1:size>" + size + "</ns1:size>"
						+ "<ns1:meta name=\"userRate\" content=\"" + rates.getOrDefault(b.id, 0) + "\"/></ns1:metadata></ns1:contentMetadata></ns1:getContentMetadataResponse>");
			}
			case "getContentResources": {
				Catalogue.Book b = Catalogue.book(value(body, "contentID"));
				call("getContentResources " + value(body, "contentID"));
				if (b == null) return fault("no such book");
				StringBuilder r = new StringBuilder("<ns1:getContentResourcesResponse><ns1:resources>");
				for (String p : b.paths)
					r.append("<ns1:resource uri=\"").append(Catalogue.BASE).append(p).append("\" mimeType=\"").append(Catalogue.mimeType(p))
							.append("\" size=\"").append(Catalogue.FILES.get(p).length).append("\" localURI=\"").append(p.substring(p.lastIndexOf('/') + 1)).append("\"/>");
				return ok(r.append("</ns1:resources></ns1:getContentResourcesResponse>").toString());
			}
			case "issueContent":
			case "returnContent": {
				String id = value(body, "contentID");
				call(op.group(1) + " " + id);
				if (Catalogue.book(id) == null) return fault("no such book");
				if (op.group(1).equals("issueContent")) {
					shelf.add(id);
					return result("issueContent", true);
				}
				return result("returnContent", shelf.remove(id));
			}
			default: // logOff
				call("logOff");
				session = null;
				return result("logOff", true);
		}
	}

	private void call(String line) {
		calls.add(line);
		LibraryServer.append("soap.log", line);
	}

	private Reply questions(String body) {
		Matcher m = RESPONSE.matcher(body);
		String attributes = m.find() ? m.group(1) : "";
		String q = attribute(attributes, "questionID"), v = attribute(attributes, "value");
		if (q.equals("voiceinputru")) {
			byte[] wav;
			try {
				wav = Base64.getMimeDecoder().decode(value(body, "data"));
			} catch (IllegalArgumentException e) {
				wav = new byte[0];
			}
			boolean isWav = wav.length > 12 && new String(wav, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
					&& new String(wav, 8, 4, StandardCharsets.ISO_8859_1).equals("WAVE");
			call("getQuestions voiceinputru (" + wav.length + " bytes" + (isWav ? " WAV)" : ", not WAV)"));
			// no speech recogniser here: a recording stands for a query that matches every book
			if (!isWav) return fault("the recording is not a WAV file");
			searches.add("");
			return node("LIBRARY.search(" + (searches.size() - 1) + ")");
		}
		call("getQuestions " + q + (v.isEmpty() ? "" : "=" + v));
		if (q.equals("default")) return node("root");
		if (v.startsWith("REF:")) return node(v.substring(4));
		if (q.equals("back")) return node(parent(current));
		if (q.equals("searchrequest")) {
			searches.add(v.trim());
			return node("LIBRARY.search(" + (searches.size() - 1) + ")");
		}
		if (q.equals("ratebook")) {
			String[] r = v.split(":", 3);
			boolean stored = false;
			if (r.length == 3 && Catalogue.book(r[0]) != null && r[1].matches("[1-5]")) {
				rates.put(r[0], Integer.parseInt(r[1]));
				stored = true;
			}
			return ok("<ns1:getQuestionsResponse><ns1:questions><ns1:multipleChoiceQuestion id=\"ratebook\"><ns1:label><ns1:text>"
					+ (stored ? "Оценка сохранена" : "Оценка не сохранена") + "</ns1:text></ns1:label><ns1:choices></ns1:choices>"
					+ "</ns1:multipleChoiceQuestion></ns1:questions></ns1:getQuestionsResponse>");
		}
		String[][] menu = menu(q);
		if (menu != null)
			for (int i = 1; i < menu.length; i++)
				if (menu[i][0].equals(v)) return node(v);
		// a question the server did not ask (the app's own menus) naming one of its menus leads there
		if (menu == null && menu(v) != null) return node(v);
		return fault("no choice " + v + " in " + q);
	}

	/** the menus: {id, label} then {choice id, choice label}... */
	private static String[][] menu(String id) {
		switch (id) {
			case "root":
				return new String[][]{{"root", "Приёмная"}, {"search", "Поиск"}, {"catalog", "Каталог"}, {"THIS.private_place", "Личный кабинет"}};
			case "catalog": {
				List<String[]> m = new ArrayList<>();
				m.add(new String[]{"catalog", "Каталог"});
				for (Map.Entry<String, String> g : Catalogue.GENRES.entrySet())
					m.add(new String[]{g.getKey(), g.getValue()});
				return m.toArray(new String[0][]);
			}
			case "THIS.private_place":
				return new String[][]{{"THIS.private_place", "Личный кабинет"}, {"issued", "Книжная полка"}};
			default:
				return null;
		}
	}

	private static String parent(String id) {
		if (Catalogue.GENRES.containsKey(id)) return "catalog";
		if (id.equals("issued") || id.startsWith("LIBRARY.booksByIds(")) return "THIS.private_place";
		return "root";
	}

	/** Answers node id: a menu as a multipleChoiceQuestion, "search" as an input question, a list as a contentListRef. */
	private Reply node(String id) {
		current = id;
		String[][] menu = menu(id);
		String q;
		if (menu != null) {
			StringBuilder c = new StringBuilder();
			for (int i = 1; i < menu.length; i++)
				c.append("<ns1:choice id=\"").append(menu[i][0]).append("\"><ns1:label><ns1:text>").append(menu[i][1]).append("</ns1:text></ns1:label></ns1:choice>");
			q = "<ns1:multipleChoiceQuestion id=\"" + id + "\"><ns1:label><ns1:text>" + menu[0][1] + "</ns1:text></ns1:label><ns1:choices>" + c + "</ns1:choices></ns1:multipleChoiceQuestion>";
		} else if (id.equals("search")) {
			q = "<ns1:inputQuestion id=\"searchrequest\"><ns1:inputTypes><ns1:input type=\"TEXT_ALPHANUMERIC\"/></ns1:inputTypes><ns1:label><ns1:text>Поиск</ns1:text></ns1:label></ns1:inputQuestion>";
		} else {
			q = "<ns1:contentListRef>" + esc(id) + "</ns1:contentListRef>";
		}
		return ok("<ns1:getQuestionsResponse><ns1:questions>" + q + "</ns1:questions></ns1:getQuestionsResponse>");
	}

	private Reply contentList(String id) {
		String label;
		List<Catalogue.Book> books = new ArrayList<>();
		Matcher by = BOOKS_BY.matcher(id);
		if (id.equals("issued")) {
			label = "Книжная полка";
			for (String b : shelf) books.add(Catalogue.book(b));
		} else if (Catalogue.GENRES.containsKey(id)) {
			label = Catalogue.GENRES.get(id);
			for (Catalogue.Book b : Catalogue.BOOKS)
				if (b.genre.equals(id)) books.add(b);
		} else if (by.matches()) {
			String arg = by.group(2);
			switch (by.group(1)) {
				case "booksByIds":
					label = "Книги";
					for (String b : arg.split(";"))
						if (Catalogue.book(b.trim()) != null) books.add(Catalogue.book(b.trim()));
					break;
				case "search": {
					int n = arg.matches("\\d{1,9}") ? Integer.parseInt(arg) : -1;
					if (n < 0 || n >= searches.size()) return fault("no such search");
					String query = searches.get(n).toLowerCase();
					label = query.isEmpty() ? "Все книги" : "Результаты поиска: " + searches.get(n);
					for (Catalogue.Book b : Catalogue.BOOKS) {
						boolean all = true;
						for (String word : query.split("\\s+"))
							all &= b.fullTitle().toLowerCase().contains(word);
						if (all) books.add(b);
					}
					break;
				}
				default: { // booksByAuthorName, booksByDictorName: any of the names given, as the app splits "A, B"
					boolean author = by.group(1).equals("booksByAuthorName");
					label = (author ? "Книги автора: " : "Книги в исполнении: ") + arg;
					for (Catalogue.Book b : Catalogue.BOOKS)
						for (String name : arg.split(","))
							for (String own : (author ? b.author : b.narrator).split(","))
								if (own.trim().equalsIgnoreCase(name.trim()) && !books.contains(b)) books.add(b);
				}
			}
		} else {
			return fault("no such list: " + id);
		}
		current = id;
		StringBuilder r = new StringBuilder("<ns1:getContentListResponse><ns1:contentList totalItems=\"" + books.size() + "\""
				+ (books.isEmpty() ? "" : " firstItem=\"0\" lastItem=\"" + (books.size() - 1) + "\"") + " id=\"" + esc(id) + "\">"
				+ "<ns1:label><ns1:text>" + esc(label) + "</ns1:text></ns1:label>");
		for (Catalogue.Book b : books)
			r.append("<ns1:contentItem id=\"").append(b.id).append("\"><ns1:label><ns1:text>").append(esc(b.fullTitle())).append("</ns1:text></ns1:label></ns1:contentItem>");
		return ok(r.append("</ns1:contentList></ns1:getContentListResponse>").toString());
	}

	// ---- request reading and reply writing ----

	/** the text of the first element named name (any prefix), unescaped; "" if absent */
	private static String value(String body, String name) {
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)</").matcher(body);
		return m.find() ? unesc(m.group(1)) : "";
	}

	private static String attribute(String attributes, String name) {
		Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(attributes);
		return m.find() ? unesc(m.group(1)) : "";
	}

	private static String unesc(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:ns1=\"http://www.daisy.org/ns/daisy-online/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><SOAP-ENV:Body>"
				+ body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>\n";
	}

	private static Reply ok(String body) {
		return new Reply(200, envelope(body), null);
	}

	private static Reply result(String operation, boolean result) {
		return ok("<ns1:" + operation + "Response><ns1:" + operation + "Result>" + result + "</ns1:" + operation + "Result></ns1:" + operation + "Response>");
	}

	/** A SOAP fault (HTTP 500) for a call that names what does not exist. */
	private static Reply fault(String why) {
		return new Reply(500, envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + esc(why)
				+ "</faultstring><detail><ns1:invalidParameterFault/></detail></SOAP-ENV:Fault>"), null);
	}
}
