/*
 * Stand-in for the annotation admin server and the patient information server, which can't be had
 * here. It answers the requests that the library sends to annotation-ws/ and patient/ (see README)
 * from one data file, and keeps in memory what is sent to it: assignment statuses and annotations.
 * Start it with: port and data file (see README).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AnnotationAdminServer implements HttpHandler {
	public static final String SERVICE = "/annotation-ws/";
	public static final String PATIENT = "/patient/";
	public static final String[] GROUPS = { "todo", "completed", "onhold" };

	private Element data;
	private HttpServer server;

	public AnnotationAdminServer(int port, File dataFile) throws IOException, JDOMException {
		data = new SAXBuilder().build(dataFile).getRootElement();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		new AnnotationAdminServer(Integer.parseInt(args[0]), new File(args[1])).start();
		System.out.println("Stand-in annotation admin server on port " + args[0]);
	}

	/**
	 * Answers one request; an unknown id or path answers 404.
	 */
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Element answer = null;
		int code = 200;
		try {
			if (path.startsWith(PATIENT)) {
				answer = getPatientDocuments(path.substring(PATIENT.length()).split("/")[0]);
			} else if (path.startsWith(SERVICE + "rest/")) {
				String[] request = path.substring(SERVICE.length() + "rest/".length()).split("/", 2);
				String argument = request.length > 1 ? request[1] : "";
				Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
				if (method.equals("PUT")) {
					Element body = new SAXBuilder().build(exchange.getRequestBody()).getRootElement();
					if (request[0].equals("assignment")) {
						answer = putAssignments(argument, body);
					} else if (request[0].equals("annotation")) {
						answer = putAnnotations(argument, body);
					}
				} else if (request[0].equals("assignment")) {
					answer = getAssignments(argument);
				} else if (request[0].equals("schema")) {
					answer = copy(find(data, "schema", argument));
				} else if (request[0].equals("analyte")) {
					answer = getAnalytes(argument);
				} else if (request[0].equals("analyteIdByContextElementId")) {
					answer = getContextAnalytes(query.get("contextElementIds"));
				} else if (request[0].equals("annotation")) {
					answer = getAnnotations(query.get("analyteId"), query.get("taskId"), query.get("userIds"));
				}
			}
			if (answer == null) {
				code = 404;
			}
		} catch (JDOMException e) {
			code = 400;
		}
		byte[] body = answer == null ? new byte[0] : new XMLOutputter().outputString(new Document(answer)).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
		System.out.println(method + " " + exchange.getRequestURI() + " " + code);
	}

	/**
	 * The user's assignments, each analyte assignment in the group of its current status, with its
	 * analyte's name and type.
	 */
	private Element getAssignments(String userId) {
		Element user = find(data, "user", userId);
		if (user == null) {
			return null;
		}
		Element answer = new Element("getAssignments");
		for (Element assignment : children(user, "assignment")) {
			Element copy = copy(assignment);
			for (String group : GROUPS) {
				for (Element analyteAssignment : children(copy.getChild(group), "analyteAssignment")) {
					Element analyte = find(data, "analyte", analyteAssignment.getChild("analyte").getAttributeValue("id"));
					analyteAssignment.addContent(new Element("name").setText(analyte.getChildText("name")));
					analyteAssignment.addContent(new Element("type").setText(analyte.getChildText("type")));
				}
			}
			answer.addContent(copy);
		}
		return answer;
	}

	/**
	 * Moves each analyte assignment listed to the group it is listed in.
	 */
	private Element putAssignments(String userId, Element body) {
		Element user = find(data, "user", userId);
		for (Element submitted : children(body, "assignment")) {
			Element assignment = user == null ? null : find(user, "assignment", submitted.getAttributeValue("id"));
			if (assignment == null) {
				return null;
			}
			for (String group : GROUPS) {
				for (Element listed : children(submitted.getChild(group), "analyteAssignment")) {
					for (String from : GROUPS) {
						Element analyteAssignment = find(assignment.getChild(from), "analyteAssignment", listed.getAttributeValue("id"));
						if (analyteAssignment != null) {
							analyteAssignment.detach();
							assignment.getChild(group).addContent(analyteAssignment);
						}
					}
				}
			}
		}
		return new Element("submitAssignments").setAttribute("method", "response");
	}

	/**
	 * Keeps the annotations of each analyte assignment as the user's for that analyte and task,
	 * replacing the user's earlier ones.
	 */
	private Element putAnnotations(String userId, Element body) {
		for (Element submitted : children(body, "analyteAssignment")) {
			String analyteId = submitted.getChild("analyte").getAttributeValue("id");
			String taskId = submitted.getChild("task").getAttributeValue("id");
			for (Element kept : children(data, "annotations")) {
				if (kept.getAttributeValue("analyteId").equals(analyteId) && kept.getAttributeValue("taskId").equals(taskId)
						&& kept.getAttributeValue("userId").equals(userId)) {
					kept.detach();
				}
			}
			Element kept = copy(submitted.getChild("annotations"));
			data.addContent(kept.setAttribute("analyteId", analyteId).setAttribute("taskId", taskId).setAttribute("userId", userId));
		}
		return new Element("submitAnnotations").setAttribute("method", "response");
	}

	/**
	 * The annotations kept for the analyte and task, only the given user's when one is given.
	 */
	private Element getAnnotations(String analyteId, String taskId, String userId) {
		Element answer = new Element("annotations");
		for (Element kept : children(data, "annotations")) {
			if (kept.getAttributeValue("analyteId").equals(analyteId) && kept.getAttributeValue("taskId").equals(taskId)
					&& (userId == null || kept.getAttributeValue("userId").equals(userId))) {
				for (Element annotation : children(kept, "annotation")) {
					answer.addContent(copy(annotation));
				}
			}
		}
		return answer;
	}

	private Element getAnalytes(String ids) {
		Element answer = new Element("analytes");
		for (String id : ids.split(",")) {
			Element analyte = find(data, "analyte", id);
			if (analyte == null) {
				return null;
			}
			answer.addContent(copy(analyte));
		}
		return answer;
	}

	/**
	 * The analytes held whose uid is among the context element ids.
	 */
	private Element getContextAnalytes(String contextElementIds) {
		List<String> uids = Arrays.asList(contextElementIds == null ? new String[0] : contextElementIds.split(","));
		Element answer = new Element("analytes");
		for (Element analyte : children(data, "analyte")) {
			if (uids.contains(analyte.getAttributeValue("uid"))) {
				answer.addContent(new Element("analyte").setAttribute("id", analyte.getAttributeValue("id"))
						.setAttribute("contextElementId", analyte.getAttributeValue("uid"))
						.addContent(new Element("name").setText(analyte.getChildText("name")))
						.addContent(new Element("type").setText(analyte.getChildText("type"))));
			}
		}
		return answer;
	}

	private Element getPatientDocuments(String patientId) {
		Element patient = find(data, "patient", patientId);
		if (patient == null) {
			return null;
		}
		Element items = new Element("data");
		for (Element document : children(patient, "item")) {
			items.addContent(copy(document));
		}
		return new Element("response").addContent(items);
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
		}
		return query;
	}

	/**
	 * The child of the given name whose id attribute is the given id, or null.
	 */
	private static Element find(Element parent, String name, String id) {
		for (Element child : children(parent, name)) {
			if (id.equals(child.getAttributeValue("id"))) {
				return child;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static List<Element> children(Element parent, String name) {
		return parent == null ? new ArrayList<Element>() : new ArrayList<Element>(parent.getChildren(name));
	}

	private static Element copy(Element element) {
		return element == null ? null : (Element) element.clone();
	}
}
