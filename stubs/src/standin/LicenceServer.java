// A stand-in for the vendor's licence server. It always refuses a registration and never issues a key.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.Envelope;
import unnamed.EnvelopeCodec;

/**
 * Answers every request (the app posts to http://licensing.example/servlet/registration?AC=D
 * through the JVM's HTTP proxy setting, which points here) with status 200 and an encoded
 * LicenceException(3203, "Registration for this product is not possible"), in the app's
 * EnvelopeCodec format. The posted request is decoded only to be logged.
 *
 * Run: java -cp target/classes:target/test-classes standin.LicenceServer [port]  (0 or none: any free port)
 */
public final class LicenceServer {

	public static final int ERROR_CODE = 3203;
	public static final String DETAIL = "Registration for this product is not possible";

	private static HttpServer server;

	private LicenceServer() {
	}

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Licence server stand-in on 127.0.0.1 port " + port);
	}

	/** Starts the server on 127.0.0.1 and returns its port. */
	public static synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					body.write(buf, 0, n);
				}
				System.out.println("Licence server stand-in: refused " + exchange.getRequestURI() + ", "
						+ describe(body.toByteArray()));
				byte[] reply = refusal();
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The request as the app writes it: Integer 7, its version, 1 and an Envelope. */
	static String describe(byte[] body) {
		try {
			EnvelopeCodec codec = new EnvelopeCodec();
			codec.setInputBytes(body);
			Object[] request = { codec.readObject(), codec.readObject(), codec.readObject(), codec.readObject() };
			Object envelope = request[3] instanceof Envelope ? ((Envelope) request[3]).getValue() : request[3];
			return "request " + request[0] + ", version " + request[1] + ", " + request[2] + ", " + envelope;
		} catch (Exception e) {
			return body.length + " bytes not decoded: " + e;
		}
	}

	/**
	 * The encoded exception: tag 131 (T_EXCEPTION), the error code as a compact integer (two
	 * bytes for -4096..4095: 0x40 + high byte of code + 4096, then its low byte), and the detail
	 * as tag 132 (T_STRING) and writeUTF.
	 */
	static byte[] refusal() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int biased = ERROR_CODE + 4096;
		out.writeByte(131);
		out.writeByte(0x40 + (biased >> 8));
		out.writeByte(biased & 0xFF);
		out.writeByte(132);
		out.writeUTF(DETAIL);
		out.flush();
		return bytes.toByteArray();
	}
}
