package gov.va.vinci.annotationAdmin.integration.model;

import java.util.ArrayList;
import java.util.List;

/**
 *Current user information
 */
public class UserInfo {

    // Private attributes
    private String username = "";
    /**
     * Empty until set. Catalog compares this against the id attribute of user elements.
     */
    private String id = "";
    private String lastFetch = "";
    private String lastSync = "";
    /**
     * Cleared by setLastFetch, setLastSync or setAssignments and never set back to true.
     */
    private boolean newUser = true;
    /**
     * Package-private so Catalog can iterate it directly; getAssignments returns this same list,
     * and readAssignment adds to it in place.
     */
    List<Assignment> assignments = new ArrayList<>();

    /**
     * Returns user's username.
     *
     * @return username String
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * Set user's username.
     *
     * @param name String
     */
    public void setUsername(String name) {
        this.username = name;
    }

    /**
     * Return the user's id.
     *
     * @return id String
     */
    public String getUserId() {
        return this.id;
    }

    /**
     * Set the user's id.
     *
     * @param id String
     */
    public void setUserId(String id) {
        this.id = id;
    }

    /**
     * Returns the date of the last assignment fetch.
     *
     * @return date String
     */
    public String getLastFetch() {
        return this.lastFetch;
    }

    /**
     * Sets the date to show when the program last received an assignment.
     *
     * @param date String
     */
    public void setLastFetch(String date) {
        this.lastFetch = date;
        this.newUser = false;
    }

    /**
     * Returns the date of the last content synchronization.
     *
     * @return date String
     */
    public String getLastSync() {
        return this.lastSync;
    }

    /**
     * Sets the date of the last content synchronization.
     *
     * @param date String
     */
    public void setLastSync(String date) {
        this.lastSync = date;
        this.newUser = false;
    }

    /**
     * Returns a list of Assignment objects.
     *
     * @return assignments List<Assignment>
     */
    public List<Assignment> getAssignments() {
        return this.assignments;
    }

    /**
     * Sets a user's assignment list.
     *
     * @param list List<Assignment>
     */
    public void setAssignments(List<Assignment> list) {
        // Stores the given list itself, so later changes to it show through getAssignments.
        this.assignments = list;
        this.newUser = false;
    }

    /**
     * Returns true until the last fetch, last sync or assignments have been set.
     *
     * @return true if user is new
     */
    public boolean isNewUser() {
        // Any setter call marks the user as not new, even with an empty value.
        return this.newUser;
    }
}
