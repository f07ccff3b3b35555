/*
 * Feeds AssignmentsParser literal getAssignments XML and checks the assignments, their fields and
 * their documents.
 */
package gov.va.vinci.annotationAdmin.integration.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import gov.va.vinci.annotationAdmin.integration.model.AnalyteAssignment;
import gov.va.vinci.annotationAdmin.integration.model.Assignment;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

public class AssignmentsParserTest {

	private List<Assignment> parse(String xml) throws Exception {
		return new AssignmentsParser().parseAssignments(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	private static String item(String id, String analyteId) {
		// One analyte assignment with the given id and analyte id, named "d" plus the id and of
		// type 1. For example, item("11", "21") gives name d11.
		return "<analyteAssignment id=\"" + id + "\"><analyte id=\"" + analyteId + "\"/><name>d" + id + "</name><type>1</type></analyteAssignment>";
	}

	@Test
	public void eachGroupGivesItsStatus() throws Exception {
		List<Assignment> assignments = parse("<getAssignments><assignment id=\"1\"><name>A</name><user id=\"7\">annotator1</user>"
				+ "<schema id=\"3\">Clinical</schema><dataSet id=\"6\">Notes</dataSet><task id=\"4\">Task</task>"
				+ "<todo>" + item("11", "21") + "</todo><completed>" + item("12", "22") + "</completed>"
				+ "<onhold>" + item("13", "23") + "</onhold><skip>" + item("14", "24") + "</skip></assignment></getAssignments>");

		assertEquals(1, assignments.size());
		Assignment assignment = assignments.get(0);
		assertEquals("A", assignment.getName());
		assertEquals("7", assignment.getUserId());
		assertEquals("3", assignment.getSchemaId());
		assertEquals("6", assignment.getDatasetId());
		assertEquals("4", assignment.getTaskId());
		List<AnalyteAssignment> items = assignment.getAnalyteAssignments();
		assertEquals(4, items.size());
		assertEquals(Assignment.Status.InProgress, items.get(0).getStatus());
		assertEquals(Assignment.Status.Done, items.get(1).getStatus());
		assertEquals(Assignment.Status.OnHold, items.get(2).getStatus());
		assertEquals(Assignment.Status.Done, items.get(3).getStatus());
		assertEquals("21", items.get(0).getAnalyteId());
		assertEquals("d11", items.get(0).getName());
		assertEquals("1", items.get(0).getType());
		// Each document points back to the very Assignment object that holds it.
		assertSame(assignment, items.get(0).getAssignment());
	}

	@Test
	public void wrongRootGivesNoAssignments() throws Exception {
		// A root other than getAssignments yields an empty list rather than an error.
		assertTrue(parse("<analytes><assignment id=\"1\"/></analytes>").isEmpty());
	}

	@Test
	public void taskWithoutPatientInfoServerUrlKeepsTheNextAssignment() throws Exception {
		// The first task has no patientInfoServerUrl. That must leave its url null and still let
		// the second assignment, with its own url and document, be parsed.
		List<Assignment> assignments = parse("<getAssignments><assignment id=\"1\"><name>A</name><task id=\"4\">Task</task><todo>"
				+ "<analyteAssignment id=\"11\"><analyte id=\"21\"/><name>d1</name><type>1</type></analyteAssignment></todo></assignment>"
				+ "<assignment id=\"2\"><name>B</name><task id=\"5\"><patientInfoServerUrl>http://localhost:8080</patientInfoServerUrl></task><todo>"
				+ "<analyteAssignment id=\"12\"><analyte id=\"22\"/><name>p1</name><type>2</type></analyteAssignment></todo></assignment></getAssignments>");

		assertEquals(2, assignments.size());
		assertEquals("A", assignments.get(0).getName());
		assertNull(assignments.get(0).getPatientInfoServerUrl());
		assertEquals("d1", assignments.get(0).getAnalyteAssignments().get(0).getName());
		assertEquals(1, assignments.get(0).getAnalyteAssignments().size());
		assertEquals("B", assignments.get(1).getName());
		assertEquals("http://localhost:8080", assignments.get(1).getPatientInfoServerUrl());
		assertEquals("p1", assignments.get(1).getAnalyteAssignments().get(0).getName());
	}
}
