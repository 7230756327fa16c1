/*
 * Stand-in for the location server, which can't be had here. It takes the form that the library's
 * LocateRequester posts, looks each cell and BSSID up in a data file of known ones and answers the
 * JSON that LocationInfo reads. Run it on its own with
 *   java stubs/server/locateserver/LocateServer.java PORT stubs/server/locations.csv
 * Each data line is: key,posx,posy,offsetPosx,offsetPosy,accuracy,cityName,cityCode,poi where key
 * is mcc/mnc/lac/cellId for a cell or the BSSID for a Wi-Fi access point.
 */
package locateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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
import java.util.List;
import java.util.Map;

public final class LocateServer implements HttpHandler {

	private final Map<String, String[]> mKnown = new HashMap<>();

	private final HttpServer mServer;

	public LocateServer(int port, String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				String[] fields = line.split(",", -1);
				mKnown.put(fields[0].toLowerCase(), fields);
			}
		}
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		LocateServer server = new LocateServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("Location server stand-in at http://localhost:" + server.getPort() + "/");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange.getRequestBody());
		if (!"getLocation".equals(form.get("action"))) {
			reply(exchange, 400, "unknown action");
			return;
		}
		List<String[]> matches = new ArrayList<>();
		// A cell is "cellId,lac,signal,mcc,mnc", an access point "bssid,level"; entries end in ';'.
		for (String cell : split(form.get("cellInfos"))) {
			String[] f = cell.split(",");
			if (f.length == 5) {
				addMatch(matches, f[3] + "/" + f[4] + "/" + f[1] + "/" + f[0]);
			}
		}
		for (String mac : split(form.get("macInfos"))) {
			addMatch(matches, mac.split(",")[0]);
		}
		if (matches.isEmpty()) {
			reply(exchange, 404, "no known cell or access point");
			return;
		}
		double[] sums = new double[4];
		double accuracy = 0;
		for (String[] match : matches) {
			for (int i = 0; i < 4; i++) {
				sums[i] += Double.parseDouble(match[i + 1]);
			}
			accuracy = Math.max(accuracy, Double.parseDouble(match[5]));
		}
		int n = matches.size();
		String[] first = matches.get(0);
		reply(exchange, 200, "{\"posx\":" + sums[0] / n + ",\"posy\":" + sums[1] / n
				+ ",\"offsetPosx\":" + sums[2] / n + ",\"offsetPosy\":" + sums[3] / n
				+ ",\"accuracy\":" + accuracy + ",\"cityName\":\"" + first[6]
				+ "\",\"cityCode\":\"" + first[7] + "\",\"poi\":\"" + first[8] + "\"}");
	}

	private void addMatch(List<String[]> matches, String key) {
		String[] known = mKnown.get(key.toLowerCase());
		if (known != null) {
			matches.add(known);
		}
	}

	private static String[] split(String list) {
		return list == null || list.isEmpty() ? new String[0] : list.split(";");
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		Map<String, String> form = new HashMap<>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type",
				status == 200 ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
