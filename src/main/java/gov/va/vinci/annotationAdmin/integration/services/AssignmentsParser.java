package gov.va.vinci.annotationAdmin.integration.services;

import gov.va.vinci.annotationAdmin.integration.model.AnalyteAssignment;
import gov.va.vinci.annotationAdmin.integration.model.Assignment;
import gov.va.vinci.annotationAdmin.integration.translator.exception.TranslationException;
import gov.va.vinci.annotationAdmin.integration.translator.knowtator.KnowtatorToAnnotAdminTranslator;
import gov.va.vinci.annotationAdmin.integration.translator.knowtator.model.DateUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.http.entity.ContentProducer;

public class AssignmentsParser {
	public static final String GET_ASSIGNMENT = "getAssignments";
	public static final String ANALYTE_ASSIGNMENT_TAG = "analyteAssignment";
	public static final String ANALYTE_TAG = "analyte";
	public static final String ASSIGNMENT_TAG = "assignment";
	public static final String COMPLETED_TAG = "completed";
	public static final String ON_HOLD_TAG = "onhold";
	public static final String SKIP_TAG = "skip";
	public static final String CONTEXT_TAG = "context";
	public static final String DATE_ASSIGNED_TAG = "dateAssigned";
	public static final String DATE_COMPLETED_TAG = "dateCompleted";
	public static final String DATE_MODIFIED_TAG = "dateModified";
	public static final String NAME_TAG = "name";
	public static final String SCHEMA_TAG = "schema";
	public static final String DATASET_TAG = "dataSet";
	public static final String BATCH_TAG = "batch";
	public static final String TASK_TAG = "task";
	public static final String TODO_TAG = "todo";
	public static final String TYPE_TAG = "type";
	public static final String USER_TAG = "user";
	public static final String PROJECT_TAG = "project";
	public static final String PATIENT_INFO_SERVER_URL_TAG = "patientInfoServerUrl";

	/**
	 * Name of the id attribute read on assignment, user, schema, dataSet, batch, task,
	 * analyteAssignment and analyte elements.
	 */
	public static final String ID_ATTRIBUTE = "id";

	/**
	 * Cursor shared by every private read method; parseAssignments sets reader, and each getEvent
	 * call replaces event with the next event.
	 */
	private XMLEventReader reader;
	private XMLEvent event;

	public AssignmentsParser() {
	}

	/**
	 * Translation runs inside writeTo, so it is repeated each time the entity is written. A
	 * TranslationException is logged and thrown on as an IOException, with nothing written.
	 */
	public ContentProducer getAnnotationsContentProducer(final AnalyteAssignment analyteAssignment, final File annotationFile, final String schema) {
		ContentProducer cp = new ContentProducer() {
			public void writeTo(OutputStream outstream) throws IOException {
				Writer writer;
				try {
					// The writer is flushed but not closed, so buffered characters reach outstream
					// while the stream itself stays with the caller.
					writer = new OutputStreamWriter(outstream, "UTF-8");

					String xml = KnowtatorToAnnotAdminTranslator.convertAnnotationsInKnowtatorXMLToAnnotationAdminSubmitAnnotationsXML(annotationFile, schema, analyteAssignment, null);
					writer.write(xml);
					writer.flush();
				} catch (TranslationException ex) {
					Logger.getLogger(AssignmentsParser.class.getName()).log(Level.SEVERE, null, ex);
					throw new IOException(ex.getMessage(), ex);
				}
			}
		};
		return cp;
	}

