package gov.va.vinci.annotationAdmin.integration.model;

import java.util.ArrayList;
import java.util.List;

/**
 *An annotator's assignment as the annotation admin server hands it out
 */
public class Assignment {

    /**
     * Status of an analyte assignment; Catalog writes toString() and reads it back with getStatus.
     */
    public enum Status {
        InProgress, Done, OnHold;

        public static Status getStatus(String status) {
            return Status.valueOf(status);
        }
    }

    // Private attributes
    private String id = "";
    private String name = "";
    private String userId = "";
    private String username = "";
    private String project = "";
    private String assigned = "";
    private String due = "";
    private String modified = "";
    private String completed = "";
    private String schema = "";
    private String schemaId = "";
    private String dataset = "";
    private String datasetId = "";
    private String batch = "";
    private String batchId = "";
    private String task = "";
    private String taskId = "";
    /**
     * Null when the task has no patient information server.
     */
    private String patientInfoServerUrl = null;
    private List<AnalyteAssignment> analyteAssignments = new ArrayList<AnalyteAssignment>();
    private List<AnalyteAssignment> contextAnalyteAssignments = new ArrayList<AnalyteAssignment>();

    public Assignment(String id) {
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

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getProject() {
        return this.project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getAssigned() {
        return this.assigned;
    }

    public void setAssigned(String assigned) {
        this.assigned = assigned;
    }

    public String getDue() {
        return this.due;
    }

    public void setDue(String due) {
        this.due = due;
    }

    public String getModified() {
        return this.modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public void setCompleted(String completed) {
        this.completed = completed;
    }

    public String getSchema() {
        return this.schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getSchemaId() {
        return this.schemaId;
    }

    public void setSchemaId(String schemaId) {
        this.schemaId = schemaId;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public String getDatasetId() {
        return this.datasetId;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getTaskId() {
        return this.taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getPatientInfoServerUrl() {
        return this.patientInfoServerUrl;
    }

    public void setPatientInfoServerUrl(String patientInfoServerUrl) {
        this.patientInfoServerUrl = patientInfoServerUrl;
    }

    /**
     * Returns the list itself, so callers may add to it.
     *
     * @return analyteAssignments List<AnalyteAssignment>
     */
    public List<AnalyteAssignment> getAnalyteAssignments() {
        return this.analyteAssignments;
    }

    /**
     * Adds a principal analyte assignment and links it back to this assignment.
     *
     * @param analyteAssignment AnalyteAssignment
     */
    public void addAnalyteAssignment(AnalyteAssignment analyteAssignment) {
        analyteAssignment.setAssignment(this);
        this.analyteAssignments.add(analyteAssignment);
    }

    /**
     * Returns the list itself, so callers may add to it.
     *
     * @return contextAnalyteAssignments List<AnalyteAssignment>
     */
    public List<AnalyteAssignment> getContextAnalyteAssignments() {
        return this.contextAnalyteAssignments;
    }

    /**
     * Adds a context analyte assignment and links it back to this assignment.
     *
     * @param analyteAssignment AnalyteAssignment
     */
    public void addContextAnalyteAssignment(AnalyteAssignment analyteAssignment) {
        analyteAssignment.setAssignment(this);
        this.contextAnalyteAssignments.add(analyteAssignment);
    }
}
