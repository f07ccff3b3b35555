package gov.va.vinci.annotationAdmin.integration.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the schema document of a server response.
 */
public class SchemaParser {

    /**
     * Returns the schema document as the server sent it, read as UTF-8.
     */
    public String parse(InputStream input) throws AdminComException {
        StringBuilder b = new StringBuilder();
        try {
            Reader reader = new InputStreamReader(input, "UTF-8");
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) > -1) {
                b.append(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new AdminComException("While reading schema: " + e.getMessage(), e);
        }
        return b.toString();
    }
}
