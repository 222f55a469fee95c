package com.welvavex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for the app's own web service (the REST methods of
 * com.welvavex.outdoors.gpsapp.restapi and the weather service), which can't be had here. It does
 * the work for real, in memory, from what the app sends: accounts with passwords, login tokens,
 * social-network links, uploaded logs, trips (TripStore), messages, push registrations. Weather is a plain stand-in.
 * <p>
 * Start: {@code WebServiceStandIn server = WebServiceStandIn.start();} binds 127.0.0.1 on a free
 * port; {@code ConfigurationManager.serverUrl.set(server.getAddress())} points the app at it;
 * {@code server.stop()} ends it.
 * <p>
 * Requests: {@code GET|POST /api?method=<Service.Method>&<name>=<value>...&format=xml[&token=...]}.
 * A form-encoded POST body adds parameters; any other POST body is handed to the method as it is.
 * Answers: HTTP 200 with {@code <response><name>value</name>...</response>}, or an error status
 * with {@code <error code="...">message</error>}.
 * <p>
 * Methods (parameters; answer):
 * User.RegisterBP (email, password, [username], newsletter, [stateOrRegionCode]; userId) ·
 * User.GetAuthToken (username, password; token, userId, username, email) ·
 * User.GetBPAuthToken (email, password; as before) ·
 * User.Update (token, [weight], [unitSystem], [username]) ·
 * SocialNetwork.GetStatus (token; facebook, twitter) ·
 * SocialNetwork.Connect (token, network, networkUserId, accessToken) ·
 * SocialNetwork.Disconnect (token, network) ·
 * Log.Write (POST body: the logs XML) ·
 * Weather.GetCurrent (lat, lon; time, temperature, humidity, windSpeed, windDirection, conditions) ·
 * Message.List (a message element per message: id, time in seconds, from, subject, read; the text) ·
 * Message.MarkRead (id, read) · Message.Delete (id) · Push.Register, Push.Deregister (pushToken).
 * The messages start as stubs/com/welvavex/standin/messages.txt (read from the project directory)
 * lists them. Places, trip products and purchases: see InAppMethods. Trips: see TripStore.
 * Further methods are added to the table in the constructor.
 * <p>
 * Map tiles: {@code GET /tiles/<map type id>/<z>/<x>/<y>.png} answers a plain 256x256 PNG in one
 * colour per map type.
 * <p>
 * Featured boxes: {@code GET /resources/pro_boxes.xml} (or pro_boxes.vdev.xml) answers the data file
 * stubs/com/welvavex/standin/pro_boxes.xml; {@code GET /resources/<name>.png} a plain 120x120 PNG.
 * Place outlines: {@code GET /resources/kml/<media object id>.kml}, see InAppMethods.
 */
public class WebServiceStandIn {

	public static final String WRONG_LOGIN = "The email address or password is incorrect.";

	/** An account on the server. */
	public static class Account {
		public final long id;
		public final String email;
		public final String password;
		public String username = "";
		public String token;
		public boolean newsletter;
		public String stateOrRegionCode;
		public String weight = "0";
		public String unitSystem = "english";
		/** Names of the linked social networks ("Facebook", "Twitter"). */
		public final Set<String> socialNetworks = new HashSet<String>();

		Account(long id, String email, String password) {
			this.id = id;
			this.email = email;
			this.password = password;
		}
	}

	/** One request: its parameters, its raw body, and the account its token belongs to. */
	public static class Request {
		public final Map<String, String> parameters;
		public final byte[] body;
		public Account account;

		Request(Map<String, String> parameters, byte[] body) {
			this.parameters = parameters;
			this.body = body;
		}

		public String get(String name) {
			return parameters.get(name);
		}

		/** The parameter, or a MissingParameter error. */
		public String require(String name) throws Failure {
			String value = parameters.get(name);
			if (value == null || value.length() == 0) {
				throw new Failure(400, "MissingParameter", "Missing parameter: " + name);
			}
			return value;
		}
	}

	/** An error answer. */
	public static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;
		final String code;