	/**
	 * The whole body, including every timestamp, is built once when this method runs, so each
	 * later writeTo call writes the same bytes.
	 */
	public ContentProducer getAssignmentsContentProcuder(final List<Assignment> assignments) {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		builder.append("<submitAssignments method=\"request\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
		for (Assignment assignment : assignments) {
			builder.append("  <assignment id=\"").append(assignment.getId()).append("\">");
			builder.append("    <user id=\"").append(assignment.getUserId()).append("\"/>");
			// dateModified is the current time in DateUtil's Annotation Admin format.
			builder.append("    <dateModified>").append(DateUtil.getAnnotationAdminSDF().format(Calendar.getInstance().getTime())).append("</dateModified>");
			// dateCompleted is added only when no analyte is InProgress. For example, analytes
			// Done, OnHold, Done count as completed, and so does an assignment with no analytes.
			if (assignmentCompleted(assignment)) {
				builder.append("    <dateCompleted>").append(DateUtil.getAnnotationAdminSDF().format(Calendar.getInstance().getTime())).append("</dateCompleted>");
			}
			builder.append("    <todo>");
			for (AnalyteAssignment analyteAssignment : assignment.getAnalyteAssignments()) {
				if (analyteAssignment.getStatus() == Assignment.Status.InProgress) {
					builder.append("      <analyteAssignment id=\"").append(analyteAssignment.getId()).append("\">");
					builder.append("        <analyte id=\"").append(analyteAssignment.getAnalyteId()).append("\"/>");
					builder.append("      </analyteAssignment>");
				}
			}
			builder.append("    </todo>");
			builder.append("    <completed>");
			for (AnalyteAssignment analyteAssignment : assignment.getAnalyteAssignments()) {
				if (analyteAssignment.getStatus() == Assignment.Status.Done) {
					builder.append("      <analyteAssignment id=\"").append(analyteAssignment.getId()).append("\">");
					builder.append("        <analyte id=\"").append(analyteAssignment.getAnalyteId()).append("\"/>");
					builder.append("        <dateCompleted>").append(DateUtil.getAnnotationAdminSDF().format(Calendar.getInstance().getTime())).append("</dateCompleted>");
					builder.append("      </analyteAssignment>");
				}
			}
			builder.append("    </completed>");
			builder.append("    <onhold>");
			for (AnalyteAssignment analyteAssignment : assignment.getAnalyteAssignments()) {
				if (analyteAssignment.getStatus() == Assignment.Status.OnHold) {
					builder.append("      <analyteAssignment id=\"").append(analyteAssignment.getId()).append("\">");
					builder.append("        <analyte id=\"").append(analyteAssignment.getAnalyteId()).append("\"/>");
					builder.append("      </analyteAssignment>");
				}
			}
			builder.append("    </onhold>");
			builder.append("  </assignment>");
		}
		builder.append("</submitAssignments>");
		final String msg = builder.toString();
		final ContentProducer cp = new ContentProducer() {

			public void writeTo(OutputStream outstream) throws IOException {
				Writer writer = new OutputStreamWriter(outstream, "UTF-8");
				writer.write(msg);
				writer.flush();
			}
		};
		return cp;
	}

	/**
	 * Returns false at the first InProgress analyte and true otherwise, including for an empty
	 * list.
	 */
	private boolean assignmentCompleted(Assignment assignment) {
		for (AnalyteAssignment analyteAssignment : assignment.getAnalyteAssignments()) {
			if (analyteAssignment.getStatus()== Assignment.Status.InProgress)
				return false;
		}
		return true;
	}

	/**
	 * Returns an empty list when the root element is not getAssignments. On an XMLStreamException
	 * it returns the assignments read before the error, after logging it.
	 */
	public List<Assignment> parseAssignments(InputStream input) {
		List<Assignment> list = new ArrayList<Assignment>();
		XMLInputFactory factory = getFactory();
		try {
			reader = factory.createXMLEventReader(input);
			// verify consumes events up to the first start element, so the loop below starts just
			// after the root tag.
			if (!verify(GET_ASSIGNMENT)) {
				Logger.getLogger(AssignmentsParser.class.getName()).log(Level.SEVERE, "Server response to the wrong request");
			} else {
				while (reader.hasNext()) {
					getEvent();
					// readAssignment consumes through the matching assignment end tag, so this
					// loop resumes after it.
					if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(ASSIGNMENT_TAG)) {
						list.add(readAssignment());
					}
				}
			}
		} catch (XMLStreamException e) {
			Logger.getLogger(AssignmentsParser.class.getName()).log(Level.SEVERE, "While reading server response", e);
		}
		return list;
	}

