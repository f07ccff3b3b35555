/*
 * Tests KnowtatorToAnnotAdminTranslator in both directions against one schema that maps class
 * names to ids: Symptom is 101 and Test is 102. Knowtator to admin turns a saved Knowtator file
 * into submit XML for one analyte assignment. It takes class ids from the schema and keeps only
 * slot mentions that a class mention links to. Admin to Knowtator takes class names from the
 * schema and writes a Knowtator file. The round trip feeds that file back through the first
 * direction.
 */
package gov.va.vinci.annotationAdmin.integration.translator.knowtator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.va.vinci.annotationAdmin.integration.model.AnalyteAssignment;
import gov.va.vinci.annotationAdmin.integration.translator.exception.TranslationException;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KnowtatorToAnnotAdminTranslatorTest {

	static final String SCHEMA = "<schema id=\"1\" name=\"Clinical\"><class id=\"101\" name=\"Symptom\"/><class id=\"102\" name=\"Test\"/></schema>";

	/**
	 * Mention M1 is class Test and links slot S1 (cuis, value with spaces around it) through
	 * hasSlotMention. S2 is linked by nothing.
	 */
	static final String KNOWTATOR = "<annotations textSource=\"note1.txt\">"
			+ "<annotation><mention id=\"M1\"/><annotator id=\"7\">annotator1</annotator><span start=\"0\" end=\"4\"/><spannedText>Four</spannedText><creationDate>today</creationDate></annotation>"
			+ "<classMention id=\"M1\"><mentionClass id=\"Test\">Four</mentionClass><hasSlotMention id=\"S1\"/></classMention>"
			+ "<stringSlotMention id=\"S1\"><mentionSlot id=\"cuis\"/><stringSlotMentionValue value=\" XYZ \"/></stringSlotMention>"
			+ "<stringSlotMention id=\"S2\"><mentionSlot id=\"unlinked\"/><stringSlotMentionValue value=\"no\"/></stringSlotMention>"
			+ "</annotations>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the Knowtator text to a file and converts it for analyte assignment 11 (analyte 21,
	 * task 4). It returns the root of the parsed result.
	 */
	private Element toAdmin(String knowtator, String annotatorId) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), knowtator.getBytes("UTF-8"));
		AnalyteAssignment analyteAssignment = new AnalyteAssignment("11");
		analyteAssignment.setAnalyteId("21");
		analyteAssignment.setTaskId("4");
		return new SAXBuilder().build(new StringReader(KnowtatorToAnnotAdminTranslator
				.convertAnnotationsInKnowtatorXMLToAnnotationAdminSubmitAnnotationsXML(file, SCHEMA, analyteAssignment, annotatorId)))
				.getRootElement();
	}

	@Test
	public void knowtatorToAdminTakesClassIdFromSchemaAndOnlyLinkedSlots() throws Exception {
		// A null annotator id keeps the id 7 found in the Knowtator file.
		Element item = toAdmin(KNOWTATOR, null).getChild("analyteAssignment");
		assertEquals("11", item.getAttributeValue("id"));
		assertEquals("21", item.getChild("analyte").getAttributeValue("id"));
		assertEquals("4", item.getChild("task").getAttributeValue("id"));
		Element annotation = item.getChild("annotations").getChild("annotation");
		assertEquals("M1", annotation.getAttributeValue("id"));
		assertEquals("7", annotation.getChild("annotator").getAttributeValue("id"));
		// The class name Test is looked up in the schema and sent as id 102, with the name as
		// text.
		assertEquals("102", annotation.getChild("class").getAttributeValue("id"));
		assertEquals("Test", annotation.getChildText("class"));
		assertEquals("4", annotation.getChild("span").getAttributeValue("end"));
		// Only S1 becomes an attribute, because S2 is not linked from any class mention.
		assertEquals(1, annotation.getChildren("attribute").size());
		assertEquals("cuis", annotation.getChild("attribute").getAttributeValue("name"));
		// The slot value keeps its surrounding spaces.
		assertEquals(" XYZ ", annotation.getChildText("attribute"));
	}

	@Test
	public void knowtatorToAdminAnnotatorIdReplacesOwn() throws Exception {
		Element annotation = toAdmin(KNOWTATOR, "99").getChild("analyteAssignment").getChild("annotations").getChild("annotation");
		// A given annotator id replaces the one in the file.
		assertEquals("99", annotation.getChild("annotator").getAttributeValue("id"));
	}

	@Test
	public void classMissingFromSchemaFailsBothWays() throws Exception {
		try {
			// Class Unknown is not in the schema, so the conversion must throw and name the class.
			toAdmin(KNOWTATOR.replace("id=\"Test\"", "id=\"Unknown\""), null);
			fail("class missing from the schema");
		} catch (TranslationException e) {
			assertTrue(e.getMessage().contains("Unknown"));
		}
		try {
			KnowtatorToAnnotAdminTranslator.convertAnnotationAdminXMLToKnowtatorXML(
					"<annotations><annotation id=\"A\"><class id=\"999\">X</class><span start=\"0\" end=\"1\"/></annotation></annotations>",
					SCHEMA, "annotator1", "7", folder.newFile("x.knowtator.xml"));
			fail("class id missing from the schema");
		} catch (TranslationException e) {
			// Class id 999 is not in the schema, so the reverse conversion must throw and name the
			// id.
			assertTrue(e.getMessage().contains("999"));
		}
	}

	@Test
	public void adminToKnowtatorTakesClassNameFromSchemaAndRoundTrips() throws Exception {
		// The admin annotation's class text "Ignored" and annotator 3 should not reach the
		// Knowtator file. The class name comes from the schema by id, and the annotator from the
		// arguments.
		String admin = "<annotations><annotation id=\"A1\"><annotator id=\"3\"/><class id=\"101\">Ignored</class>"
				+ "<span start=\"5\" end=\"10\"/><spannedText>score</spannedText><creationDate>today</creationDate>"
				+ "<attribute name=\"severity\">mild</attribute></annotation></annotations>";
		File file = new File(folder.getRoot(), "note1.txt.knowtator.xml");
		KnowtatorToAnnotAdminTranslator.convertAnnotationAdminXMLToKnowtatorXML(admin, SCHEMA, "annotator1", "7", file);

		Element knowtator = new SAXBuilder().build(file).getRootElement();
		// The text source is the target file's name without .knowtator.xml, so
		// note1.txt.knowtator.xml gives note1.txt.
		assertEquals("note1.txt", knowtator.getAttributeValue("textSource"));
		Element annotation = knowtator.getChild("annotation");
		assertEquals("A1", annotation.getChild("mention").getAttributeValue("id"));
		assertEquals("7", annotation.getChild("annotator").getAttributeValue("id"));
		assertEquals("annotator1", annotation.getChildText("annotator"));
		assertEquals("Symptom", knowtator.getChild("classMention").getChild("mentionClass").getAttributeValue("id"));

		Element back = toAdmin(new String(Files.readAllBytes(file.toPath()), "UTF-8"), null)
				.getChild("analyteAssignment").getChild("annotations").getChild("annotation");
		// Symptom maps back to 101, and span, text and attribute survive both conversions.
		assertEquals("101", back.getChild("class").getAttributeValue("id"));
		assertEquals("5", back.getChild("span").getAttributeValue("start"));
		assertEquals("score", back.getChildText("spannedText"));
		assertEquals("severity", back.getChild("attribute").getAttributeValue("name"));
		assertEquals("mild", back.getChildText("attribute"));
	}
}