		public Failure(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	/** One method of the service; returns the inner XML of the response element. */
	public interface Method {
		String answer(Request request) throws Failure;
	}

	final HttpServer server;
	private final Map<String, Method> methods = new HashMap<String, Method>();
	private final Map<String, Boolean> needsLogin = new HashMap<String, Boolean>();
	private final List<Account> accounts = new ArrayList<Account>();
	private final List<String> logs = new ArrayList<String>();
	/** Each message: id, time, from, subject, text, read ("true"/"false"). */
	private final List<String[]> messages = new ArrayList<String[]>();
	private final Set<String> pushTokens = new HashSet<String>();
	public final TripStore trips;

	private WebServiceStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/api", this::handle);
		server.createContext("/tiles", this::tile);
		server.createContext("/resources", this::resource);

		add("User.RegisterBP", false, this::registerBP);
		add("User.GetAuthToken", false, r -> login(accountByName(r.require("username")), r.require("password")));
		add("User.GetBPAuthToken", false, r -> login(accountByEmail(r.require("email")), r.require("password")));
		add("User.Update", true, this::updateAccount);
		add("SocialNetwork.GetStatus", true, r -> element("facebook", r.account.socialNetworks.contains("Facebook"))
				+ element("twitter", r.account.socialNetworks.contains("Twitter")));
		add("SocialNetwork.Connect", true, r -> {
			r.require("networkUserId");
			r.require("accessToken");
			r.account.socialNetworks.add(r.require("network"));
			return "";
		});
		add("SocialNetwork.Disconnect", true, r -> {
			r.account.socialNetworks.remove(r.require("network"));
			return "";
		});
		add("Log.Write", false, this::writeLogs);
		add("Weather.GetCurrent", false, this::currentWeather);
		add("Message.List", false, r -> {
			StringBuilder answer = new StringBuilder();
			for (String[] m : messages) {
				answer.append("<message id=\"" + m[0] + "\" time=\"" + m[1] + "\" from=\"" + escape(m[2]) + "\" subject=\""
						+ escape(m[3]) + "\" read=\"" + m[5] + "\">" + escape(m[4]) + "</message>");
			}
			return answer.toString();
		});
		add("Message.MarkRead", false, r -> {
			message(r)[5] = String.valueOf(Boolean.parseBoolean(r.require("read")));
			return "";
		});
		add("Message.Delete", false, r -> {
			messages.remove(message(r));
			return "";
		});
		add("Push.Register", false, r -> {
			pushTokens.add(r.require("pushToken"));
			return "";
		});
		add("Push.Deregister", false, r -> {
			pushTokens.remove(r.require("pushToken"));
			return "";
		});
		trips = new TripStore(this);
		try (BufferedReader in = Files.newBufferedReader(Paths.get("stubs/com/welvavex/standin/messages.txt"))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (!line.startsWith("#")) {
					String[] m = line.split("\\|", 4);
					addMessage(Long.parseLong(m[0]), m[1], m[2], m[3]);
				}
			}
		}
		InAppMethods.addTo(this);
	}

	public static WebServiceStandIn start() throws IOException {
		WebServiceStandIn standIn = new WebServiceStandIn();
		standIn.server.start();
		return standIn;
	}

	/** host:port, as ConfigurationManager.serverUrl takes it. */
	public String getAddress() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds a method; with needsLogin its request must carry a valid token. */
	protected void add(String name, boolean needsLogin, Method method) {
		methods.put(name, method);
		this.needsLogin.put(name, needsLogin);
	}

	public synchronized Account getAccount(String email) {
		return accountByEmail(email);
	}

	/** The log documents received, oldest first. */
	public synchronized List<String> getLogs() {
		return new ArrayList<String>(logs);
	}

	/** A new, unread message. @return its id */
	public synchronized int addMessage(long timeSeconds, String from, String subject, String text) {
		int id = messages.isEmpty() ? 1 : Integer.parseInt(messages.get(messages.size() - 1)[0]) + 1;
		messages.add(new String[] { String.valueOf(id), String.valueOf(timeSeconds), from, subject, text, "false" });
		return id;
	}

	public synchronized Set<String> getPushTokens() {
		return new HashSet<String>(pushTokens);
	}

	// ---- methods

	private String[] message(Request r) throws Failure {
		for (String[] m : messages) {
			if (m[0].equals(r.require("id"))) {
				return m;
			}
		}
		throw new Failure(404, "NotFound", "There is no such message.");
	}

	private String registerBP(Request r) throws Failure {
		String email = r.require("email").trim();
		if (!email.matches("[^@\\s]+@[^@\\s.][^@\\s]*\\.[a-z]{2,}")) {
			throw new Failure(400, "EmailAddressFormat", "The email address is not valid.");
		}
		String password = r.require("password");
		if (accountByEmail(email) != null) {
			throw new Failure(409, "AccountExists", "An account with this email address already exists.");
		}
		String username = r.get("username");
		if (username != null && username.length() > 0 && accountByName(username) != null) {
			throw new Failure(409, "UsernameTaken", "This display name is taken.");
		}
		Account account = new Account(1000 + accounts.size() + 1, email, password);
		account.username = username == null ? "" : username;
		account.newsletter = Boolean.parseBoolean(r.get("newsletter"));
		account.stateOrRegionCode = r.get("stateOrRegionCode");
		accounts.add(account);
		return element("userId", account.id);
	}

	private String login(Account account, String password) throws Failure {
		if (account == null || !account.password.equals(password)) {
			throw new Failure(401, "WrongLogin", WRONG_LOGIN);
		}
		account.token = UUID.randomUUID().toString();
		return element("token", account.token) + element("userId", account.id)
				+ element("username", account.username) + element("email", account.email);
	}

	private String updateAccount(Request r) throws Failure {
		String username = r.get("username");
		if (username != null && username.length() > 0 && accountByName(username) != null && accountByName(username) != r.account) {
			throw new Failure(409, "UsernameTaken", "This display name is taken.");
		}
		if (r.get("weight") != null) {
			try {
				Double.parseDouble(r.get("weight"));
			} catch (NumberFormatException e) {
				throw new Failure(400, "BadParameter", "The weight is not a number.");
			}
			r.account.weight = r.get("weight");
		}
		if (r.get("unitSystem") != null) {
			r.account.unitSystem = r.get("unitSystem");
		}
		if (username != null) {
			r.account.username = username;
		}
		return "";
	}

	private String writeLogs(Request r) throws Failure {
		String xml = new String(r.body, StandardCharsets.UTF_8);
		if (!xml.contains("<logs")) {
			throw new Failure(400, "MissingParameter", "No logs sent.");
		}
		logs.add(xml);
		return "";
	}

	private String currentWeather(Request r) throws Failure {
		double lat;
		try {
			lat = Double.parseDouble(r.require("lat"));
			Double.parseDouble(r.require("lon"));
		} catch (NumberFormatException e) {
			throw new Failure(400, "BadParameter", "The position is not valid.");
		}
		// plain stand-in: warmer towards the equator
		double temperature = Math.round(10 * (30 - 0.5 * Math.abs(lat))) / 10.0;
		return element("time", System.currentTimeMillis()) + element("temperature", temperature)
				+ element("humidity", 50) + element("windSpeed", 3.0) + element("windDirection", 270)
				+ element("conditions", "Clear");
	}

	// ---- map tiles

	private void tile(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		if (path.length != 6 || path[2].length() != 1 || !path[5].endsWith(".png")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		png(exchange, 256, path[2].charAt(0) * 47 % 360);
	}

	private static void png(HttpExchange exchange, int size, int hue) throws IOException {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(java.awt.Color.getHSBColor(hue / 360f, 0.35f, 0.9f));
		g.fillRect(0, 0, size, size);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.size());
		exchange.getResponseBody().write(png.toByteArray());
		exchange.close();
	}

	// ---- featured boxes

	private void resource(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith(".png")) {
			png(exchange, 120, 120);
			return;
		}
		if (!path.equals("/resources/pro_boxes.xml") && !path.equals("/resources/pro_boxes.vdev.xml")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] xml = Files.readAllBytes(Paths.get("stubs/com/welvavex/standin/pro_boxes.xml"));
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, xml.length);
		exchange.getResponseBody().write(xml);
		exchange.close();
	}

	// ---- plumbing

	private Account accountByEmail(String email) {
		for (Account account : accounts) {
			if (account.email.equalsIgnoreCase(email)) {
				return account;
			}
		}
		return null;
	}

	private Account accountByName(String username) {
		for (Account account : accounts) {
			if (account.username.equals(username) || account.email.equalsIgnoreCase(username)) {
				return account;
			}
		}
		return null;
	}

	Account accountByToken(String token) {
		for (Account account : accounts) {
			if (token != null && token.equals(account.token)) {
				return account;
			}
		}
		return null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		try {
			byte[] body = readAll(exchange.getRequestBody());
			Map<String, String> parameters = new HashMap<String, String>();
			parse(exchange.getRequestURI().getRawQuery(), parameters);
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				parse(new String(body, StandardCharsets.UTF_8), parameters);
			}
			Request request = new Request(parameters, body);
			synchronized (this) {
				String name = request.require("method");
				Method method = methods.get(name);
				if (method == null) {
					throw new Failure(404, "UnknownMethod", "Unknown method " + name);
				}
				if (needsLogin.get(name)) {
					request.account = accountByToken(request.get("token"));
					if (request.account == null) {
						throw new Failure(401, "NotLoggedIn", "Please log in.");
					}
				}
				answer = "<response>" + method.answer(request) + "</response>";
			}
		} catch (Failure f) {
			status = f.status;
			answer = "<error code=\"" + f.code + "\">" + escape(f.getMessage()) + "</error>";
		} catch (RuntimeException e) {
			status = 500;
			answer = "<error code=\"ServerError\">" + escape(String.valueOf(e)) + "</error>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static void parse(String query, Map<String, String> parameters) {
		if (query == null || query.length() == 0) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				parameters.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static String element(String name, Object value) {
		return "<" + name + ">" + escape(String.valueOf(value)) + "</" + name + ">";
	}

	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
