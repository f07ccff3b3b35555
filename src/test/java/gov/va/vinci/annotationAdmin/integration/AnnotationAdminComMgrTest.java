/*
 * Runs each job of AnnotationAdminComMgr end to end: get, submit, sync, flap, single document and
 * the unknown-user error. Every test runs against a local AnnotationAdminServer started on a free
 * port, with a work directory under a temporary folder. A test sets up a manager through its
 * setters and starts a job. It then polls until the manager is no longer busy (or, for flap, until
 * the catalog records a last sync), and checks the files under workDir and the server's REST
 * replies. Managers built on the same workDir read the same catalog on disk, so a second manager
 * sees what an earlier one fetched.
 */
package gov.va.vinci.annotationAdmin.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gov.va.vinci.annotationAdmin.integration.model.AnalyteAssignment;
import gov.va.vinci.annotationAdmin.integration.model.Assignment;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.AnnotationAdminServer;

/**
 * Each job of AnnotationAdminComMgr as a host runs it, against the stand-in server on a free port.
 */
public class AnnotationAdminComMgrTest {

	/**
	 * Knowtator XML for note2.txt with one Symptom mention by annotator 7. Its span 23 to 31
	 * covers the 8 characters of "headache". Submit tests write it into assignment 1's saved file
	 * so that there is an annotation to send.
	 */
	static final String NOTE2_ANNOTATION = "<annotations textSource=\"note2.txt\">"
			+ "<annotation><mention id=\"E5\"/><annotator id=\"7\">annotator1</annotator><span start=\"23\" end=\"31\"/><spannedText>headache</spannedText><creationDate>today</creationDate></annotation>"
			+ "<classMention id=\"E5\"><mentionClass id=\"Symptom\">headache</mentionClass></classMention></annotations>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Replaced by submitRejectedByTheServerLeavesTheErrorInStatus, so stopServer stops whichever
	 * server is current.
	 */
	private AnnotationAdminServer server;
	/**
	 * Kept after the server starts, so a server rebuilt on the same port is reached at the same
	 * address the manager already holds.
	 */
	private int port;
	private String address;
	private File workDir;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the operating system choose a free port. The socket is closed at once so the
		// server can bind that port.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		address = "localhost:" + port;
		// The stand-in's data names port 8080 for the patient information server; this one serves it.
		File data = folder.newFile("data.xml");
		// A relative path is resolved against the working directory, so these tests must run from
		// the project root.
		String text = new String(Files.readAllBytes(new File("stubs/data/annotation-admin.xml").toPath()), "UTF-8");
		// Writing a copy into the temporary folder also lets a test later read and rewrite
		// data.xml without touching the shared file.
		Files.write(data.toPath(), text.replace("localhost:8080", address).getBytes("UTF-8"));
		server = new AnnotationAdminServer(port, data);
		server.start();
		// Every manager in a test shares this path, which is how a restarted manager finds the
		// first one's catalog and files.
		workDir = new File(folder.getRoot(), "work");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * With setServer false, the manager has no address of its own and must take the server address
	 * stored in the catalog of workDir. User 7 matches the annotator id in NOTE2_ANNOTATION and
	 * the userIds=7 in the REST queries.
	 */
	private AnnotationAdminComMgr manager(boolean setServer) {
		AnnotationAdminComMgr mgr = new AnnotationAdminComMgr(workDir.getPath());
		if (setServer) {
			mgr.setAnnotationAdminServer(address);
		}
		mgr.setUserId("7");
		return mgr;
	}

	private static void await(AnnotationAdminComMgr mgr) throws InterruptedException {
		// 300 polls of 100 ms give up after about 30 seconds. The assertFalse then fails the test
		// instead of letting it hang.
		for (int i = 0; i < 300 && mgr.isSyncInProgressStatus(); i++) {
			Thread.sleep(100);
		}
		assertFalse(mgr.isSyncInProgressStatus());
	}

