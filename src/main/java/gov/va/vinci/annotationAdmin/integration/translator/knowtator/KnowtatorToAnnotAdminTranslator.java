package gov.va.vinci.annotationAdmin.integration.translator.knowtator;

import gov.va.vinci.annotationAdmin.integration.model.AnalyteAssignment;
import gov.va.vinci.annotationAdmin.integration.translator.exception.TranslationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Translates annotations between the Knowtator XML files of the work folder and the annotation
 * admin server's XML. Classes are matched by name in the Knowtator files and by id on the server;
 * the assignment's schema holds both.
 */
public class KnowtatorToAnnotAdminTranslator {
	public static final String ANNOTATION_TAG = "annotation";
	public static final String ANNOTATIONS_TAG = "annotations";
	public static final String ANNOTATOR_TAG = "annotator";
	public static final String ATTRIBUTE_TAG = "attribute";
	public static final String CLASS_TAG = "class";
	public static final String CLASS_MENTION_TAG = "classMention";
	public static final String CREATION_DATE_TAG = "creationDate";
	public static final String HAS_SLOT_MENTION_TAG = "hasSlotMention";
	public static final String MENTION_TAG = "mention";
	public static final String MENTION_CLASS_TAG = "mentionClass";
	public static final String MENTION_SLOT_TAG = "mentionSlot";
	public static final String SPAN_TAG = "span";
	public static final String SPANNED_TEXT_TAG = "spannedText";
	public static final String SLOT_MENTION_TAG = "stringSlotMention";
	public static final String SLOT_MENTION_VALUE_TAG = "stringSlotMentionValue";
	public static final String KNOWTATOR_EXTENSION = ".knowtator.xml";

	public static final String ID_ATTRIBUTE = "id";
	public static final String NAME_ATTRIBUTE = "name";

	/**
	 * Builds the submitAnnotations body for one analyte assignment from its Knowtator file. The
	 * analyte and task ids are the analyte assignment's own. An annotator id, when given, replaces
	 * each annotation's own.
	 * 
	 * @throws TranslationException when a file cannot be read or a class is not in the schema
	 */
	public static String convertAnnotationsInKnowtatorXMLToAnnotationAdminSubmitAnnotationsXML(File knowtatorFile, String schema, AnalyteAssignment analyteAssignment, String annotatorId) throws TranslationException {
		Map<String, String> classIds = readSchemaClasses(schema, NAME_ATTRIBUTE, ID_ATTRIBUTE);
		Element knowtator = build(knowtatorFile, null);
		Map<String, Element> classMentions = byId(knowtator.getChildren(CLASS_MENTION_TAG));
		Map<String, Element> slotMentions = byId(knowtator.getChildren(SLOT_MENTION_TAG));

		Element annotations = new Element(ANNOTATIONS_TAG);
		List<Element> elements = knowtator.getChildren(ANNOTATION_TAG);
		for (Element element : elements) {
			String mentionId = element.getChild(MENTION_TAG).getAttributeValue(ID_ATTRIBUTE);
			Element classMention = classMentions.get(mentionId);
			String className = classMention.getChild(MENTION_CLASS_TAG).getAttributeValue(ID_ATTRIBUTE);
			if (!classIds.containsKey(className)) {
				throw new TranslationException("Class " + className + " is not in the schema");
			}
			Element span = element.getChild(SPAN_TAG);
			Element annotation = new Element(ANNOTATION_TAG).setAttribute(ID_ATTRIBUTE, mentionId);
			annotation.addContent(new Element(ANNOTATOR_TAG).setAttribute(ID_ATTRIBUTE,
					annotatorId != null ? annotatorId : element.getChild(ANNOTATOR_TAG).getAttributeValue(ID_ATTRIBUTE)));
			annotation.addContent(new Element(CLASS_TAG).setAttribute(ID_ATTRIBUTE, classIds.get(className)).setText(className));
			annotation.addContent(new Element(SPAN_TAG).setAttribute("start", span.getAttributeValue("start"))
					.setAttribute("end", span.getAttributeValue("end")));
			annotation.addContent(new Element(SPANNED_TEXT_TAG).setText(element.getChildText(SPANNED_TEXT_TAG)));
			annotation.addContent(new Element(CREATION_DATE_TAG).setText(element.getChildText(CREATION_DATE_TAG)));
			// Only the slot mentions that the class mention links become attributes.
			List<Element> hasSlotMentions = classMention.getChildren(HAS_SLOT_MENTION_TAG);
			for (Element hasSlotMention : hasSlotMentions) {
				Element slotMention = slotMentions.get(hasSlotMention.getAttributeValue(ID_ATTRIBUTE));
				if (slotMention != null) {
					annotation.addContent(new Element(ATTRIBUTE_TAG)
							.setAttribute(NAME_ATTRIBUTE, slotMention.getChild(MENTION_SLOT_TAG).getAttributeValue(ID_ATTRIBUTE))
							.setText(slotMention.getChild(SLOT_MENTION_VALUE_TAG).getAttributeValue("value")));
				}
			}
			annotations.addContent(annotation);
		}

		Element item = new Element("analyteAssignment").setAttribute(ID_ATTRIBUTE, analyteAssignment.getId());
		item.addContent(new Element("analyte").setAttribute(ID_ATTRIBUTE, analyteAssignment.getAnalyteId()));
		item.addContent(new Element("task").setAttribute(ID_ATTRIBUTE, analyteAssignment.getTaskId()));
		item.addContent(annotations);
		Element root = new Element("submitAnnotations").setAttribute("method", "request").addContent(item);
		return new XMLOutputter(Format.getRawFormat()).outputString(new Document(root));
	}

