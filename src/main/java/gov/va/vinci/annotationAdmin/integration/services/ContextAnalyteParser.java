/*
 * Turns server XML about context analytes into Analyte objects or strings. parseMultipleAnalytes
 * builds a JDOM tree and reads the analyte elements of an analytes element that is either the root
 * or a direct child of the root. parseSingleAnalyte walks a StAX stream from getFactory.
 * parseAnnotation reads the whole stream as text. The reader and event fields are overwritten only
 * by parseSingleAnalyte, so concurrent calls to that method on one instance share them.
 */
package gov.va.vinci.annotationAdmin.integration.services;

import gov.va.vinci.annotationAdmin.integration.model.Analyte;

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
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ContextAnalyteParser {
    public static final String ID_ATTRIBUTE = "id";
    public static final String UID_ATTRIBUTE = "contextElementId";
    public static final String NAME_TAG = "name";
    public static final String TYPE_TAG = "type";

    private XMLEventReader reader;
    private XMLEvent event;

    /**
     * Each analyte needs an id attribute parsed as a long, a contextElementId attribute used as
     * uid, a name child and an integer type child. Parse failures are logged and give an empty
     * list, because the tree is built before any analyte is read.
     */
    public List<Analyte> parseMultipleAnalytes(InputStream input) {
        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities from the server response
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        List<Analyte> analytes = new ArrayList<Analyte>();
        try {

            // Wrapping the bytes in a UTF-8 Reader fixes the decoding regardless of any encoding
            // named in the XML declaration.
            Reader reader = new InputStreamReader(input, "UTF-8");
            Document adoc = builder.build(reader);

            Element rootElement = adoc.getRootElement();
            // For example, a root <analytes> is used directly, while
            // <response><analytes>…</analytes></response> uses the child. If neither holds,
            // rootElement is null and the list stays empty.
            if (!rootElement.getName().equals("analytes")) {
                rootElement = rootElement.getChild("analytes");
            }
            if (rootElement != null) {
                List<Element> elements = rootElement.getChildren("analyte");
                for (Element element : elements) {
                    // The 0 given to the constructor is replaced at once, so id="42" yields id 42.
                    Analyte analyte = new Analyte(new Long(0));
                    analyte.setId(Long.parseLong(element.getAttribute(ID_ATTRIBUTE).getValue()));
                    analyte.setUid(element.getAttribute(UID_ATTRIBUTE).getValue());
                    analyte.setName(element.getChild(NAME_TAG).getValue());
                    analyte.setType(Integer.parseInt(element.getChild(TYPE_TAG).getValue()));
                    // Analytes from this response are flagged as existing, not new, and as
                    // context.
                    analyte.setIsNew(false);
                    analyte.setIsContext(true);
                    analytes.add(analyte);
                }
            }
        } catch (JDOMException e) {
            Logger.getLogger(ContextAnalyteParser.class.getName()).log(Level.SEVERE, "While reading server response", e);
        } catch (IOException e) {
            Logger.getLogger(ContextAnalyteParser.class.getName()).log(Level.SEVERE, "While reading server response", e);
        }
        // This warning is logged on every call, including calls that found analytes.
        Logger.getLogger(ContextAnalyteParser.class.getName()).log(Level.WARNING, "Unit of analysis without context");
        return analytes;
    }

    /**
     * Walks every event of the stream and then returns an empty string. An XMLStreamException is
     * logged and gives the same result.
     */
    public String parseSingleAnalyte(InputStream input) {
        XMLInputFactory factory = getFactory();
        try {
            reader = factory.createXMLEventReader(input);

            while (reader.hasNext()) {
                event = reader.nextEvent();
                if (event.isStartElement()) {
                    StartElement start = event.asStartElement();
                    String tagName = start.getName().getLocalPart();
                }
            }
        } catch (XMLStreamException e) {
            Logger.getLogger(ContextAnalyteParser.class.getName()).log(Level.SEVERE, "While reading server response", e);
        }
        Logger.getLogger(ContextAnalyteParser.class.getName()).log(Level.WARNING, "Unit of analysis without context");
        return "";
    }

    /**
     * Reads one character at a time with the platform default charset. On an IOException it
     * returns the text read before the failure.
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
     * Same reader settings as in AssignmentsParser. Property failures are logged and the factory
     * is returned as far as it was configured.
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
            Logger.getLogger(ContextAnalyteParser.class.getName()).log(Level.SEVERE, null, e);
        }
        return factory;
    }

}