	private static void awaitFlap(AnnotationAdminComMgr mgr) throws InterruptedException {
		// Flap is done once the catalog's last sync is non-empty. There is no assertion after the
		// loop, so a timeout shows up as failing REST checks afterwards.
		for (int i = 0; i < 300 && mgr.getCatalog().getUserInfo().getLastSync().isEmpty(); i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * Fetches assignments once and waits for the job to finish. The flag decides whether the
	 * server's existing annotations are written into the saved Knowtator files.
	 */
	private AnnotationAdminComMgr fetched(boolean preAnnotations) throws Exception {
		AnnotationAdminComMgr mgr = manager(true);
		mgr.setFetchPreAnnotations(preAnnotations);
		mgr.doGetAssignments(false);
		await(mgr);
		return mgr;
	}

	private File file(String path) {
		return new File(workDir, path);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private String get(String path) throws Exception {
		InputStream in = new URL("http://" + address + "/annotation-ws/rest/" + path).openStream();
		// The \A delimiter matches only at the start of the input, so next() returns the whole
		// body. An empty body gives "".
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";
		in.close();
		return text;
	}

	@Test
	public void getFetchesDocumentsSchemaAndCatalog() throws Exception {
		fetched(false);

		assertTrue(read(file("assignments/1/corpus/note1.txt")).startsWith("Four score"));
		assertTrue(read(file("assignments/1/config/schema.xml")).contains("name=\"Symptom\""));
		// Without pre-annotations, a saved file is still created for each document, but it is
		// empty.
		assertEquals(0, file("assignments/1/saved/note2.txt.knowtator.xml").length());
		assertTrue(read(file("assignments/2/corpus/P100-2")).startsWith("Lab report"));
		assertTrue(file("assignments/2/saved/P100-1.knowtator.xml").exists());

		// Built without a server address, this manager reads only the catalog the fetch left in
		// workDir.
		AnnotationAdminComMgr restarted = new AnnotationAdminComMgr(workDir.getPath());
		restarted.setUserId("7");
		List<Assignment> assignments = restarted.getCatalog().getUserInfo().getAssignments();
		assertEquals(2, assignments.size());
		assertEquals(2, assignments.get(0).getAnalyteAssignments().size());
		// Assignment 2 has two context documents: analyte 31, already known, and a second one
		// marked new.
		List<AnalyteAssignment> context = assignments.get(1).getContextAnalyteAssignments();
		assertEquals(2, context.size());
		assertEquals("31", context.get(0).getAnalyteId());
		assertFalse(context.get(0).getAnalyte().getIsNew());
		assertTrue(context.get(1).getAnalyte().getIsNew());
	}

	@Test
	public void getWithPreAnnotationsWritesServerAnnotationsAsKnowtator() throws Exception {
		fetched(true);

		String knowtator = read(file("assignments/1/saved/note1.txt.knowtator.xml"));
		// The server's annotation for "Four" comes back as a Symptom class mention, with its
		// certainty attribute as a slot mention.
		assertTrue(knowtator.contains("<mentionClass id=\"Symptom\">Four</mentionClass>"));
		assertTrue(knowtator.contains("<mentionSlot id=\"certainty\""));
	}

	@Test
	public void getWithServerFromCatalogFetchesPatientDocuments() throws Exception {
		// This throwaway manager only stores the server address in the catalog. The manager built
		// next, which sets no address, must read it back from there.
		new AnnotationAdminComMgr(workDir.getPath()).setAnnotationAdminServer(address);
		AnnotationAdminComMgr mgr = manager(false);
		mgr.doGetAssignments(false);
		await(mgr);

		assertTrue(file("assignments/2/corpus/P100-1").exists());
		assertEquals(2, mgr.getCatalog().getUserInfo().getAssignments().get(1).getContextAnalyteAssignments().size());
	}

	@Test
	public void submitSendsAnnotationsAndDoneStatuses() throws Exception {
		AnnotationAdminComMgr mgr = fetched(false);
		Files.write(file("assignments/1/saved/note2.txt.knowtator.xml").toPath(), NOTE2_ANNOTATION.getBytes("UTF-8"));
		mgr.doSubmitAssignments(true);
		await(mgr);

		assertTrue(get("annotation/?analyteId=22&taskId=4&userIds=7").contains("<class id=\"101\">Symptom</class>"));
		String assignments = get("assignment/7");
		// Auto-complete moves analyte assignment 11 into the completed group on the server, and
		// the local assignment 1 folder is removed.
		assertTrue(assignments.contains("<completed><analyteAssignment id=\"11\">"));
		assertFalse(file("assignments/1").exists());
		assertFalse(mgr.getStatus().contains("error"));
	}

	@Test
	public void submitWithoutAutoCompleteKeepsTheStatuses() throws Exception {
		AnnotationAdminComMgr mgr = fetched(false);
		Files.write(file("assignments/1/saved/note2.txt.knowtator.xml").toPath(), NOTE2_ANNOTATION.getBytes("UTF-8"));
		mgr.doSubmitAssignments(false);
		await(mgr);

		assertTrue(get("annotation/?analyteId=22&taskId=4&userIds=7").contains("headache"));
		assertTrue(get("assignment/7").matches("(?s).*<todo>\\s*<analyteAssignment id=\"11\">.*"));
	}

	@Test
	public void submitRejectedByTheServerLeavesTheErrorInStatus() throws Exception {
		AnnotationAdminComMgr mgr = fetched(false);
		Files.write(file("assignments/1/saved/note2.txt.knowtator.xml").toPath(), NOTE2_ANNOTATION.getBytes("UTF-8"));
		// The administrator withdraws assignment 1 before it is submitted.
		server.stop();
		File data = folder.newFile("withdrawn.xml");
		// Renaming assignment 1 to 100 makes the server answer Not Found when assignment 1 is
		// submitted.
		Files.write(data.toPath(), read(new File(folder.getRoot(), "data.xml")).replace("<assignment id=\"1\">", "<assignment id=\"100\">").getBytes("UTF-8"));
		server = new AnnotationAdminServer(port, data);
		server.start();
		mgr.doSubmitAssignments(true);
		await(mgr);

		assertEquals("Submit Assignments error:Server communication error: Not Found", mgr.getStatus());
		// After the failed submit the saved annotations stay on disk, so a later submit can send
		// them again.
		assertTrue(file("assignments/1/saved/note2.txt.knowtator.xml").exists());
	}

	@Test
	public void submitAfterRestartUsesTheCatalog() throws Exception {
		fetched(false);
		Files.write(file("assignments/1/saved/note2.txt.knowtator.xml").toPath(), NOTE2_ANNOTATION.getBytes("UTF-8"));
		// This second manager holds no assignments in memory and sets no address. Submitting works
		// only from the catalog written by the first fetch.
		AnnotationAdminComMgr restarted = manager(false);
		restarted.doSubmitAssignments(true);
		await(restarted);

		assertTrue(get("annotation/?analyteId=22&taskId=4&userIds=7").contains("<spannedText>headache</spannedText>"));
		assertTrue(get("assignment/7").contains("<completed><analyteAssignment id=\"11\">"));
	}

	@Test
	public void syncSubmitsThenFetchesAgain() throws Exception {
		AnnotationAdminComMgr mgr = fetched(false);
		Files.write(file("assignments/1/saved/note2.txt.knowtator.xml").toPath(), NOTE2_ANNOTATION.getBytes("UTF-8"));
		mgr.doSync(false);
		await(mgr);

		assertTrue(get("annotation/?analyteId=22&taskId=4&userIds=7").contains("headache"));
		// Sync fetches after submitting, and without pre-annotations the refetched saved file is
		// empty again.
		assertEquals(0, file("assignments/1/saved/note2.txt.knowtator.xml").length());
		assertFalse(mgr.getLastSync().isEmpty());
	}

	@Test
	public void flapWithFakeAnnotationsSubmitsThem() throws Exception {
		AnnotationAdminComMgr mgr = manager(true);
		mgr.setNLPServiceName("NLPSymptoms");
		// With fake annotations set, the submitted annotation carries a cuis attribute of XYZ.
		// Assignment 11 is completed and the whole assignments folder is gone afterwards.
		mgr.setFakeAnnotations(true);
		mgr.doFlap();
		awaitFlap(mgr);

		String annotations = get("annotation/?analyteId=21&taskId=4&userIds=7");
		assertTrue(annotations.contains("<attribute name=\"cuis\">XYZ</attribute>"));
		assertTrue(get("assignment/7").contains("<completed><analyteAssignment id=\"11\">"));
		assertFalse(file("assignments").exists());
	}

	@Test
	public void flapRunsTheNlpClient() throws Exception {
		AnnotationAdminComMgr mgr = manager(true);
		mgr.setNLPServiceName("NLPSymptoms");
		mgr.doFlap();
		awaitFlap(mgr);

		String annotations = get("annotation/?analyteId=22&taskId=4&userIds=7");
		// The NLP run marks "headache" in note2 at 23 to 31, which is submitted under schema class
		// 101. A document of the second assignment (task 9) gets its "cough" annotation too.
		assertTrue(annotations.contains("<class id=\"101\">Symptom</class><span start=\"23\" end=\"31\" /><spannedText>headache</spannedText>"));
		assertTrue(get("annotation/?analyteId=31&taskId=9&userIds=7").contains("<spannedText>cough</spannedText>"));
	}

	@Test
	public void flapWhoseNlpRunFailsLeavesTheDocumentsToDo() throws Exception {
		AnnotationAdminComMgr mgr = manager(true);
		mgr.setNLPServiceName("NLPSymptoms");
		mgr.setNLPServiceOutputTypes("gov.va.chir.model.Symptom-Type,org.apache.uima.examples.SourceDocumentInformation");
		mgr.doFlap();
		awaitFlap(mgr);

		assertTrue(get("assignment/7").matches("(?s).*<todo>\\s*<analyteAssignment id=\"11\">.*"));
	}

	@Test
	public void singleAnalyteGivesTheDocumentText() throws Exception {
		fetched(false);
		AnnotationAdminComMgr restarted = manager(true);
		AnalyteAssignment first = restarted.getCatalog().getUserInfo().getAssignments().get(0).getAnalyteAssignments().get(0);

		// getSingleAnalyte gives the same text that the fetch stored in the corpus file.
		assertEquals(read(file("assignments/1/corpus/note1.txt")), restarted.getSingleAnalyte(first));
	}

	@Test
	public void unknownUserLeavesTheServerMessageInStatus() throws Exception {
		AnnotationAdminComMgr mgr = new AnnotationAdminComMgr(workDir.getPath());
		mgr.setAnnotationAdminServer(address);
		mgr.setUserId("99");
		mgr.doGetAssignments(false);
		await(mgr);

		// User 99 is unknown to the server. Its Not Found reply becomes the whole status, without
		// a job prefix.
		assertEquals("Server communication error: Not Found", mgr.getStatus());
	}
}