	private Assignment readAssignment() throws XMLStreamException {
		Assignment assignment = null;
		// Precondition: the current event is an assignment start element.
		String id = event.asStartElement().getAttributeByName(new QName(ID_ATTRIBUTE)).getValue();
		assignment = new Assignment(id);
		while (reader.hasNext()) {
			String tagName;
			getEvent();
			// Text-valued children are read as the single event after their start tag, which
			// relies on the coalescing factory. An empty element yields an end tag there instead,
			// and the field is left unset.
			if (event.isStartElement()) {

				StartElement elem = event.asStartElement();
				tagName = elem.getName().getLocalPart();

				if (tagName.equals(USER_TAG)) {
					assignment.setUserId(elem.getAttributeByName(new QName(ID_ATTRIBUTE)).getValue());

					// For example, <user id="7">x</user> gives userId "7" and username "x";
					// skipToEnd then consumes up to </user>.
					getEvent();
					if (event.isCharacters()) {
						assignment.setUsername(event.asCharacters().toString());
					}
					skipToEnd(USER_TAG);
					continue;
				} else if (tagName.equals(DATE_ASSIGNED_TAG)) {
					getEvent();
					if (event.isCharacters()) {
						assignment.setAssigned(event.asCharacters().toString());
					}
					skipToEnd(DATE_ASSIGNED_TAG);
					continue;
				} else if (tagName.equals(DATE_COMPLETED_TAG)) {
					getEvent();
					if (event.isCharacters()) {
						assignment.setCompleted(event.asCharacters().toString());
					}
					skipToEnd(DATE_COMPLETED_TAG);
					continue;
				} else if (tagName.equals(DATE_MODIFIED_TAG)) {
					getEvent();
					if (event.isCharacters()) {
						assignment.setModified(event.asCharacters().toString());
					}
					skipToEnd(DATE_MODIFIED_TAG);
					continue;
				} else if (tagName.equals(SCHEMA_TAG)) {
					// schema, dataSet and batch split the same way, with the id attribute going to
					// the id setter and the text going to the name setter.
					assignment.setSchemaId(elem.getAttributeByName(new QName(ID_ATTRIBUTE)).getValue());
					getEvent();
					if (event.isCharacters()) {
						assignment.setSchema(event.asCharacters().toString());
					}
					skipToEnd(SCHEMA_TAG);
					continue;
				} else if (tagName.equals(DATASET_TAG)) {
					assignment.setDatasetId(elem.getAttributeByName(new QName(ID_ATTRIBUTE)).getValue());
					getEvent();
					if (event.isCharacters()) {
						assignment.setDataset(event.asCharacters().toString());
					}
					skipToEnd(DATASET_TAG);
					continue;
				} else if (tagName.equals(BATCH_TAG)) {
					assignment.setBatchId(elem.getAttributeByName(new QName(ID_ATTRIBUTE)).getValue());
					getEvent();
					if (event.isCharacters()) {
						assignment.setBatch(event.asCharacters().toString());
					}
					skipToEnd(BATCH_TAG);
					continue;
				} else if (tagName.equals(TASK_TAG)) {
					assignment.setTaskId(elem.getAttributeByName(new QName(ID_ATTRIBUTE)).getValue());
					// Text that opens the task is taken before readPatientInfoServerUrl reads past it.
					if (reader.peek().isCharacters()) {
						assignment.setTask(reader.peek().asCharacters().toString());
					}
					// Reads forward to the patientInfoServerUrl element, or to the end of task,
					// before the task text is looked for; at the end of task nothing more is read.
					assignment.setPatientInfoServerUrl(readPatientInfoServerUrl(TASK_TAG));
					if (!isEndTag(TASK_TAG)) getEvent();
					if (event.isCharacters()) {
						assignment.setTask(event.asCharacters().toString());
					}
					// skipToEnd returns at once when the current event is already the task end
					// tag.
					skipToEnd(TASK_TAG);
					continue;
				} else if (tagName.equals(PROJECT_TAG)) {
					getEvent();
					if (event.isCharacters()) {
						assignment.setProject(event.asCharacters().toString());
					}
					skipToEnd(PROJECT_TAG);
					continue;
				} else if (tagName.equals(NAME_TAG)) {
					// No skipToEnd here; the name end tag passes through this loop as an ignored
					// event. Name elements inside analyteAssignment never reach this branch
					// because readAnalyteAssignments consumes them.
					getEvent();
					if (event.isCharacters()) {
						assignment.setName(event.asCharacters().toString());
					}
					continue;
				} else if (tagName.equals(TODO_TAG)) {
					for (AnalyteAssignment analyteAssignment : readAnalyteAssignments(TODO_TAG)) {
						analyteAssignment.setStatus(Assignment.Status.InProgress);
						analyteAssignment.setAssignment(assignment);
						assignment.getAnalyteAssignments().add(analyteAssignment);
					}
					continue;
				} else if (tagName.equals(COMPLETED_TAG)) {
					for (AnalyteAssignment analyteAssignment : readAnalyteAssignments(COMPLETED_TAG)) {
						analyteAssignment.setStatus(Assignment.Status.Done);
						analyteAssignment.setAssignment(assignment);
						assignment.getAnalyteAssignments().add(analyteAssignment);
					}
					continue;
				} else if (tagName.equals(ON_HOLD_TAG)) {
					for (AnalyteAssignment analyteAssignment : readAnalyteAssignments(ON_HOLD_TAG)) {
						analyteAssignment.setStatus(Assignment.Status.OnHold);
						analyteAssignment.setAssignment(assignment);
						assignment.getAnalyteAssignments().add(analyteAssignment);
					}
					continue;
				} else if (tagName.equals(SKIP_TAG)) {
					for (AnalyteAssignment analyteAssignment : readAnalyteAssignments(SKIP_TAG)) {
						analyteAssignment.setStatus(Assignment.Status.Done);
						analyteAssignment.setAssignment(assignment);
						assignment.getAnalyteAssignments().add(analyteAssignment);
					}
					continue;
				}
			} else if (isEndTag(ASSIGNMENT_TAG)) {
				break;
			}
		}
		return assignment;
	}

