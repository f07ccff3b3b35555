/*
 * Reads a server's patient-document response into Analyte objects tied to one analyte assignment's
 * dataset. parseMultipleAnalytes builds a JDOM tree, finds a response element that is the root or
 * a direct child of it, and turns each item under its data child into an Analyte.
 * parseSingleAnalyte builds a factory and returns an empty string. parseAnnotation returns the
 * stream's text.
 */
package gov.va.vinci.annotationAdmin.integration.services;

import gov.va.vinci.annotationAdmin.integration.model.Analyte;
import gov.va.vinci.annotationAdmin.integration.model.AnalyteAssignment;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.XMLEvent;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class PatientDocumentAnalyteParser {
    public static final String DOMAIN_TAG = "domain";
    public static final String CONTENT_TAG = "content";
    public static final String DOCUMENT_CLASS_TAG = "documentClass";
    public static final String FACILITY_CODE_TAG = "facilityCode";
    public static final String FACILITY_NAME_TAG = "facilityName";
    public static final String LOCAL_ID_TAG = "localId";
    public static final String LOCAL_TITLE_TAG = "localTitle";
    public static final String REFERENCE_DATE_TIME_TAG = "referenceDateTime";
    public static final String STATUS_TAG = "status";
    public static final String SUMMARY_TAG = "summary";
    public static final String UID_TAG = "uid";

    private XMLEventReader reader;
    private XMLEvent event;

    /**
     * Each new Analyte has uid and name both set to the item's uid text, type 3, content from the
     * optional content child, new and context flags set, and resource system set to the
     * assignment's dataset id.
     */
    public List<Analyte> parseMultipleAnalytes(InputStream input, AnalyteAssignment analyteAssignment) {
        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities from the server response
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        List<Analyte> analytes = new ArrayList<Analyte>();
        try {

            // Decoding as UTF-8 here ignores any encoding named in the XML declaration.
            Reader reader = new InputStreamReader(input, "UTF-8");
            Document adoc = builder.build(reader);

            Element rootElement = adoc.getRootElement();
            // For example, a root <response> is used directly, and <x><response>…</response></x>
            // uses the child. If neither holds, no items are read.
            if (!rootElement.getName().equals("response")) {
                rootElement = rootElement.getChild("response");
            }
            if (rootElement != null) {
                // Once a response element is found, it must have a data child. Items are processed
                // in document order.
                List<Element> elements = rootElement.getChild("data").getChildren("item");
                for (Element element : elements) {
                    Analyte analyte = new Analyte(new Long(0));
                    analyte.setUid(element.getChild(UID_TAG).getValue());
                    analyte.setName(element.getChild(UID_TAG).getValue());
                    analyte.setType(3);
                    // Content is optional; without a content child the analyte's content is left
                    // unset.
                    if (element.getChild(CONTENT_TAG) != null)
                        analyte.setContent(element.getChild(CONTENT_TAG).getValue());
                    // Unlike context analytes from ContextAnalyteParser, these are flagged as new.
                    analyte.setIsNew(true);
                    analyte.setIsContext(true);
                    // analyteAssignment must already be linked to its Assignment, as
                    // readAssignment in AssignmentsParser does for each entry it reads.
                    analyte.setResourceSystem(analyteAssignment.getAssignment().getDatasetId());
                    analytes.add(analyte);
                }
            }
        } catch (JDOMException e) {
            Logger.getLogger(PatientDocumentAnalyteParser.class.getName()).log(Level.SEVERE, "While reading server response", e);
        } catch (IOException e) {
            Logger.getLogger(PatientDocumentAnalyteParser.class.getName()).log(Level.SEVERE, "While reading server response", e);
        }
        // This warning is logged on every call, whatever the outcome.
        Logger.getLogger(PatientDocumentAnalyteParser.class.getName()).log(Level.WARNING, "Unit of analysis without context");
        return analytes;
    }

    /**
     * Creates a factory but reads nothing from input; the result is always an empty string.
     */
    public String parseSingleAnalyte(InputStream input) {
        XMLInputFactory factory = getFactory();
        return "";
    }

    /**
     * Reads one character at a time with the platform default charset. On an IOException it
     * returns the text read so far.
     */
    public String parseAnnotation(InputStream input) {
        StringBuffer b = new StringBuffer();
        InputStreamReader reader = new InputStreamReader(input);
        int i = 0;
        try {
            while ((i = reader.read()) > -1) {
                b.append((char) i);
            }
        } catch (IOException ex) {
            ex.printStackTrace();

        }


        return b.toString();
    }

    /**
     * Same reader settings as the other parsers. Property failures are logged and the factory is
     * returned as far as it was configured.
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
            Logger.getLogger(PatientDocumentAnalyteParser.class.getName()).log(Level.SEVERE, null, e);
        }
        return factory;
    }

}