	/**
	 * Writes the annotation elements of a server answer to a Knowtator file, with the given user as
	 * their annotator and the file's name less its extension as their text source.
	 * 
	 * @throws TranslationException when the answer cannot be read, a class id is not in the
	 *             schema, or the file cannot be written
	 */
	public static void convertAnnotationAdminXMLToKnowtatorXML(String annotations, String schema, String username, String userid, File knowtatorFile) throws TranslationException {
		Map<String, String> classNames = readSchemaClasses(schema, ID_ATTRIBUTE, NAME_ATTRIBUTE);
		Element answer = build(null, annotations);

		String textSource = knowtatorFile.getName();
		if (textSource.endsWith(KNOWTATOR_EXTENSION)) {
			textSource = textSource.substring(0, textSource.length() - KNOWTATOR_EXTENSION.length());
		}
		Element root = new Element(ANNOTATIONS_TAG).setAttribute("textSource", textSource);
		int slots = 0;
		List<Element> elements = answer.getChildren(ANNOTATION_TAG);
		for (Element element : elements) {
			String mentionId = element.getAttributeValue(ID_ATTRIBUTE);
			String className = classNames.get(element.getChild(CLASS_TAG).getAttributeValue(ID_ATTRIBUTE));
			if (className == null) {
				throw new TranslationException("Class id " + element.getChild(CLASS_TAG).getAttributeValue(ID_ATTRIBUTE) + " is not in the schema");
			}
			Element annotation = new Element(ANNOTATION_TAG);
			annotation.addContent(new Element(MENTION_TAG).setAttribute(ID_ATTRIBUTE, mentionId));
			annotation.addContent(new Element(ANNOTATOR_TAG).setAttribute(ID_ATTRIBUTE, userid).setText(username));
			annotation.addContent((Element) element.getChild(SPAN_TAG).clone());
			annotation.addContent(new Element(SPANNED_TEXT_TAG).setText(element.getChildText(SPANNED_TEXT_TAG)));
			annotation.addContent(new Element(CREATION_DATE_TAG).setText(element.getChildText(CREATION_DATE_TAG)));
			root.addContent(annotation);

			Element classMention = new Element(CLASS_MENTION_TAG).setAttribute(ID_ATTRIBUTE, mentionId);
			classMention.addContent(new Element(MENTION_CLASS_TAG).setAttribute(ID_ATTRIBUTE, className)
					.setText(element.getChildText(SPANNED_TEXT_TAG)));
			root.addContent(classMention);
			List<Element> attributes = element.getChildren(ATTRIBUTE_TAG);
			for (Element attribute : attributes) {
				String slotMentionId = "slotMention_" + (++slots);
				classMention.addContent(new Element(HAS_SLOT_MENTION_TAG).setAttribute(ID_ATTRIBUTE, slotMentionId));
				Element slotMention = new Element(SLOT_MENTION_TAG).setAttribute(ID_ATTRIBUTE, slotMentionId);
				slotMention.addContent(new Element(MENTION_SLOT_TAG).setAttribute(ID_ATTRIBUTE, attribute.getAttributeValue(NAME_ATTRIBUTE)));
				slotMention.addContent(new Element(SLOT_MENTION_VALUE_TAG).setAttribute("value", attribute.getText()));
				root.addContent(slotMention);
			}
		}

		try {
			OutputStream os = new FileOutputStream(knowtatorFile);
			try {
				new XMLOutputter(Format.getRawFormat()).output(new Document(root), os);
			} finally {
				os.close();
			}
		} catch (IOException e) {
			throw new TranslationException("Cannot write " + knowtatorFile + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Maps each class of the schema from one of its attributes to another, such as name to id.
	 */
	private static Map<String, String> readSchemaClasses(String schema, String key, String value) throws TranslationException {
		Map<String, String> classes = new HashMap<String, String>();
		List<Element> elements = build(null, schema).getChildren(CLASS_TAG);
		for (Element element : elements) {
			classes.put(element.getAttributeValue(key), element.getAttributeValue(value));
		}
		return classes;
	}

	private static Map<String, Element> byId(List<Element> elements) {
		Map<String, Element> map = new HashMap<String, Element>();
		for (Element element : elements) {
			map.put(element.getAttributeValue(ID_ATTRIBUTE), element);
		}
		return map;
	}

	/**
	 * Reads the root element of a file, or of the text when no file is given. External entities
	 * are not resolved.
	 */
	private static Element build(File file, String text) throws TranslationException {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			Document doc = file != null ? builder.build(file) : builder.build(new StringReader(text));
			return doc.getRootElement();
		} catch (JDOMException e) {
			throw new TranslationException("Cannot read annotations: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new TranslationException("Cannot read annotations: " + e.getMessage(), e);
		}
	}
}