	/**
	 * Reads until the task end tag and returns the text of the first patientInfoServerUrl element,
	 * or null if the task closes without one. On return, the current event is either that text or
	 * the task end tag.
	 */
	private String readPatientInfoServerUrl(String endtag) throws XMLStreamException {
		String  patientInfoServerUrl = null;
		String tagName;

		getEvent();
		while (!isEndTag(TASK_TAG)) {
			if (event.isStartElement()) {

				StartElement start = event.asStartElement();
				tagName = start.getName().getLocalPart();
				if (tagName.equals(PATIENT_INFO_SERVER_URL_TAG)) {
					getEvent();
					patientInfoServerUrl = event.asCharacters().toString();
					return patientInfoServerUrl;
				}
			}
			getEvent();
		}
		return patientInfoServerUrl;
	}

	private List<AnalyteAssignment> readAnalyteAssignments(String endtag) throws XMLStreamException {
		List<AnalyteAssignment> analyteAssignments = new ArrayList<AnalyteAssignment>();
		AnalyteAssignment analyteAssignment = null;
		String tagName;
		getEvent();
		while (!(event.isEndElement() && event.asEndElement().getName().getLocalPart().equals(endtag))) {
			// isStartTag matches by suffix, so any element whose local name ends in
			// analyteAssignment starts an entry.
			if (isStartTag(ANALYTE_ASSIGNMENT_TAG)) {
				String id = event.asStartElement().getAttributeByName(new QName(ID_ATTRIBUTE)).getValue();
				analyteAssignment = new AnalyteAssignment(id);
				getEvent();
				while (!isEndTag(ANALYTE_ASSIGNMENT_TAG)) {
					if (event.isStartElement()) {
						StartElement start = event.asStartElement();
						tagName = start.getName().getLocalPart();
						if (tagName.equals(ANALYTE_TAG)) {
							// One analyte id fills analyteId, principalAnalyteId and analyteUid
							// alike.
							analyteAssignment.setAnalyteId(start.getAttributeByName(new QName(ID_ATTRIBUTE)).getValue());
							analyteAssignment.setPrincipalAnalyteId(analyteAssignment.getAnalyteId());
							analyteAssignment.setAnalyteUid(analyteAssignment.getAnalyteId());
						} else if (tagName.equals(NAME_TAG)) {
							getEvent();
							analyteAssignment.setName(event.asCharacters().toString());
						} else if (tagName.equals(TYPE_TAG)) {
							getEvent();
							analyteAssignment.setType(event.asCharacters().toString());
						}
					}
					getEvent();
				}
				// The entry is added after its own end tag is reached. The outer loop then reads
				// on from that end tag, which is not the section end tag.
				analyteAssignments.add(analyteAssignment);
			} else {
				getEvent();
			}
		}
		return analyteAssignments;
	}

	/**
	 * Skips the prolog (document start, comments, whitespace) up to the first start element.
	 * Returns true only if that element's local name equals tag, and false on a stream with no
	 * elements.
	 */
	private boolean verify(String tag) throws XMLStreamException {
		while (reader.hasNext()) {
			getEvent();
			if (event.isStartElement()) {
				return event.asStartElement().getName().getLocalPart().equals(tag);
			}
		}
		return false;
	}

	/**
	 * Loops that call this without checking hasNext assume the end tag they wait for arrives
	 * before the stream ends.
	 */
	private void getEvent() throws XMLStreamException {
		event = reader.nextEvent();
	}



	private boolean isStartTag(String tag) {
		// Unlike isEndTag, this compares with endsWith rather than equals.
		return event.isStartElement() && event.asStartElement().getName().getLocalPart().endsWith(tag);
	}

	private boolean isEndTag(String tag) {
		return event.isEndElement() && event.asEndElement().getName().getLocalPart().equals(tag);
	}

	/**
	 * Matches end tags by local name only, with no depth count, so the first end tag with that
	 * name ends the skip. The skip also stops at the end of the stream.
	 */
	private void skipToEnd(String tag) throws XMLStreamException {
		while (!isEndTag(tag) && reader.hasNext()) {
			getEvent();
		}
	}

	/**
	 * Namespace awareness lets getLocalPart drop any prefix. Coalescing delivers adjacent text and
	 * CDATA as one Characters event, which the single-event text reads depend on. External
	 * entities are not loaded. If setting a property throws, the error is logged and the factory
	 * comes back with the properties set before the failure.
	 */
	private XMLInputFactory getFactory() {
		XMLInputFactory factory = null;
		try {
			factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
			factory.setProperty(XMLInputFactory.IS_COALESCING, true);
		} catch (Exception e) {
			Logger.getLogger(AssignmentsParser.class.getName()).log(Level.SEVERE, null, e);
		}
		return factory;
	}

}
