/*
 * Runs an HttpServer on a free port that answers 401 with a Basic challenge unless the
 * Authorization header carries annotator1:secret in Base64. With that header it returns one
 * assignment named A. Getting that name back from getAssignments shows that the credentials given
 * to connect go with later requests.
 */
package gov.va.vinci.annotationAdmin.integration.services;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Base64;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The service against a server that asks for the annotator's password.
 */
public class AnnotationAdminServiceTest {

	@Test
	public void requestsAfterConnectSendTheCredentials() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String expected = "Basic " + Base64.getEncoder().encodeToString("annotator1:secret".getBytes("UTF-8"));
				if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					byte[] body = "<getAssignments><assignment id=\"1\"><name>A</name></assignment></getAssignments>".getBytes("UTF-8");
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				} else {
					exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"annotation-admin\"");
					// A length of -1 sends the 401 with no body.
					exchange.sendResponseHeaders(401, -1);
				}
				exchange.close();
			}
		});
		server.start();
		try {
			AnnotationAdminService service = new AnnotationAdminService("localhost", server.getAddress().getPort());
			service.connect("annotator1", "secret");

			assertEquals("A", service.getAssignments("7").get(0).getName());
		} finally {
			server.stop(0);
		}
	}
}
