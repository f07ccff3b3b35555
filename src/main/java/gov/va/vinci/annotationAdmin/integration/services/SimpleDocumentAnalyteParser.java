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

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Builds simple document analytes from a server response.
 */
public class SimpleDocumentAnalyteParser {
    public static final String ID_ATTRIBUTE = "id";
    public static final String UID_ATTRIBUTE = "uid";
    public static final String NAME_TAG = "name";
    public static final String TYPE_TAG = "type";
    public static final String CONTENT_TAG = "content";

    /**
     * The root may be analytes or contain it as a direct child; otherwise the result is an empty
     * list. Each analyte needs id and uid attributes and name and type children; content is
     * optional. The server holds these analytes, so none is new.
     */
    public List<Analyte> parseMultipleAnalytes(InputStream input) {
        List<Analyte> analytes = new ArrayList<Analyte>();
        Element rootElement = readAnalytes(input);
        if (rootElement != null) {
            List<Element> elements = rootElement.getChildren("analyte");
            for (Element element : elements) {
                Analyte analyte = new Analyte(Long.parseLong(element.getAttributeValue(ID_ATTRIBUTE)));
                analyte.setUid(element.getAttributeValue(UID_ATTRIBUTE));
                analyte.setName(element.getChildText(NAME_TAG));
                analyte.setType(Integer.parseInt(element.getChildText(TYPE_TAG)));
                if (element.getChild(CONTENT_TAG) != null)
                    analyte.setContent(element.getChildText(CONTENT_TAG));
                analyte.setIsNew(false);
                analyte.setIsContext(false);
                analytes.add(analyte);
            }
        }
        return analytes;
    }

    /**
     * Returns the text of the first analyte in the response, or "" when there is none.
     */
    public String parseSingleAnalyte(InputStream input) {
        Element rootElement = readAnalytes(input);
        if (rootElement != null && rootElement.getChild("analyte") != null) {
            return rootElement.getChild("analyte").getChildText(CONTENT_TAG);
        }
        return "";
    }

    /**
     * Returns the response as text, as the other analyte parsers do.
     */
    public String parseAnnotation(InputStream input) {
        return new ContextAnalyteParser().parseAnnotation(input);
    }

    /**
     * Returns the analytes element of the response, or null when it has none or cannot be read.
     */
    private Element readAnalytes(InputStream input) {
        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities from the server response
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try {
            Reader reader = new InputStreamReader(input, "UTF-8");
            Document adoc = builder.build(reader);

            Element rootElement = adoc.getRootElement();
            if (!rootElement.getName().equals("analytes")) {
                rootElement = rootElement.getChild("analytes");
            }
            return rootElement;
        } catch (JDOMException e) {
            Logger.getLogger(SimpleDocumentAnalyteParser.class.getName()).log(Level.SEVERE, "While reading server response", e);
        } catch (IOException e) {
            Logger.getLogger(SimpleDocumentAnalyteParser.class.getName()).log(Level.SEVERE, "While reading server response", e);
        }
        return null;
    }
}
