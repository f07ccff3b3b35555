/*
 * Holds one document to annotate as a plain bean. SimpleDocumentAnalyteParser fills it from a
 * server response, and Repository writes its content into the assignment's corpus folder under its
 * name.
 */
package gov.va.vinci.annotationAdmin.integration.model;

/**
 *A document to annotate: a simple document or one of a patient's documents
 */
public class Analyte {

    // Private attributes
    private Long id;
    private String uid = "";
    /**
     * Repository names the annotation file after this name and falls back to uid only when the
     * name is empty: name "" with uid "u7" gives u7.knowtator.xml.
     */
    private String name = "";
    private int type;
    /**
     * The parser leaves this as "" when the response has no content element, so saveAnalyte then
     * writes an empty file.
     */
    private String content = "";
    /**
     * True for a patient document that the annotation admin server does not hold yet.
     */
    private boolean isNew = false;
    /**
     * SimpleDocumentAnalyteParser sets this false on every analyte it builds.
     */
    private boolean isContext = false;
    private String resourceSystem = "";

    /**
     * The parser passes the id attribute read through Long.parseLong.
     */
    public Analyte(Long id) {
        this.id = id;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUid() {
        return this.uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean getIsNew() {
        return this.isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean getIsContext() {
        return this.isContext;
    }

    public void setIsContext(boolean isContext) {
        this.isContext = isContext;
    }

    public void setResourceSystem(String resourceSystem) {
        this.resourceSystem = resourceSystem;
    }
}
