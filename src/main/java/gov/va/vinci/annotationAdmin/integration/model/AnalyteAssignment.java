/*
 * Links one analyte to an assignment and records its progress. Assignment.addAnalyteAssignment and
 * addContextAnalyteAssignment set the back link. KnowtatorToAnnotAdminTranslator reads the id,
 * analyte id and task id to build the submitAnnotations body.
 */
package gov.va.vinci.annotationAdmin.integration.model;

/**
 *One analyte of an assignment, with its status
 */
public class AnalyteAssignment {

    // Private attributes
    private String id = "";
    private String name = "";
    private String type = "";
    /**
     * This becomes the id of the analyte element in the submit body.
     */
    private String analyteId = "";
    private String analyteUid = "";
    private String principalAnalyteId = "";
    /**
     * Kept here as well as on the Assignment, because only this one is restored from the catalog.
     */
    private String taskId = "";
    private String userId = "";
    private String filename = "";
    /**
     * Catalog stores the enum name and reads it back through Assignment.Status.getStatus. Because
     * that uses valueOf, any other text throws IllegalArgumentException.
     */
    private Assignment.Status status = Assignment.Status.InProgress;
    /**
     * This stays null until either add method of Assignment sets it.
     */
    private Assignment assignment;
    private Analyte analyte;

    /**
     * The id has no setter. It becomes the id attribute of the analyteAssignment element in the
     * submit body.
     */
    public AnalyteAssignment(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAnalyteId() {
        return this.analyteId;
    }

    public void setAnalyteId(String analyteId) {
        this.analyteId = analyteId;
    }

    public String getAnalyteUid() {
        return this.analyteUid;
    }

    public void setAnalyteUid(String analyteUid) {
        this.analyteUid = analyteUid;
    }

    public String getPrincipalAnalyteId() {
        return this.principalAnalyteId;
    }

    public void setPrincipalAnalyteId(String principalAnalyteId) {
        this.principalAnalyteId = principalAnalyteId;
    }

    public String getTaskId() {
        return this.taskId;
    }

    /**
     * The translator takes the submit body's task id from here, never from the Assignment.
     */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Assignment.Status getStatus() {
        return this.status;
    }

    public void setStatus(Assignment.Status status) {
        this.status = status;
    }

    public Assignment getAssignment() {
        return this.assignment;
    }

    public void setAssignment(Assignment assignment) {
        this.assignment = assignment;
    }

    public Analyte getAnalyte() {
        return this.analyte;
    }

    public void setAnalyte(Analyte analyte) {
        this.analyte = analyte;
    }
}
