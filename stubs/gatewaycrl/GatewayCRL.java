/*
 * Stand-in for the outside CRL gateway that evvalio.GestoreCRL asks when USECRLPROXY=1: an HTTP
 * server on 127.0.0.1 answering GET /<PROXYCRLURL>?url=<distribution point, URL-encoded> with
 * 200 and the CRL fetched from that distribution point, 404 when it cannot be fetched.
 */
package gatewaycrl;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Properties;

public class GatewayCRL {

	/** Starts the gateway on 127.0.0.1:porta (0 = a free port) at /contesto. */
	public static HttpServer avvia(int porta, String contesto) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		server.createContext("/" + contesto, ex -> {
			String q = ex.getRequestURI().getRawQuery();
			byte[] crl = null;
			try {
				String uri = URLDecoder.decode(q.substring(q.indexOf("url=") + 4), "UTF-8");
				try (InputStream in = new URL(uri).openStream()) {
					crl = in.readAllBytes();
				}
			} catch (Exception e) {
				System.out.println("Gateway CRL: " + q + " non scaricata: " + e);
			}
			ex.sendResponseHeaders(crl == null ? 404 : 200, crl == null ? -1 : crl.length);
			try (OutputStream out = ex.getResponseBody()) {
				if (crl != null)
					out.write(crl);
			}
		});
		server.start();
		return server;
	}

	/** args: the main configuration file, whose PROXYCRLPORT and PROXYCRLURL are used. */
	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			p.load(in);
		}
		HttpServer s = avvia(Integer.parseInt(p.getProperty("PROXYCRLPORT").trim()), p.getProperty("PROXYCRLURL", "").trim());
		System.out.println("Gateway CRL in ascolto su http://127.0.0.1:" + s.getAddress().getPort() + "/" + p.getProperty("PROXYCRLURL", "").trim());
	}
}
