/*
 * Stand-in for the DMP's tracking pixel service (https://api.tracking.example/pixel/track), which isn't here:
 * an HTTPS server on localhost with the self-signed key in stubs/pixel.p12 (password changeit).
 * Start it from the project's root: java stubs/PixelService.java [port] (default 8443; 0 takes a free port).
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Prints each tracking event it gets as one line and answers 200, or 400 when version or ds_id is missing.
 */
public class PixelService {

	/**
	 * Starts the server and prints the URL it listens on.
	 * 
	 * @param args the port, optional
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/pixel.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/pixel/track", exchange -> {
			Map<String, String> params = new LinkedHashMap<>();
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
			int code = 400;
			if (params.remove("version") != null && params.containsKey("ds_id")) {
				System.out.println("ds_id=" + params.remove("ds_id") + " attributes=" + params);
				code = 200;
			}
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		});
		server.start();
		System.out.println("listening on https://localhost:" + server.getAddress().getPort() + "/pixel/track");
	}
	
}
