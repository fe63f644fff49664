/*
 * Stand-in for the vendor's mobile service at mobile.rx-service.example, which can't be had.
 * HTTPS on 443: POST /mobile_service/intra/login_partner.php always refuses ({"resultCode":-12}),
 * as a licence server stand-in must. HTTP on 80: GET /mobile_service/quick_drug_calc/mobile_prs_count.asp
 * records each reported scan's pPtnId, pPrsDate, pPrsNum and pHospCode in SCANS and answers 200.
 * The TLS key comes from -Djavax.net.ssl.keyStore / keyStorePassword.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLContext;

public class MobileServiceStub {

	public static final BlockingQueue<Map<String, String>> SCANS = new LinkedBlockingQueue<Map<String, String>>();
	private final HttpsServer login;
	private final HttpServer count;

	public MobileServiceStub() throws Exception {
		login = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		login.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getInstance("Default", "SunJSSE")));
		login.createContext("/mobile_service/intra/login_partner.php", exchange -> {
			exchange.getRequestBody().readAllBytes();
			answer(exchange, 200, "{\"resultCode\":-12}");
		});
		count = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		count.createContext("/mobile_service/quick_drug_calc/mobile_prs_count.asp", exchange -> {
			Map<String, String> scan = new HashMap<String, String>();
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				String[] kv = pair.split("=", 2);
				scan.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "EUC-KR") : "");
			}
			SCANS.add(scan);
			answer(exchange, 200, "OK");
		});
		login.start();
		count.start();
	}

	private static void answer(com.sun.net.httpserver.HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	public void stop() {
		login.stop(0);
		count.stop(0);
	}

	public static void main(String[] args) throws Exception {
		new MobileServiceStub();
		System.out.println("mobile service stand-in on 127.0.0.1:443 (HTTPS) and :80 (HTTP)");
	}
}
