/*
 * Checks that Catalog keeps server information and per-user assignments in its XML file. Each test
 * starts from an empty catalog element. Every new Catalog(file) reads the file again, so a value
 * seen by a fresh instance must have been written to disk.
 */
package gov.va.vinci.annotationAdmin.integration.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CatalogTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String file;

	@Before
	public void createCatalog() throws Exception {
		file = new File(folder.getRoot(), "catalog.xml").getPath();
		Files.write(new File(file).toPath(), "<catalog></catalog>".getBytes("UTF-8"));
	}

	@Test
	public void serverInfoIsReplacedAndReadBack() {
		// An empty catalog still gives localhost as the server url.
		assertEquals("localhost", new Catalog(file).getServerInfo().url);
		ServerInfo info = new ServerInfo();
		info.url = "admin.example";
		info.port = 9090;
		new Catalog(file).setServerInfo(info);
		info.port = 9191;
		// The second write must win: reading back gives port 9191, not 9090.
		new Catalog(file).setServerInfo(info);

		ServerInfo read = new Catalog(file).getServerInfo();
		assertEquals("admin.example", read.url);
		assertEquals(9191, read.port);
	}

	@Test
	public void userAssignmentsAreWrittenAndReadBack() {
		Assignment assignment = new Assignment("2");
		assignment.setName("Patient review");
		assignment.setProject("Demo");
		assignment.setTaskId("9");
		AnalyteAssignment principal = new AnalyteAssignment("13");
		principal.setName("P100");
		principal.setAnalyteId("23");
		principal.setStatus(Assignment.Status.OnHold);
		assignment.addAnalyteAssignment(principal);
		// A context document with id "0" whose analyte is new and has no id, tied to its principal
		// through analyte id 23.
		AnalyteAssignment context = new AnalyteAssignment("0");
		context.setName("P100-2");
		context.setAnalyteId("0");
		context.setPrincipalAnalyteId("23");
		Analyte analyte = new Analyte(0L);
		analyte.setUid("P100-2");
		analyte.setName("P100-2");
		analyte.setType(3);
		analyte.setIsNew(true);
		analyte.setIsContext(true);
		context.setAnalyte(analyte);
		assignment.addContextAnalyteAssignment(context);
		List<Assignment> assignments = new ArrayList<Assignment>();
		assignments.add(assignment);

		Catalog catalog = new Catalog(file);
		catalog.readUserCatalog("7");
		// A user not yet in the file is reported as new.
		assertTrue(catalog.getUserInfo().isNewUser());
		catalog.getUserInfo().setAssignments(assignments);
		catalog.getUserInfo().setLastFetch("fetched");
		catalog.updateCatalog();
		// Writing twice must not duplicate the assignment; the size check below expects exactly
		// one.
		catalog.updateCatalog();
		// Reading another user in between must leave user 7's entry as written.
		new Catalog(file).readUserCatalog("8");

		Catalog read = new Catalog(file);
		read.readUserCatalog("7");
		UserInfo user = read.getUserInfo();
		assertFalse(user.isNewUser());
		assertEquals("fetched", user.getLastFetch());
		assertEquals(1, user.getAssignments().size());
		Assignment readAssignment = user.getAssignments().get(0);
		assertEquals("Patient review", readAssignment.getName());
		assertEquals("Demo", readAssignment.getProject());
		AnalyteAssignment readPrincipal = readAssignment.getAnalyteAssignments().get(0);
		assertEquals(1, readAssignment.getAnalyteAssignments().size());
		assertEquals("P100", readPrincipal.getName());
		assertEquals(Assignment.Status.OnHold, readPrincipal.getStatus());
		// The task id was set only on the assignment, yet the principal document reports it after
		// reading back.
		assertEquals("9", readPrincipal.getTaskId());
		AnalyteAssignment readContext = readAssignment.getContextAnalyteAssignments().get(0);
		assertEquals("P100-2", readContext.getAnalyteUid());
		assertEquals("23", readContext.getPrincipalAnalyteId());
		// The context document's status was never set and reads back as InProgress.
		assertEquals(Assignment.Status.InProgress, readContext.getStatus());
		assertTrue(readContext.getAnalyte().getIsNew());
		assertEquals(3, readContext.getAnalyte().getType());
	}
}
