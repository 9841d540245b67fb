/*
 * Stand-in for the app's server. It answers the paths the app calls (/ws/*.ashx, the .jpg images and
 * the hidden .html page) over HTTP and HTTPS alike, whatever the host name, from its own state: a Gson
 * tree seeded from stubs/server/seed.json (system property stub.seed) and changed by the requests.
 * A text stored under a path in its "Pages" answers that path as it is.
 * HTTPS uses stubs/server/stub-tls.jks (system property stub.keystore, password "stubstub").
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.Locale;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer implements HttpHandler {

	private static final String PASSWORD = "stubstub";
	private static final String EMAIL_TAKEN = "Konto z podanym adresem email ju\u017c istnieje";
	private static final String MISSING_DATA = "Podaj adres email i has\u0142o";
	private static final String BAD_EMAIL = "Niepoprawny adres email";
	private static final String KNOWN_EMAIL = "Ten adres email jest ju\u017c w systemie";
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final JsonObject state;
	private HttpServer http;
	private HttpsServer https;

	private StubServer(JsonObject state) {
		this.state = state;
	}

	public static StubServer start(int httpPort, int httpsPort) throws Exception {
		String seed = Files.readString(Paths.get(System.getProperty("stub.seed", "stubs/server/seed.json")), UTF_8);
		StubServer server = new StubServer(JsonParser.parseString(seed).getAsJsonObject());

		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stub.keystore", "stubs/server/stub-tls.jks")))) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		InetAddress address;
		try {
			// Listens where the hosts file points the app's hosts.
			address = InetAddress.getByName("api.wallpaper.example");
		} catch (UnknownHostException e) {
			address = InetAddress.getLoopbackAddress();
		}
		server.http = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
		server.https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 0);
		server.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.http.createContext("/", server);
		server.https.createContext("/", server);
		// One image up front, so the app's one-second image read isn't spent loading the encoder.
		image("/", new HashMap<String, String>());
		server.http.start();
		server.https.start();
		return server;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** The live state the server answers from; lock it while the server runs. */
	public JsonObject state() {
		return state;
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		start(httpPort, httpsPort);
		System.out.println("Stub server up: http on port " + httpPort + ", https on port " + httpsPort);
		Thread.currentThread().join();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		parse(exchange.getRequestURI().getRawQuery(), params);
		parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8), params);
		int status = 200;
		String type;
		byte[] body;
		try {
			if (path.endsWith(".jpg")) {
				type = "image/jpeg";
				body = image(path, params);
			} else {
				Object answer;
				synchronized (state) {
					answer = answer(path, params);
				}
				type = (answer instanceof JsonElement ? "application/json" : path.endsWith(".html") ? "text/html" : "text/plain")
						+ "; charset=utf-8";
				body = answer instanceof JsonElement ? GSON.toJson((JsonElement) answer).getBytes(UTF_8)
						: answer != null ? answer.toString().getBytes(UTF_8) : new byte[0];
				status = answer != null ? 200 : 404;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			type = "text/plain; charset=utf-8";
			body = new byte[0];
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	/** A JsonElement, a plain-text String, or null for 404. */
	private Object answer(String path, Map<String, String> p) {
		JsonElement stored = state.getAsJsonObject("Pages").get(path);
		if (stored != null || path.endsWith(".html")) {
			return stored == null ? null : stored.getAsString();
		}
		String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
		JsonArray users = state.getAsJsonArray("Users");
		JsonObject user = find(users, "ID", p.get("UserId"));
		if (name.equals("validatelogin.ashx")) {
			JsonObject u = find(users, "Email", p.get("email"));
			String hash = u == null ? "" : u.get("Password").getAsString();
			JsonObject r = new JsonObject();
			r.addProperty("IsValid", !hash.isEmpty() && hash.equalsIgnoreCase(p.get("pass")));
			if (r.get("IsValid").getAsBoolean()) {
				r.add("UserData", userData(u));
			}
			return r;
		}
		if (name.equals("registeruser.ashx")) {
			return register(users, p);
		}
		if (name.equals("recoverpassword.ashx")) {
			return find(users, "Email", p.get("email")) != null ? "OK" : "WRONG";
		}
		if (user == null) {
			return null;
		}
		switch (name) {
			case "resetpassword.ashx":
				if (!user.get("FacebookId").getAsString().isEmpty()) {
					return "FB";
				}
				if (!user.get("Password").getAsString().equalsIgnoreCase(p.get("Old"))) {
					return "WRONG";
				}
				user.addProperty("Password", p.get("New"));
				return "OK";
			case "home.ashx": {
				JsonArray items = feed(user);
				int size = state.get("PageSize").getAsInt();
				int page = Integer.parseInt(p.getOrDefault("page", "1"));
				JsonArray slice = new JsonArray();
				for (int i = Math.max(0, (page - 1) * size); i < Math.min(items.size(), page * size); i++) {
					slice.add(items.get(i));
				}
				JsonObject homeItems = new JsonObject();
				homeItems.addProperty("Page", page);
				homeItems.addProperty("TotalPages", (items.size() + size - 1) / size);
				homeItems.add("Items", slice);
				JsonObject r = new JsonObject();
				r.add("HomeItems", homeItems);
				r.add("Balance", user.get("Balance"));
				r.add("Prepaid", user.get("Prepaid").deepCopy());
				return r;
			}
			case "removefromplan.ashx":
				user.getAsJsonArray("Removed").add(p.get("Type") + ":" + p.get("ItemId"));
				return "OK";
			case "messageitem.ashx": {
				JsonObject m = find(state.getAsJsonArray("Messages"), "ID", p.get("ID"));
				return m == null ? null : pick(m, "ID", "Title", "Date", "Description", "HasImage");
			}
			case "pollitem.ashx": {
				JsonObject poll = find(state.getAsJsonArray("Polls"), "ID", p.get("ID"));
				if (poll == null) {
					return null;
				}
				if (poll.get("Closed").getAsBoolean()) {
					JsonObject closed = new JsonObject();
					closed.addProperty("ID", 0);
					return closed;
				}
				return pick(poll, "ID", "Title", "Subtitle", "Price", "Questions");
			}
			case "pollanswer.ashx": {
				JsonObject poll = find(state.getAsJsonArray("Polls"), "ID", p.get("ID"));
				if (poll == null || poll.get("Closed").getAsBoolean()) {
					return "CLOSED";
				}
				state.getAsJsonArray("PollAnswers").add(form(p));
				user.getAsJsonArray("AnsweredPolls").add(poll.get("ID").getAsString());
				return "OK";
			}
			case "balance.ashx": {
				JsonObject r = new JsonObject();
				r.add("Amount", user.get("Balance"));
				r.add("History", user.get("History").deepCopy());
				return r;
			}
			case "bill_request.ashx": {
				double bill = Double.parseDouble(p.get("Bill").replace(',', '.'));
				state.getAsJsonArray("BillRequests").add(form(decoded(p)));
				user.addProperty("Balance", Math.round((user.get("Balance").getAsDouble() - bill) * 100) / 100.0);
				return "OK";
			}
			case "prepaidrequest.ashx":
				state.getAsJsonArray("PrepaidRequests").add(form(decoded(p)));
				user.getAsJsonObject("Prepaid").addProperty("Status", 1);
				return "OK";
			case "share.ashx": {
				String email = p.getOrDefault("email", "");
				JsonArray shares = state.getAsJsonArray("Shares");
				JsonObject r = new JsonObject();
				r.addProperty("Success", false);
				if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
					r.addProperty("Message", BAD_EMAIL);
				} else if (find(users, "Email", email) != null || find(shares, "email", email) != null) {
					r.addProperty("Message", KNOWN_EMAIL);
				} else {
					shares.add(form(p));
					r.addProperty("Success", true);
				}
				return r;
			}
			case "usermessage.ashx":
				state.getAsJsonArray("UserMessages").add(form(p));
				return "OK";
			case "campaignsplan.ashx": {
				JsonArray kept = new JsonArray();
				for (JsonElement e : plan()) {
					if (!user.getAsJsonArray("Removed").contains(new JsonPrimitive("1:" + e.getAsJsonObject().get("BlockId").getAsString()))) {
						kept.add(e.deepCopy());
					}
				}
				return kept;
			}
			case "updatetelephonyoperator.ashx":
				user.add("Operator", form(p));
				return "OK";
			case "pushregister.ashx":
				user.addProperty("PushId", p.get("Push_ID"));
				return "OK";
			case "events.ashx":
				state.getAsJsonArray("Events").add(form(p));
				return "OK";
			default:
				return null;
		}
	}

	private JsonObject register(JsonArray users, Map<String, String> p) {
		String email = p.getOrDefault("Email", "");
		String facebookId = p.getOrDefault("Facebook_id", "");
		boolean facebook = "1".equals(p.get("From_Facebook")) && !facebookId.isEmpty();
		JsonObject r = new JsonObject();
		JsonObject user = facebook ? find(users, "FacebookId", facebookId) : null;
		if (user == null) {
			String message = !email.isEmpty() && find(users, "Email", email) != null ? EMAIL_TAKEN
					: !facebook && (email.isEmpty() || p.getOrDefault("Password", "").isEmpty()) ? MISSING_DATA : null;
			if (message != null) {
				r.addProperty("Success", false);
				r.addProperty("Message", message);
				return r;
			}
			int id = 0;
			for (JsonElement u : users) {
				id = Math.max(id, u.getAsJsonObject().get("ID").getAsInt());
			}
			user = new JsonObject();
			user.addProperty("ID", ++id);
			user.addProperty("Email", email);
			user.addProperty("Name", p.getOrDefault("Name", ""));
			user.addProperty("Password", facebook ? "" : p.get("Password"));
			user.addProperty("FacebookId", facebook ? facebookId : "");
			user.addProperty("Balance", 0.0);
			user.addProperty("Avatar", "/gfx/avatars/" + id + ".jpg");
			JsonObject prepaid = new JsonObject();
			prepaid.addProperty("Status", 0);
			prepaid.addProperty("Balance", 0.0);
			user.add("Prepaid", prepaid);
			user.add("History", new JsonArray());
			user.add("Removed", new JsonArray());
			user.add("AnsweredPolls", new JsonArray());
			user.addProperty("PushId", p.getOrDefault("Push_ID", ""));
			user.add("Registration", form(p));
			users.add(user);
		}
		r.addProperty("Success", true);
		r.add("UserData", userData(user));
		return r;
	}

	/** The feed items the user still has: Feed entries filled from the plan, messages and polls. */
	private JsonArray feed(JsonObject user) {
		JsonArray items = new JsonArray();
		for (JsonElement e : state.getAsJsonArray("Feed")) {
			JsonObject ref = e.getAsJsonObject();
			int type = ref.get("Type").getAsInt();
			JsonObject item = new JsonObject();
			item.addProperty("Type", type);
			if (type == 1) {
				JsonObject entry = find(plan(), "Block", ref.get("Block").getAsString());
				item.add("ID", entry.get("BlockId"));
				item.add("Title", ref.get("Title"));
				item.add("Date", entry.get("Date"));
				JsonObject campaign = pick(entry, "Name", "Date", "Block");
				StringBuilder adverts = new StringBuilder();
				for (JsonElement a : entry.getAsJsonArray("Advertisements")) {
					if (adverts.length() > 0) {
						adverts.append("\";");
					}
					JsonObject ad = a.getAsJsonObject();
					adverts.append('"').append(ad.get("Graphic").getAsString()).append("\",\"")
							.append(ad.get("LandingPageUrl").getAsString()).append('"');
				}
				campaign.addProperty("Advertisements", URLEncoder.encode(adverts.toString(), UTF_8));
				item.add("Campaign", campaign);
			} else if (type == 2) {
				JsonObject m = find(state.getAsJsonArray("Messages"), "ID", ref.get("ID").getAsString());
				item.add("ID", m.get("ID"));
				item.add("Title", m.get("Title"));
				item.add("Date", m.get("Date"));
				item.add("Message", pick(m, "CategoryName"));
			} else if (type == 3) {
				JsonObject poll = find(state.getAsJsonArray("Polls"), "ID", ref.get("ID").getAsString());
				item.add("ID", poll.get("ID"));
				item.add("Title", poll.get("Title"));
				item.add("Date", poll.get("Date"));
				item.add("Poll", pick(poll, "Price", "Type"));
			} else {
				item = ref.deepCopy();
			}
			String id = item.get("ID").getAsString();
			if (!user.getAsJsonArray("Removed").contains(new JsonPrimitive(type + ":" + id))
					&& !(type == 3 && user.getAsJsonArray("AnsweredPolls").contains(new JsonPrimitive(id)))) {
				items.add(item);
			}
		}
		return items;
	}

	/** Today's plan, one entry a six-hour block, rebuilt from Campaigns when the day changes. */
	private JsonArray plan() {
		LocalDate today = LocalDate.now();
		JsonArray plan = state.getAsJsonArray("Plan");
		if (plan != null && plan.size() > 0
				&& plan.get(0).getAsJsonObject().get("Date").getAsString().equals(today.toString())) {
			return plan;
		}
		plan = new JsonArray();
		for (JsonElement e : state.getAsJsonArray("Campaigns")) {
			JsonObject c = e.getAsJsonObject();
			int block = c.get("Block").getAsInt();
			JsonObject entry = new JsonObject();
			entry.addProperty("BlockId", today.toEpochDay() * 10 + block);
			entry.addProperty("Block", block);
			entry.addProperty("Date", today.toString());
			entry.add("Name", c.get("Name"));
			JsonArray adverts = new JsonArray();
			for (JsonElement a : c.getAsJsonArray("Adverts")) {
				JsonObject ad = new JsonObject();
				ad.add("ID", a.getAsJsonObject().get("ID"));
				ad.addProperty("Type", adverts.size() + 1);
				ad.add("LandingPageUrl", a.getAsJsonObject().get("LandingPageUrl"));
				ad.addProperty("Graphic", "/gfx/campaigns/" + a.getAsJsonObject().get("ID").getAsString() + ".jpg");
				adverts.add(ad);
			}
			entry.add("Advertisements", adverts);
			plan.add(entry);
		}
		state.add("Plan", plan);
		return plan;
	}

	private static JsonObject userData(JsonObject user) {
		return pick(user, "ID", "Name", "Balance", "Avatar");
	}

	private static JsonObject pick(JsonObject from, String... keys) {
		JsonObject to = new JsonObject();
		for (String key : keys) {
			to.add(key, from.get(key).deepCopy());
		}
		return to;
	}

	private static JsonObject find(JsonArray array, String key, String value) {
		for (JsonElement e : array) {
			JsonElement v = e.getAsJsonObject().get(key);
			if (v != null && value != null && v.getAsString().equalsIgnoreCase(value)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonObject form(Map<String, String> params) {
		JsonObject o = new JsonObject();
		params.forEach(o::addProperty);
		return o;
	}

	/** The values of the forms whose fields the app encodes before posting them. */
	private static Map<String, String> decoded(Map<String, String> params) {
		Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		params.forEach((k, v) -> values.put(k, URLDecoder.decode(v, UTF_8)));
		return values;
	}

	private static void parse(String query, Map<String, String> into) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
	}

	/** A solid-colour JPEG of the w and h asked (200x200 when not given). */
	private static byte[] image(String path, Map<String, String> params) throws IOException {
		int w = Integer.parseInt(params.getOrDefault("w", "0"));
		int h = Integer.parseInt(params.getOrDefault("h", "0"));
		BufferedImage image = new BufferedImage(w > 0 ? w : 200, h > 0 ? h : 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(path.hashCode() & 0xFFFFFF));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
