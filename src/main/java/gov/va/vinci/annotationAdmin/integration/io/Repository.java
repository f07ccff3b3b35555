package gov.va.vinci.annotationAdmin.integration.io;

import gov.va.vinci.annotationAdmin.integration.model.Analyte;
import gov.va.vinci.annotationAdmin.integration.model.Assignment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The work folder: the catalog file, and beside it one folder per assignment holding its documents
 * (corpus), its annotation files (saved) and its schema (config).
 */
public class Repository {
	public static final String CATALOG_FILE = "catalog.xml";
	public static final String ASSIGNMENTS_FOLDER = "assignments";
	public static final String CORPUS_FOLDER = "corpus";
	public static final String SAVED_FOLDER = "saved";
	public static final String CONFIG_FOLDER = "config";
	public static final String SCHEMA_FILE = "schema.xml";
	public static final String ANNOTATION_EXTENSION = ".knowtator.xml";

	private String workDir;

	public Repository(String workDir) {
		this.workDir = workDir;
	}

	/**
	 * The folder that holds every assignment folder.
	 */
	public String getPath() {
		return workDir + File.separator + ASSIGNMENTS_FOLDER;
	}

	/**
	 * Creates the catalog as an empty catalog element when it is missing.
	 * 
	 * @return the catalog file's path
	 */
	public String getCatalog() throws IOException {
		File catalog = new File(workDir, CATALOG_FILE);
		if (!catalog.exists()) {
			write(catalog, "<catalog></catalog>");
		}
		return catalog.getPath();
	}

	public String getAssignmentPath(Assignment assignment) {
		return getPath() + File.separator + assignment.getId();
	}

	public void createAssignment(Assignment assignment) throws IOException {
		for (String folder : new String[] { CORPUS_FOLDER, SAVED_FOLDER, CONFIG_FOLDER }) {
			File path = new File(getAssignmentPath(assignment), folder);
			if (!path.isDirectory() && !path.mkdirs()) {
				throw new IOException("Cannot create " + path);
			}
		}
	}

	public String getSchemaPath(Assignment assignment) {
		return getAssignmentPath(assignment) + File.separator + CONFIG_FOLDER + File.separator + SCHEMA_FILE;
	}

	public void saveSchema(Assignment assignment, String schema) throws IOException {
		write(new File(getSchemaPath(assignment)), schema);
	}

	public String getAnalyteFilePath(Assignment assignment, Analyte analyte) {
		return getAssignmentPath(assignment) + File.separator + CORPUS_FOLDER + File.separator + analyte.getName();
	}

	public void saveAnalyte(Assignment assignment, Analyte analyte) throws IOException {
		write(new File(getAnalyteFilePath(assignment, analyte)), analyte.getContent());
	}

	/**
	 * The annotation file is named after the analyte, or after its uid when it has no name.
	 */
	public String getAnalyteAnnotationPath(Assignment assignment, String name, String uid) {
		return getAssignmentPath(assignment) + File.separator + SAVED_FOLDER + File.separator
				+ (name.length() > 0 ? name : uid) + ANNOTATION_EXTENSION;
	}

	private void write(File file, String text) throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}
}
