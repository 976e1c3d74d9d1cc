package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor's upgrade server: a small HTTP server on 127.0.0.1 port 80 (the hosts
 * file stubs/hosts points the server's name here). A POST with the charger's serial (SN) is
 * answered with the firmware images that the folder holds for the product that the serial names,
 * newest first, as a JSON array of id, version, memo and download_url; a POST to a download_url
 * returns that image. The folder holds one folder per product id (the serial's first twelve hex
 * digits) with the images in it; an image carries its version in its first two bytes.
 */
public class UpgradeServer {
	private final HttpServer server;
	private final File folder;

	public static UpgradeServer start(File folder) throws IOException {
		return new UpgradeServer(folder);
	}

	private UpgradeServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String path = exchange.getRequestURI().getPath();
		byte[] answer;
		String type;
		if (path.equals("/")) {
			String serial = "";
			for (String pair : body.split("&"))
				if (pair.startsWith("SN="))
					serial = URLDecoder.decode(pair.substring(3), "UTF-8");
			answer = list(serial, exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
			type = "application/json";
		} else {
			File image = new File(folder, path.substring(1));
			if (!image.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			answer = Files.readAllBytes(image.toPath());
			type = "application/octet-stream";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** The product's images, newest first. */
	private String list(String serial, String host) throws IOException {
		String product = serial.length() >= 12 ? serial.substring(0, 12) : "";
		File[] files = new File(folder, product).listFiles(File::isFile);
		List<int[]> versions = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (File file : files == null ? new File[0] : files) {
			byte[] image = Files.readAllBytes(file.toPath());
			int[] version = { image[0], image[1] };
			int at = 0;
			while (at < versions.size() && versions.get(at)[0] * 256 + versions.get(at)[1] > version[0] * 256 + version[1])
				at++;
			versions.add(at, version);
			names.add(at, file.getName());
		}
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < versions.size(); i++) {
			int[] v = versions.get(i);
			json.append(i == 0 ? "" : ",").append("{\"id\":").append(v[0] * 100 + v[1])
					.append(",\"version\":\"").append(v[0]).append('.').append(String.format("%02d", v[1]))
					.append("\",\"memo\":\"").append(names.get(i))
					.append("\",\"download_url\":\"http://").append(host).append('/').append(product).append('/')
					.append(names.get(i)).append("\"}");
		}
		return json.append(']').toString();
	}
}
