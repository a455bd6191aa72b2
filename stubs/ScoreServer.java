/*
 * Stand-in for the game's score server, which can't be had here: HTTP on this machine
 * (the JDK's com.sun.net.httpserver), data in memory, each answer computed from what it was
 * sent, in the form HighScoreCanvas reads. Start: java -cp target/classes ScoreServer [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
	public final HttpServer server;
	// each signed-up name and its password
	private final Map<String, String> users = new HashMap<String, String>();
	// gameId 1 to 5, then each player's best score in that game
	private final Map<String, Map<String, Integer>> best = new HashMap<String, Map<String, Integer>>();

	public ScoreServer(int port) throws IOException {
		for (int game = 1; game <= 5; game++) {
			best.put(String.valueOf(game), new HashMap<String, Integer>());
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> answer(exchange));
		server.start();
	}

	public static void main(String[] args) throws IOException {
		ScoreServer scores = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("score server on 127.0.0.1:" + scores.server.getAddress().getPort());
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8"));
		String path = exchange.getRequestURI().getPath();
		String name = form.get("userName");
		String reply;
		String password = form.get("userPass");
		if (password != null && users.containsKey(name) && !users.get(name).equals(password)) {
			// a signed-up name answers only to its own password
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
			return;
		}
		switch (path) {
		case "/scoreuppost/signup.aspx":
			users.put(name, password);
			reply = "ok";
			break;
		case "/scoreuppost/recvGS.aspx": {
			Map<String, Integer> game = best.get(form.get("gameId"));
			int score = Integer.parseInt(form.get("userScore"));
			if (!game.containsKey(name) || game.get(name) < score) {
				game.put(name, score);
			}
			reply = String.valueOf(ranking(game).indexOf(name) + 1);
			break;
		}
		case "/scoreuppost/chart.aspx": {
			Map<String, Integer> game = best.get(form.get("gameId"));
			reply = triples(ranking(game), game, Integer.parseInt(form.get("top")));
			break;
		}
		case "/scoreuppost/QueryCS.aspx":
			reply = query(form.get("mode"), name);
			break;
		case "/platform/MainEntry":
			System.out.println("download request: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
			reply = "ok";
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = reply.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String query(String mode, String name) {
		switch (Integer.parseInt(mode)) {
		case 5:
			return users.containsKey(name) ? "y" : "0";
		case 4: {
			Map<String, Integer> totals = totals();
			return triples(ranking(totals), totals, 5);
		}
		case 3:
			return String.valueOf(ranking(totals()).indexOf(name) + 1);
		case 1:
			StringBuilder titles = new StringBuilder();
			for (int game = 1; game <= 5; game++) {
				Integer score = best.get(String.valueOf(game)).get(name);
				titles.append(game).append(' ').append(name).append(' ').append(score == null ? 0 : score).append(' ');
			}
			return titles.toString();
		default:
			return "";
		}
	}

	/** Each player's sum of best scores over the five titles: the overall list's score. */
	private Map<String, Integer> totals() {
		Map<String, Integer> totals = new HashMap<String, Integer>();
		for (Map<String, Integer> game : best.values()) {
			for (Map.Entry<String, Integer> entry : game.entrySet()) {
				Integer sum = totals.get(entry.getKey());
				totals.put(entry.getKey(), (sum == null ? 0 : sum) + entry.getValue());
			}
		}
		return totals;
	}

	/** The players by score, highest first, and by name among equal scores. */
	private static List<String> ranking(Map<String, Integer> scores) {
		List<String> names = new ArrayList<String>(scores.keySet());
		names.sort((a, b) -> scores.get(a).equals(scores.get(b)) ? a.compareTo(b) : scores.get(b) - scores.get(a));
		return names;
	}

	/** "rank name score " for the first top players, every token followed by one space. */
	private static String triples(List<String> names, Map<String, Integer> scores, int top) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < names.size() && i < top; i++) {
			rows.append(i + 1).append(' ').append(names.get(i)).append(' ').append(scores.get(names.get(i))).append(' ');
		}
		return rows.toString();
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
