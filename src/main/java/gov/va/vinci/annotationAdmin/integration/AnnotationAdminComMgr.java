/*
 * Synchronizes one user's annotation assignments between a local work directory and a remote
 * annotation admin server, and can optionally run an NLP service over each assignment's documents
 * first. Each public do method starts a background thread. These threads share the catalog, the
 * repository and the service objects held here. They download assignments, schemas and analytes
 * into the repository, submit annotation files back to the server, delete local folders and record
 * fetch and sync times in the catalog. The constructor must run setWorkDir successfully, and
 * setUserId needs the catalog it creates. Status and timestamp changes reach an optional listener
 * as named events.
 */
package gov.va.vinci.annotationAdmin.integration;

import gov.va.vinci.annotationAdmin.integration.io.Repository;
import gov.va.vinci.annotationAdmin.integration.model.Analyte;
import gov.va.vinci.annotationAdmin.integration.model.AnalyteAssignment;
import gov.va.vinci.annotationAdmin.integration.model.Assignment;
import gov.va.vinci.annotationAdmin.integration.model.Catalog;
import gov.va.vinci.annotationAdmin.integration.model.ServerInfo;
import gov.va.vinci.annotationAdmin.integration.model.UserInfo;
import gov.va.vinci.annotationAdmin.integration.services.AdminComException;
import gov.va.vinci.annotationAdmin.integration.services.AnnotationAdminService;
import gov.va.vinci.annotationAdmin.integration.services.PatientDocumentAnalyteParser;
import gov.va.vinci.annotationAdmin.integration.services.PatientInformationService;
import gov.va.vinci.annotationAdmin.integration.services.SimpleDocumentAnalyteParser;
import gov.va.vinci.annotationAdmin.integration.translator.knowtator.KnowtatorToAnnotAdminTranslator;
import gov.va.vinci.flap.Client;
import gov.va.vinci.flap.descriptors.CollectionReaderFactory;
import gov.va.vinci.nlp.framework.pipeline.listeners.KnowtatorListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.uima.aae.client.UimaAsBaseCallbackListener;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class AnnotationAdminComMgr {

	/**
	 * Port used by setAnnotationAdminServer when the server string contains no colon.
	 */
	public final int DEFAULT_SERVICE_PORT = 8080;

	private String userid = "";
	private String nlpBrokerUrl = null;
	/**
	 * When this is null, FlapThread skips the NLP step. Otherwise it becomes the endpoint that
	 * every FLAPClientWorker client sends documents to.
	 */
	private String nlpServiceName = null;
	/**
	 * When true, workers overwrite each file in an assignment's saved folder with canned XML
	 * instead of contacting the NLP broker.
	 */
	private Boolean fakeAnnotations = false;

	private AnnotationAdminComMgrEventListener mgrListener;

	/**
	 * The repository and catalog are created once by setWorkDir during construction, and almost
	 * every method here reads them. If setWorkDir throws, the constructor swallows the error and
	 * one or both can stay null.
	 */
	private Repository repository = null;
	private Catalog catalog = null;

	/**
	 * Built by setAnnotationAdminServer, or lazily by the do methods from the catalog's stored
	 * ServerInfo. getMultipleAnalytes replaces patientInformationService for each patient analyte
	 * assignment it handles.
	 */
	private AnnotationAdminService annotationAdminService;
	private PatientInformationService patientInformationService;

	private String workDir = "";

	/**
	 * When true, fetchAnalytes also downloads existing annotations for analytes the server already
	 * knows, meaning getIsNew returns false.
	 */
	private Boolean fetchPreAnnotations = false;

	/**
	 * Type names handed to KnowtatorListener in real NLP mode. setNLPServiceOutputTypes replaces
	 * the whole array rather than adding to it.
	 */
	private String[] nlpServiceOutputTypes = { "gov.va.chir.model.Symptom",
			"org.apache.uima.examples.SourceDocumentInformation" };

	/**
	 * Local mirrors of the catalog timestamps and the status text. Their setters fire the matching
	 * listener events, so the background threads change them through the setters.
	 */
	private String lastFetch;
	private String lastSync;
	private String status;
	/**
	 * Set to true by doSync, doSubmitAssignments and doGetAssignments before their thread starts,
	 * and cleared in that thread's finally block. doFlap never changes it.
	 */
	private boolean syncInProgressStatus = false;

	/**
	 * Creates the work directory, repository and catalog. An IOException is caught here, so
	 * construction completes even when setup failed.
	 */
	public AnnotationAdminComMgr(String workDir) {
		try {
			setWorkDir(workDir);
		} catch (IOException e) {
			if(mgrListener != null) {
				mgrListener.sendEvent(new AnnotationAdminComMgrEvent(mgrListener, "WORK_DIR_CANNOT_BE_CREATED", e.getMessage()));
			}
		}
	}

	/**
	 * Does nothing when no user is set. Otherwise it clears the user, both timestamps and the
	 * status, and sends ASSIGNMENTS_CHANGED with a null value so views drop the old list.
	 */
	public void resetUser() {
		if (!userid.equals("")) {
			userid = "";
			setLastFetch("");
			setLastSync("");
			if(mgrListener != null) {
				mgrListener.sendEvent(new AnnotationAdminComMgrEvent(
					mgrListener, "ASSIGNMENTS_CHANGED", null));
			}
			setStatus("");
		}
	}

	public String getUserId() {
		return userid;
	}

	public void setUserId(String id) {

		// Setting the same id again returns early, so the catalog is not re-read and no events
		// fire.
		if (userid != null && userid.equals(id))
			return;
		
		// A null id is stored as the empty string, and that empty id is still passed to
		// readUserCatalog.
		userid = id!=null?id:"";

		catalog.readUserCatalog(userid);

		UserInfo info = catalog.getUserInfo();
		
		// For a new user only the status changes. For a known user, the saved timestamps are
		// copied into the mirrors, which fires both timestamp events.
		if (info.isNewUser()){
			setStatus("New user");
		} else {
			setLastFetch(info.getLastFetch());
			setLastSync(info.getLastSync());
		}
	}

	/**
	 * Splits at the first colon. For example, "host:8181" gives url "host" and port 8181, while
	 * "host" alone gives port 8080. Integer.decode also accepts hex such as "0x1F90", and a
	 * non-numeric port throws NumberFormatException. Both services are rebuilt, and the catalog
	 * stores the new ServerInfo.
	 */
	public void setAnnotationAdminServer(String server) {
	
		ServerInfo info = new ServerInfo();
		
		if (server.contains(":")) {
			int p = server.indexOf(':');
			info.url = server.substring(0, p);
			info.port = Integer.decode(server.substring(p + 1, server.length()));
		} else {
			info.url = server;
			info.port = DEFAULT_SERVICE_PORT;
		}
		catalog.setServerInfo(info);
		annotationAdminService = new AnnotationAdminService(info.url,
				info.port);
		patientInformationService = new PatientInformationService(info.url,
				info.port);
	}

	/**
	 * Runs a full fetch, NLP, submit and cleanup cycle in one pass. This inner class's
	 * nlpServiceName field hides the manager's field, so the value captured when doFlap ran
	 * decides whether the NLP step happens.
	 */
	protected class FlapThread extends Thread {

		protected String nlpServiceName;

		public FlapThread(String nlpService) {
			this.nlpServiceName = nlpService;
		}

		@Override
		public void run() {
			try {
				UserInfo info = catalog.getUserInfo();

				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.INFO, "Receiving new assignments...");

				List<Assignment> assignments = annotationAdminService
						.getAssignments(getUserId());
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.INFO, "Fetching analytes...");

				// Analytes are fetched before the list is stored, so the catalog saved next
				// already contains the context analyte assignments that getMultipleAnalytes
				// attaches to each assignment.
				fetchAnalytes(assignments);

				info.setAssignments(assignments);

				DateFormat formater = new SimpleDateFormat();
				info.setLastFetch(formater.format(Calendar.getInstance()
						.getTime()));
				catalog.updateCatalog();

				// fulfillAssignments blocks this thread until every worker has finished. It then
				// marks Done the principal analytes of the assignments whose worker succeeded, and
				// those statuses are part of the submission below.
				if (nlpServiceName != null) {
					fulfillAssignments(assignments);
				}

				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.INFO, "Submitting assignments..."
								+ assignments.size());

				for (Assignment assignment : assignments) {
					Logger.getLogger(AnnotationAdminComMgr.class.getName())
							.log(Level.INFO,
									"SubmitAssignment=" + assignment.getName());
					List<Assignment> tAssignments = new ArrayList<Assignment>();
					tAssignments.add(assignment);
					// An assignment with context analytes submits only those; one without context
					// analytes submits only its principal analytes. Each assignment goes in its
					// own one-element list, so the server receives one submitAssignments call per
					// assignment.
					Boolean submitContextAnalytes = assignment
							.getContextAnalyteAssignments().size() > 0;
					Boolean submitPrincipalAnalytes = !submitContextAnalytes;
					Logger.getLogger(AnnotationAdminComMgr.class.getName())
							.log(Level.INFO,
									"submitPrincipalAnalytes="
											+ submitPrincipalAnalytes);
					Logger.getLogger(AnnotationAdminComMgr.class.getName())
							.log(Level.INFO,
									"submitContextAnalytes="
											+ submitContextAnalytes);
					submitAssignments(getUserId(), tAssignments,
							submitPrincipalAnalytes, submitContextAnalytes);
				}
				try {
					// Deletes the repository's whole path, not just the assignment folders, after
					// every assignment has been submitted.
					cleanupWorkDirPath();
				} catch (IOException e) {
					Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
							Level.WARNING,
							"Cannot clean up work directory. (workDir folder could not be removed)");
				}

				// Only the catalog receives the new sync time. The lastSync mirror is not set
				// here, so no LAST_SYNC_CHANGED event fires from this thread.
				info.setLastSync(formater.format(Calendar.getInstance()
						.getTime()));
				catalog.updateCatalog();
			} catch (AdminComException e) {
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.WARNING, "Sync failed");
			}

		}
	};

	/**
	 * Builds the admin service from the catalog's stored server if it has not been built yet, then
	 * starts FlapThread and returns immediately.
	 */
	public void doFlap() {
		if (this.annotationAdminService == null) {
			ServerInfo info = catalog.getServerInfo();
			this.annotationAdminService = new AnnotationAdminService(info.url,
					info.port);
		}
		FlapThread t = new FlapThread(getNLPServiceName());
		Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
				Level.INFO, "Launching new Flap Thread...");
		t.start();
	};

	/**
	 * Submits the stored assignments, deletes their folders if the submission succeeded, then
	 * downloads the next set of assignments. autoUpdateStatusToComplete is stored here but this
	 * thread does not read it.
	 */
	protected class SyncThread extends Thread {

		protected String nlpServiceName;
		protected Boolean autoUpdateStatusToComplete;

		public SyncThread(String nlpService,
				Boolean autoUpdateStatusToComplete) {
			this.nlpServiceName = nlpService;
			this.autoUpdateStatusToComplete = autoUpdateStatusToComplete;
		}

		@Override
		public void run() {
			try {
				UserInfo info = catalog.getUserInfo();

				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.INFO, "Submitting assignments...");

				// Both principal and context analytes are submitted, so everything annotated
				// locally reaches the server before any folder is deleted.
				boolean submitted = submitAssignments(info.getUserId(), info.getAssignments(),
						new Boolean(true), new Boolean(true));

				try {
					// This still sees the old assignment list, because setAssignments replaces it
					// only after this call. A failed submission keeps the folders and their
					// annotations.
					if (submitted) {
						cleanupAssignmentPath(info);
					}
				} catch (IOException e) {
					Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
							Level.WARNING,
							"Cannot clean up old project. (Project folder could not be removed)");
					if(mgrListener != null) {
						mgrListener.sendEvent(
							new AnnotationAdminComMgrEvent(
									mgrListener,
									"CANNOT_CLEAN_UP_OLD_PROJECT",
									"Cannot clean up old project. (Project folder could not be removed)"));
					}
				}

				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.INFO, "Receiving new assignments...");
				setStatus("Recieving new assignments...");
				// From here on, an AdminComException skips the event and the timestamp updates
				// below and goes straight to the catch block.
				List<Assignment> assignments = annotationAdminService
						.getAssignments(info.getUserId());

				info.setAssignments(assignments);

				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.INFO, "Fetching analytes...");
				setStatus("Fetching analytes...");
				fetchAnalytes(assignments);

				// The event carries the previous sync time, because setLastSync runs only further
				// down.
				if(mgrListener != null) {
					Logger.getLogger(AnnotationAdminComMgr.class.getName())
							.log(Level.INFO, "assignmentsChanged");
					mgrListener.sendEvent(new AnnotationAdminComMgrEvent(
						mgrListener, "ASSIGNMENTS_CHANGED", lastSync));
				}

				// Fetch and sync times are both set to the same current moment in the default
				// locale's format, then mirrored into the local fields, which fires two events,
				// and saved to the catalog.
				DateFormat formater = new SimpleDateFormat();
				info.setLastFetch(formater.format(Calendar.getInstance()
						.getTime()));
				info.setLastSync(formater.format(Calendar.getInstance()
						.getTime()));
				setLastFetch(info.getLastFetch());
				setLastSync(info.getLastSync());
				catalog.updateCatalog();

			} catch (AdminComException e) {
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.WARNING, "Sync failed");
				// The exception message becomes the status. The finally block clears the
				// in-progress flag whether the sync succeeded or failed.
				setStatus(e.getMessage());
			} finally {
				setSyncInProgressStatus(false);
			}
		}
	};

	/**
	 * Sets the in-progress flag before the thread starts, so a caller checking
	 * isSyncInProgressStatus right after this call sees true. SyncThread clears the flag when it
	 * ends.
	 */
	public void doSync(Boolean autoUpdateStatusToComplete) {
		if (this.annotationAdminService == null) {
			ServerInfo info = catalog.getServerInfo();
			this.annotationAdminService = new AnnotationAdminService(info.url,
					info.port);
		}
		setSyncInProgressStatus(true);
		SyncThread t = new SyncThread(getNLPServiceName(),
				autoUpdateStatusToComplete);
		t.start();
	};

	/**
	 * Submits the stored assignments without fetching new ones. It can first mark every principal
	 * analyte assignment Done.
	 */
	protected class SubmitAssignmentsThread extends Thread {
		protected String nlpServiceName;
		protected Boolean autoUpdateStatusToComplete;

		public SubmitAssignmentsThread(String nlpService,
				Boolean autoUpdateStatusToComplete) {
			this.nlpServiceName = nlpService;
			this.autoUpdateStatusToComplete = autoUpdateStatusToComplete;
		}

		@Override
		public void run() {
			try {
				UserInfo info = catalog.getUserInfo();
				List<Assignment> assignments = info.getAssignments();
				// With autoUpdateStatusToComplete, statuses are set to Done and saved to the catalog
				// before submitting, so the submission carries the Done status.
				if (autoUpdateStatusToComplete) {
					markAssignmentsAsDone(assignments);
				}
				// The catalog is saved before submission whether or not statuses were changed, so
				// local state is on disk even if the submission fails.
				catalog.updateCatalog();
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.INFO, "Submitting assignments...");
				boolean submitted = submitAssignments(info.getUserId(), assignments, new Boolean(
						true), new Boolean(true));

				try {
					// A failed submission keeps the folders and their annotations.
					if (submitted) {
						cleanupAssignmentPath(info);
					}

				} catch (IOException e) {
					Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
							Level.WARNING,
							"Cannot clean up old project. (Project folder could not be removed)");
					if(mgrListener != null) {
						mgrListener.sendEvent(
							new AnnotationAdminComMgrEvent(
								mgrListener, "CANNOT_CLEAN_UP_OLD_PROJECT",
									"Cannot clean up old project. (Project folder could not be removed)"));
					}
				}

				// The sync time is recorded even when submitted is false, because a failed
				// submission is reported only through the status.
				DateFormat formater = new SimpleDateFormat();
				info.setLastSync(formater.format(Calendar.getInstance()
						.getTime()));
				setLastSync(info.getLastSync());
				catalog.updateCatalog();

			} catch (Exception e) {
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.WARNING, "Sync failed");
				setStatus(e.getMessage());
			} finally {
				setSyncInProgressStatus(false);
			}
		}
	};

	/**
	 * Builds the admin service if it is missing, raises the in-progress flag, and starts
	 * SubmitAssignmentsThread.
	 */
	public void doSubmitAssignments(Boolean autoUpdateStatusToComplete) {
		if (this.annotationAdminService == null) {
			ServerInfo info = catalog.getServerInfo();
			this.annotationAdminService = new AnnotationAdminService(info.url,
					info.port);
		}
		setSyncInProgressStatus(true);
		SubmitAssignmentsThread t = new SubmitAssignmentsThread(
				getNLPServiceName(), autoUpdateStatusToComplete);
		t.start();
	}

	/**
	 * Downloads assignments and their analytes without submitting or deleting anything first. The
	 * stored list is replaced even if local annotations for the old list were never submitted.
	 */
	protected class GetAssignmentsThread extends Thread {

		protected String nlpServiceName;
		protected Boolean autoUpdateStatusToComplete;

		public GetAssignmentsThread(String nlpService,
				Boolean autoUpdateStatusToComplete) {
			this.nlpServiceName = nlpService;
			this.autoUpdateStatusToComplete = autoUpdateStatusToComplete;
		}

		@Override
		public void run() {
		
			try {
				UserInfo info = catalog.getUserInfo();

				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.INFO, "Receiving new assignments...");
				setStatus("Recieving new assignments...");
				List<Assignment> assignments = annotationAdminService
						.getAssignments(info.getUserId());
		
				// The new list is stored before the analytes are fetched. The context analyte
				// assignments that fetchAnalytes adds go into this same list object, which is
				// saved by updateCatalog below.
				info.setAssignments(assignments);
		
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.INFO, "Fetching analytes...");
				setStatus("Fetching analytes...");
				fetchAnalytes(assignments);
				
				if(mgrListener != null) {
					Logger.getLogger(AnnotationAdminComMgr.class.getName())
							.log(Level.INFO, "assignmentsChanged");
					mgrListener.sendEvent(new AnnotationAdminComMgrEvent(
						mgrListener, "ASSIGNMENTS_CHANGED", lastSync));
				}

				// Only the fetch time is updated here; the sync time stays as it was.
				DateFormat formater = new SimpleDateFormat();
				info.setLastFetch(formater.format(Calendar.getInstance()
						.getTime()));
				setLastFetch(info.getLastFetch());
				catalog.updateCatalog();

			} catch (AdminComException e) {
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.WARNING, "Sync failed");
				setStatus(e.getMessage());
			} finally {
				setSyncInProgressStatus(false);
			}
		}
	};

	/**
	 * Builds the admin service if it is missing, raises the in-progress flag, and starts
	 * GetAssignmentsThread.
	 */
	public void doGetAssignments(Boolean autoUpdateStatusToComplete) {
		if (this.annotationAdminService == null) {
			ServerInfo info = catalog.getServerInfo();
			this.annotationAdminService = new AnnotationAdminService(info.url,
					info.port);
		}
		setSyncInProgressStatus(true);
		GetAssignmentsThread t = new GetAssignmentsThread(getNLPServiceName(), 
				autoUpdateStatusToComplete);
		t.start();
	};

	/**
	 * Returns false when any submission to the server failed.
	 */
	private boolean submitAssignments(String userId,
			List<Assignment> assignments, Boolean submitPrincipalAnalytes,
			Boolean submitContextAnalytes) {

		// Each analyte's annotation file is sent first, then the whole list goes in one batch
		// call. A failure in one analyte does not stop the others, but it makes the result false.
		// An empty list makes no server call and returns true.
		boolean ok = true;
		for (Assignment assignment : assignments) {

			// The schema is read once per assignment from the file fetchAnalytes saved, and the
			// same text is passed with every analyte submission of that assignment.
			String schema = readSchema(repository.getSchemaPath(assignment));
			if (submitPrincipalAnalytes) {
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.INFO,
						"submitPrincipalAnalytes num="
								+ assignment.getAnalyteAssignments().size());
				for (AnalyteAssignment analyteAssignment : assignment
						.getAnalyteAssignments()) {
					if (!submitAnalyteAssignment(userId, schema,
							analyteAssignment)) {
						ok = false;
					}
				}
			}
			if (submitContextAnalytes) {
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.INFO,
						"submitContextAnalytes num="
								+ assignment.getContextAnalyteAssignments()
										.size());
				for (AnalyteAssignment analyteAssignment : assignment
						.getContextAnalyteAssignments()) {
					if (!submitAnalyteAssignment(userId, schema,
							analyteAssignment)) {
						ok = false;
					}
				}
			}
		}

		if (!assignments.isEmpty()) {

			try {
				annotationAdminService.submitAssignments(userId, assignments);

			} catch (AdminComException e) {
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.WARNING, "Submit assignment:" + e.getMessage());
				setStatus("Submit Assignments error:" + e.getMessage());
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * Sets one status on both the principal and the context analyte assignments, whereas
	 * markAssignmentsAsDone only touches principal ones.
	 */
	private void updateAssignmentStatus(List<Assignment> assignments,
			Assignment.Status status) {
		for (Assignment assignment : assignments) {
			for (AnalyteAssignment analyteAssignment : assignment
					.getAnalyteAssignments()) {
				analyteAssignment.setStatus(status);
			}
			for (AnalyteAssignment analyteAssignment : assignment
					.getContextAnalyteAssignments()) {
				analyteAssignment.setStatus(status);
			}
		}
	}

	/**
	 * Errors are reported through the status and the return value, never thrown. If several
	 * analytes fail, the status shows the last error.
	 */
	protected Boolean submitAnalyteAssignment(String userId, String schema,
			AnalyteAssignment analyteAssignment) {
		Boolean ok = true;

		File annotationFile = new File(repository.getAnalyteAnnotationPath(
				analyteAssignment.getAssignment(), analyteAssignment.getName(),
				analyteAssignment.getAnalyteUid()));

		// A missing or empty annotation file counts as success. A file with no annotations also
		// counts as success and makes no server call.
		if (annotationFile.length() > 0) {

			try {
				if (!hasNoAnnotations(annotationFile)) {
					setStatus("Submitting annotations and assignments...");
					annotationAdminService
							.submitAnnotations(userId, analyteAssignment,
									annotationFile, schema);
				}
			} catch (AdminComException e) {
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.WARNING, "Submit Analyte error:" + e.getMessage());
				setStatus("Submit Analyte error:" + e.getMessage());
				ok = false;
			} catch (JDOMException e) {
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.WARNING, "Submit Analyte error:" + e.getMessage());
				setStatus("Submit Analyte error:" + e.getMessage());
				ok = false;
			} catch (IOException e) {
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.WARNING, "Submit Analyte error:" + e.getMessage());
				setStatus("Submit Analyte error:" + e.getMessage());
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * Throws on XML that cannot be parsed. submitAnalyteAssignment turns that into a failed
	 * submission.
	 */
	private boolean hasNoAnnotations(File annotationFile)
			throws JDOMException, IOException {
		boolean result = true;

		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities or DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = null;
		doc = builder.build(annotationFile);
		Element root = doc.getRootElement();
		// Any other root name, or an annotations root with no children, counts as having no
		// annotations. For example, a file whose root is an empty annotations element returns true
		// and is not sent.
		if (root.getName().equals("annotations")
				&& root.getChildren().size() > 0) {
			result = false;
		}

		return result;
	}

	/**
	 * Reads the schema that fetchAnalytes saved. A missing file raises FileNotFoundException,
	 * which sets the status and returns an empty string.
	 */
	private String readSchema(String path) {
		StringBuilder builder = new StringBuilder();
		try {
			File file = new File(path);

			InputStreamReader reader = new InputStreamReader(
					new FileInputStream(file), "UTF-8");

			int i = 0;

			// Reads one char at a time as UTF-8, as saveSchema wrote it. On an IOException,
			// whatever was read so far is returned, trimmed, possibly as an empty string.
			while ((i = reader.read()) >= 0) { // -1 is EOF
				builder.append((char) i);
			}
			reader.close();
		} catch (IOException e) {
			Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
					Level.WARNING, "While reading schema:" + e.getMessage());
			setStatus("Error reading schema:" + e.getMessage());
		}
		return builder.toString().trim();
	}

	/**
	 * Each assignment is handled in its own try block, so an error in one only logs, sets the
	 * status, and moves on to the next. Nothing is thrown to the caller.
	 */
	private void fetchAnalytes(List<Assignment> assignments)
			throws AdminComException {

		for (Assignment assignment : assignments) {
			try {
			
				// The assignment folder is created before the schema and analytes are written into
				// it.
				repository.createAssignment(assignment);

				String schema = annotationAdminService
							.getSchema(assignment.getSchemaId());
					repository.saveSchema(assignment, schema);

					// This call also attaches a context analyte assignment to the assignment for
					// each patient document, so it changes the assignment that gets stored
					// afterwards.
					List<Analyte> analytes = getMultipleAnalytes(assignment);
					
					for (Analyte analyte : analytes) {
						setStatus("Fetching analytes..." + analyte.getName());
						repository.saveAnalyte(assignment, analyte);

						String path = repository.getAnalyteAnnotationPath(
								assignment, analyte.getName(), analyte.getUid());
						File file = new File(path);
						// An empty annotation file is created for every analyte. Without
						// pre-annotations it stays zero length, and submitAnalyteAssignment then
						// treats it as nothing to send.
						file.createNewFile();

						String annotations = "";
						if (fetchPreAnnotations && !analyte.getIsNew()) {
							try {
								annotations = annotationAdminService
										.getAnnotations(assignment, analyte,
												userid, 0);

								// Asks again with 1 instead of 0 when the first reply contains no
								// closing annotation tag.
								if (annotations.indexOf("</annotation>") < 0) {
									annotations = annotationAdminService
											.getAnnotations(assignment, analyte,
													userid, 1);
								}

								try {
									KnowtatorToAnnotAdminTranslator
											.convertAnnotationAdminXMLToKnowtatorXML(
													annotations, schema,
													assignment.getUsername(),
													userid, file);
								} catch (Exception ex) {
									// A conversion failure is only printed, and the file keeps
									// whatever the converter wrote before failing.
									System.out
											.println("1201280232::fail to convert Schema!");
								}
							} catch (Exception ex) {

								// Any error while fetching pre-annotations is dropped, and the
								// analyte keeps its annotation file as it was.
								annotations = "";
							}

						}
					}
			}  catch (Exception e) {
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.WARNING, "Error fetching assignment id:"
								+ assignment.getId() + "  name:"
								+ assignment.getName(), e);
				setStatus("Error fetching assignment " + assignment.getName());
			}
		}
	}

	/**
	 * Deletes the repository path recursively. Only FlapThread calls it, after all submissions.
	 */
	public void cleanupWorkDirPath() throws IOException {
		String pth = repository.getPath();

		System.out.println("Removing path: " + pth);
		File f = new File(pth);
		delete(f);
	}

	/**
	 * Deletes the folder of each assignment currently stored in the user info. Callers must run
	 * this before replacing that list, or the new assignments' folders would be deleted instead.
	 */
	private void cleanupAssignmentPath(UserInfo info) throws IOException {

		for (Assignment ass : info.getAssignments()) {

			String pth = repository.getAssignmentPath(ass);

			System.out.println("Removing assignment: " + pth);
			File f = new File(pth);
			delete(f);

		}

	}

	/**
	 * Children are deleted before their directory, because File.delete fails on a directory that
	 * is not empty. A path that does not exist is skipped. The first file that cannot be deleted
	 * throws FileNotFoundException, and the rest of the tree is left in place.
	 */
	void delete(File f) throws IOException {
		if (f.exists()) {
			if (f.isDirectory()) {
				for (File c : f.listFiles())
					delete(c);
			}
			if (!f.delete())
				throw new FileNotFoundException("Failed to delete file: " + f);
		}
	}

	/**
	 * Orders analyte assignments by their assignment's id, then by analyte id. Both are compared
	 * as strings, so "10" sorts before "9".
	 */
	private Comparator compareAnalyteAssignments = new Comparator() {

		@Override
		public int compare(Object o1, Object o2) {
			AnalyteAssignment a1 = (AnalyteAssignment) o1;
			AnalyteAssignment a2 = (AnalyteAssignment) o2;

			int v = a1.getAssignment().getId()
					.compareTo(a2.getAssignment().getId());
			if (v == 0)
				v = a1.getAnalyteId().compareTo(a2.getAnalyteId());

			return v;
		}
	};

	public String getWorkDir() {
		return workDir;
	}

	/**
	 * Creates the directory only when it is missing. The repository and catalog are built only on
	 * the first call, and later calls keep the existing ones. The workDir field is not assigned
	 * here.
	 */
	protected void setWorkDir(String workDir) throws IOException {

		File path = new File(workDir);
		if (!path.exists()) {
			path.mkdir();
		}

		if (repository == null) {
			repository = new Repository(workDir);
		}

		if (catalog == null) {
			// Goes through setCatalog, so a listener that is already registered gets
			// CATALOG_CHANGED.
			setCatalog( new Catalog(repository.getCatalog()) );
		}
	}

	public String getNLPServiceName() {
		return nlpServiceName;
	}

	public void setNLPServiceName(String nlpServiceName) {
		this.nlpServiceName = nlpServiceName;
	}

	public String getNLPBrokerUrl() {
		return nlpBrokerUrl;
	}

	public void setNLPBrokerUrl(String nlpBrokerUrl) {
		this.nlpBrokerUrl = nlpBrokerUrl;
	}

	/**
	 * Fetches one analyte by id from the admin server and parses it with the simple document
	 * parser.
	 */
	public String getSingleAnalyte(AnalyteAssignment analyteAssignment)
			throws AdminComException {
		SimpleDocumentAnalyteParser parser = new SimpleDocumentAnalyteParser();
		return parser.parseSingleAnalyte(annotationAdminService
				.getFromServer("rest/analyte/"
						+ analyteAssignment.getAnalyteId()));
	}

	/**
	 * Type 1 analytes are gathered and fetched in one request after the loop. Type 2 analytes are
	 * expanded into one context analyte per patient document from the patient information server.
	 * Any other type is skipped, and a non-numeric type throws NumberFormatException to
	 * fetchAnalytes. The returned list holds both kinds.
	 */
	public List<Analyte> getMultipleAnalytes(Assignment assignment)
			throws AdminComException {

		List<Analyte> analytes = new ArrayList<Analyte>();
		String patientInfoServerUrl = assignment.getPatientInfoServerUrl();
		Map<String, AnalyteAssignment> analyteIdToAnalyteAssignment = new HashMap<String, AnalyteAssignment>();
		Boolean isSimpleDocumentDatabase = false;
		StringBuffer sb = new StringBuffer();
		for (AnalyteAssignment analyteAssignment : assignment
				.getAnalyteAssignments()) {
			int type = Integer.parseInt(analyteAssignment.getType());
			switch (type) {
			case 1:
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.INFO, "ANALYTE_TYPE_SIMPLE_DOCUMENT");
				isSimpleDocumentDatabase = true;
				// Builds a comma-separated id list. For example, ids 12 and 15 produce "12,15" and
				// a single request to rest/analyte/12,15.
				sb.append(sb.length() == 0 ? "" : ",");
				sb.append(analyteAssignment.getAnalyteId());
				analyteIdToAnalyteAssignment.put(
						analyteAssignment.getAnalyteId(), analyteAssignment);
				break;

			case 2:
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.INFO, "ANALYTE_TYPE_PATIENT");
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.INFO, "patietnInfoServerUrl="
								+ patientInfoServerUrl);

				// When the assignment has no patient info server URL, its patient analytes add
				// nothing.
				if (patientInfoServerUrl != null) {

					String tPatientInfoServerUrl = patientInfoServerUrl;

					String prefix = "http://";

					if (tPatientInfoServerUrl.startsWith(prefix)) {
						tPatientInfoServerUrl = tPatientInfoServerUrl
								.substring(prefix.length());
					}
					String host = tPatientInfoServerUrl.substring(0,
							tPatientInfoServerUrl.lastIndexOf(":"));
					int port = Integer.parseInt(tPatientInfoServerUrl
							.substring(tPatientInfoServerUrl.lastIndexOf(":") + 1));

					patientInformationService = new PatientInformationService(host, port);

					PatientDocumentAnalyteParser parser = new PatientDocumentAnalyteParser();
					List<Analyte> tContextAnalytes = parser
							.parseMultipleAnalytes(
									patientInformationService
											.getFromServer(
													analyteAssignment.getName(),
													"document/all"),
									analyteAssignment);
					Logger.getLogger(AnnotationAdminComMgr.class.getName())
							.log(Level.INFO,
									"tContextAnalytes.size="
											+ tContextAnalytes.size());

					// Server ids are merged into these analytes before any assignment is built, so
					// each context assignment below receives the server id when one exists.
					updateTemporaryContextAnalytesWithContextAnalyteIdsIfAny(
							analyteAssignment, tContextAnalytes);

					for (Analyte tContextAnalyte : tContextAnalytes) {

						// Each patient document becomes a context analyte assignment. It is linked
						// to this assignment and carries the task, the user and the principal
						// analyte id of the patient analyte assignment.
						AnalyteAssignment contextAnalyteAssignment = new AnalyteAssignment(
								"0");
						contextAnalyteAssignment.setAnalyte(tContextAnalyte);
						contextAnalyteAssignment.setAnalyteId(""
								+ tContextAnalyte.getId());
						contextAnalyteAssignment.setAnalyteUid(tContextAnalyte
								.getUid());
						contextAnalyteAssignment.setName(tContextAnalyte
								.getName());
						contextAnalyteAssignment.setAssignment(assignment);
						contextAnalyteAssignment.setTaskId(assignment.getTaskId());
						contextAnalyteAssignment.setUserId(assignment.getUserId());
						contextAnalyteAssignment.setPrincipalAnalyteId(analyteAssignment.getPrincipalAnalyteId());
						String path = repository.getAnalyteFilePath(assignment,
								tContextAnalyte);
						contextAnalyteAssignment.setFilename(path);

						assignment
								.addContextAnalyteAssignment(contextAnalyteAssignment);

						analytes.add(tContextAnalyte);
					} // for(Analyte tContextAnalyte:tContextAnalytes) {
				}

				break;
			}
		}
		// All simple document analytes come back from one request, and each is matched to its
		// assignment through the map keyed by analyte id.
		if (isSimpleDocumentDatabase) {
			SimpleDocumentAnalyteParser parser = new SimpleDocumentAnalyteParser();

			List<Analyte> tAnalytes = parser
					.parseMultipleAnalytes(annotationAdminService
							.getFromServer("rest/analyte/" + sb.toString()));

			for (Analyte tAnalyte : tAnalytes) {

				// The key is the parsed id turned into a string, so it matches only if the
				// assignment's analyte id is written the same way. For example, an id of 12 looks
				// up "12".
				AnalyteAssignment analyteAssignment = analyteIdToAnalyteAssignment
						.get(""+tAnalyte.getId());
				analyteAssignment.setAnalyte(tAnalyte);
				analyteAssignment.setAnalyteId("" + tAnalyte.getId());
				analyteAssignment.setAnalyteUid(tAnalyte.getUid());
				analyteAssignment.setName(tAnalyte.getName());
				analyteAssignment.setAssignment(assignment);
				analyteAssignment.setTaskId(assignment.getTaskId());
				analyteAssignment.setUserId(assignment.getUserId());
				analyteAssignment.setPrincipalAnalyteId(analyteAssignment.getPrincipalAnalyteId());
				String path = repository.getAnalyteFilePath(assignment, tAnalyte);
				analyteAssignment.setFilename(path);

				analytes.add(tAnalyte);

			}

		} // if(isSimpleDocumentDatabase) {

		return analytes;
	}

	/**
	 * Asks the server which of the freshly parsed context analytes it already knows. Each match by
	 * uid gets the server id and is marked not new, which lets fetchAnalytes download its existing
	 * annotations. Unmatched analytes stay new.
	 */
	protected void updateTemporaryContextAnalytesWithContextAnalyteIdsIfAny(
			AnalyteAssignment principalAnalyteAssignment,
			List<Analyte> tContextAnalytes) throws AdminComException {
		List<Analyte> contextAnalytes = annotationAdminService
				.getContextAnalytesIfAny(principalAnalyteAssignment,
						tContextAnalytes);
		for (Analyte contextAnalyte : contextAnalytes) {
			for (Analyte tContextAnalyte : tContextAnalytes) {
				if (tContextAnalyte.getUid().compareTo(contextAnalyte.getUid()) == 0) {
					tContextAnalyte.setId(contextAnalyte.getId());
					tContextAnalyte.setIsNew(false);
					break;
				}
			}
		}
	}

	/**
	 * Starts one worker thread per assignment, with no limit on how many run at once. Each worker
	 * runs the NLP service on that assignment's folder. The calling thread blocks until every
	 * worker has counted down the latch.
	 */
	protected void fulfillAssignments(List<Assignment> assignments) {
	
		// each worker counts down once when it finishes
		CountDownLatch endLatch = new CountDownLatch(assignments.size());
	
		List<FLAPClientWorker> workers = new ArrayList<FLAPClientWorker>();
		// Launch Threads to failfill each assignment.
		for (Assignment assignment : assignments) {
			// Worker i belongs to assignment i, and the loop after the wait relies on that order.
			FLAPClientWorker worker = new FLAPClientWorker(repository.getAssignmentPath(assignment), getNLPBrokerUrl(),
					getNLPServiceName(), endLatch, fakeAnnotations, this.userid);
			workers.add(worker);
			Thread t = new Thread(worker);
			t.start();
		}
	
		try {
			endLatch.await();
			// Principal analyte assignments are marked Done only after all workers have finished,
			// and only in the assignments whose worker succeeded. If the wait is interrupted,
			// nothing is marked.
			for (int i = 0; i < assignments.size(); i++) {
				if (workers.get(i).succeeded) {
					markAssignmentsAsDone(assignments.subList(i, i + 1));
				}
			}
		} catch (InterruptedException e) {
			Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
					Level.WARNING, "NLP FLAP Client workers interrupted.", e);
		}
	}

	/**
	 * Marks only principal analyte assignments Done; context analyte assignments keep their
	 * status.
	 */
	protected void markAssignmentsAsDone(List<Assignment> assignments) {
		for (Assignment assignment : assignments) {
			for (AnalyteAssignment analyteAssignment : assignment
					.getAnalyteAssignments()) {
				analyteAssignment.setStatus(Assignment.Status.Done);
			}
		}
	}

	@Override
	public void finalize() {
	}

	/**
	 * Runs the NLP service, or the canned output, over one assignment folder. It reports the
	 * outcome through succeeded and the shared latch.
	 */
	protected class FLAPClientWorker implements Runnable {

		protected String workDir;
		protected String nlpBrokerUrl;
		protected String nlpServiceName;
		protected CountDownLatch endLatch;
		protected Boolean fakeData = false;
		protected String userid;
		/**
		 * Read by fulfillAssignments after await returns. The latch's countDown and await make
		 * this write visible to that thread.
		 */
		protected boolean succeeded = false;

		public FLAPClientWorker(String workDir, String nlpBrokerUrl,
				String nlpServiceName, CountDownLatch endLatch,
				Boolean fakeData, String userid) {
			this.workDir = workDir;
			this.nlpBrokerUrl = nlpBrokerUrl;
			this.nlpServiceName = nlpServiceName;
			this.endLatch = endLatch;
			this.fakeData = fakeData;
			this.userid = userid;
		}

		/**
		 * countDown sits in the finally block, so the latch reaches zero even when doWork throws.
		 * In that case succeeded stays false.
		 */
		@Override
		public void run() {
			try {
				doWork();
				succeeded = true;
			} catch (IOException e) {
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.WARNING, "NLP FLAP Service failed");
			} finally {
				endLatch.countDown();
			}

		}

		protected void doWork() throws IOException {

			String msg = "Launching FLAP Service " + nlpServiceName + " on work directory " + workDir;
			System.out.println(msg);
			Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
					Level.INFO, msg);
			// Whether the directory exists is only logged. Processing goes on either way.
			File path = new File(workDir);
			if (!path.exists()) {
				String msg2 = "Work Directory " + workDir + " Does not exist";
				System.out.println(msg2);
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.INFO, msg2);
			} else {
				String  msg2 = "Work Directory " + workDir + " exists";
				System.out.println(msg2);
				Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
						Level.INFO, msg2);
			}

			if (fakeData) {

				File savedDir = new File(workDir + File.separatorChar + "saved");

				// Each file already in the saved folder is rewritten in place, so the fake output
				// matches the files fetchAnalytes created.
				File[] annotationFiles = savedDir.listFiles();

				for (int i = 0; i < annotationFiles.length; i++) {

					File annotationFile = annotationFiles[i];
					String fileName = annotationFile.getAbsolutePath();

					Logger.getLogger(AnnotationAdminComMgr.class.getName())
							.log(Level.INFO,
									"Faking Service output for annotationFile "
											+ fileName);

					// FileWriter truncates the file first. A service name that matches neither
					// case below leaves the file empty, which later counts as having no
					// annotations.
					PrintWriter writer = new PrintWriter(new BufferedWriter(
							new FileWriter(annotationFile)));

					// The service name is compared ignoring case, so "nlpallergies" also matches.
					if (nlpServiceName.compareToIgnoreCase("NLPAllergies") == 0) {
						System.out.println("ALERGIES BRAD");
						writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?><annotations textSource=\"TBD\">");
						writer.println("<annotation><mention id=\"NLP_Instance_1\" /><annotator id=\""+userid+"\" /><span start=\"0\" end=\"4\" /><spannedText>Four</spannedText><creationDate>Fri Jul 27 10:38:18 MDT 2012</creationDate><processed>false</processed><adjudication_status>EXCLUDED</adjudication_status></annotation>");
						writer.println("<classMention id=\"NLP_Instance_1\"><mentionClass id=\"Test\">Four</mentionClass></classMention>");
						writer.println("</annotations>");
					} else if (nlpServiceName
							.compareToIgnoreCase("NLPSymptoms") == 0) {
						writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?><annotations textSource=\"TBD\">");
						writer.println("<annotation><mention id=\"NLP_Instance_6\" /><annotator id=\""+userid+"\" /><span start=\"27\" end=\"30\" /><spannedText>ago</spannedText><creationDate>Fri Jul 27 10:38:18 MDT 2012</creationDate><processed>false</processed><adjudication_status>EXCLUDED</adjudication_status></annotation>");
						writer.println("<classMention id=\"NLP_Instance_6\"><mentionClass id=\"Symptom\"><stringSlotMentionValue value=\"ago\"/></mentionClass><hasSlotMention id=\"slotMention_1\"/><hasSlotMention id=\"slotMention_2\"/><hasSlotMention id=\"slotMention_3\"/></classMention>");
						writer.println("<stringSlotMention id=\"slotMention_1\"><mentionSlot id=\"cuis\"/><stringSlotMentionValue value=\"XYZ\"/></stringSlotMention>");
						writer.println("<stringSlotMention id=\"slotMention_7\"><mentionSlot id=\"semanticCategories\"/><stringSlotMentionValue value=\"semCatXYZ\"/></stringSlotMention>");
						writer.println("<stringSlotMention id=\"slotMention_8\"><mentionSlot id=\"organSystem\"/><stringSlotMentionValue value=\"orgSysXYZ\"/></stringSlotMention>");
						writer.println("<stringSlotMention id=\"slotMention_2\"><mentionSlot id=\"contextLeft\"/><stringSlotMentionValue value=\" years \"/></stringSlotMention>");
						writer.println("<stringSlotMention id=\"slotMention_3\"><mentionSlot id=\"contextRight\"/><stringSlotMentionValue value=\" our \"/></stringSlotMention>");
						writer.println("<annotation><mention id=\"NLP_Instance_7\" /><annotator id=\""+userid+"\" /><span start=\"31\" end=\"34\" /><spannedText>our</spannedText><creationDate>Fri Jul 27 10:38:18 MDT 2012</creationDate><processed>false</processed><adjudication_status>EXCLUDED</adjudication_status></annotation>");
						writer.println("<classMention id=\"NLP_Instance_7\"><mentionClass id=\"Symptom\"/><stringSlotMentionValue value=\"our\"/><hasSlotMention id=\"slotMention_4\"/><hasSlotMention id=\"slotMention_5\"/><hasSlotMention id=\"slotMention_6\"/></classMention>");
						writer.println("<stringSlotMention id=\"slotMention_4\"><mentionSlot id=\"cuis\"/><stringSlotMentionValue value=\"ABCD\"/></stringSlotMention>");
						writer.println("<stringSlotMention id=\"slotMention_9\"><mentionSlot id=\"semanticCategories\"/><stringSlotMentionValue value=\"semCatXYZ\"/></stringSlotMention>");
						writer.println("<stringSlotMention id=\"slotMention_10\"><mentionSlot id=\"organSystem\"/><stringSlotMentionValue value=\"orgSysXYZ\"/></stringSlotMention>");
						writer.println("<stringSlotMention id=\"slotMention_5\"><mentionSlot id=\"contextLeft\"/><stringSlotMentionValue value=\" ago \"/></stringSlotMention>");
						writer.println("<stringSlotMention id=\"slotMention_6\"><mentionSlot id=\"contextRight\"/><stringSlotMentionValue value=\" forefathers \"/></stringSlotMention>");
						writer.println("</annotations>");
					}
					writer.close();
				}
			} else {
				// Real mode reads workDir/corpus and writes results into workDir/saved. A failure
				// is printed and thrown on, so the assignment is not marked Done.
				try {
					String outputDirectory = new StringBuilder()
							.append(this.workDir).append("/").append("saved")
							.toString();

					// The listener writes results into workDir/saved, limited to the types in
					// nlpServiceOutputTypes. Those are the annotation files that
					// submitAnalyteAssignment later reads.
					KnowtatorListener listener = new KnowtatorListener(outputDirectory, null, nlpServiceOutputTypes, true);
					String  msg2 = "Listener created";
					System.out.println(msg2);
					Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
							Level.INFO, msg2);
					 
					// The client sends each document found under workDir/corpus to the configured
					// broker and endpoint. run returns after the collection has been processed.
					Client myClient = new Client(new UimaAsBaseCallbackListener[0]);
					myClient.setBrokerURL(this.nlpBrokerUrl);
					myClient.setEndpoint(this.nlpServiceName);
					myClient.addUABListener(listener);
					String  msg3 = "Client created";
					System.out.println(msg3);
					Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
							Level.INFO, msg3);

					myClient.run(CollectionReaderFactory.generateFileSubReader(
							new StringBuilder().append(this.workDir)
									.append("/").append("corpus").toString(),
							false, new String[0]), new UimaAsBaseCallbackListener[0]);
					String  msg4 = "Client RUN finished";
					System.out.println(msg4);
					Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(
							Level.INFO, msg4);

				} catch (Exception e) {
					e.printStackTrace();
					throw new IOException(e);
				}

			}
		}
	}

	public Boolean getFetchPreAnnotations() {
		return fetchPreAnnotations;
	}

	public void setFetchPreAnnotations(Boolean fetchPreAnnotations) {
		this.fetchPreAnnotations = fetchPreAnnotations;
	}

	public Boolean getFakeAnnotations() {
		return this.fakeAnnotations;
	}

	public void setFakeAnnotations(Boolean fakeAnnotations) {
		this.fakeAnnotations = fakeAnnotations;
	}

	public String[] getNLPServiceOutputTypes() {
		return this.nlpServiceOutputTypes;
	}

	/**
	 * Splits on commas without trimming. For example, "a.B, c.D" gives "a.B" and " c.D", while
	 * "a,,b" gives two entries because StringTokenizer skips empty tokens.
	 */
	public void setNLPServiceOutputTypes(String nlpServiceOutputTypes) {

		List<String> types = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(nlpServiceOutputTypes, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			types.add(token);
		}
		String[] typesArray = new String[types.size()];
		for (int i = 0; i < types.size(); i++) {
			typesArray[i] = types.get(i);
		}
		this.nlpServiceOutputTypes = typesArray;

	}

	public Catalog getCatalog() {
		return this.catalog;
	}
	
	/**
	 * Stores the catalog and fires CATALOG_CHANGED when a listener is set. During construction no
	 * listener is registered yet.
	 */
	public void setCatalog(Catalog catalog) {
		this.catalog = catalog;
		if(mgrListener != null) {
			Logger.getLogger(AnnotationAdminComMgr.class.getName())
					.log(Level.INFO, "setCatalog");
			mgrListener.sendEvent(new AnnotationAdminComMgrEvent(
					mgrListener, "CATALOG_CHANGED", null));
		}
	}

	public String getLastFetch() {
		return lastFetch;
	}

	protected void setLastFetch(String lastFetch) {
		this.lastFetch = lastFetch;
		if(mgrListener != null) {
			Logger.getLogger(AnnotationAdminComMgr.class.getName())
					.log(Level.INFO, "setLastFetch");
			mgrListener.sendEvent(new AnnotationAdminComMgrEvent(
					mgrListener, "LAST_FETCH_CHANGED", lastFetch));
		}
	}

	public String getLastSync() {
		return lastSync;
	}

	protected void setLastSync(String lastSync) {
		this.lastSync = lastSync;
		if(mgrListener != null) {
			Logger.getLogger(AnnotationAdminComMgr.class.getName())
					.log(Level.INFO, "setLastSync");
			mgrListener.sendEvent(new AnnotationAdminComMgrEvent(
					mgrListener, "LAST_SYNC_CHANGED", lastSync));
		}
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Background threads call this too. The event is sent on whichever thread calls it, so the
	 * listener must cope with calls from outside its own thread.
	 */
	protected void setStatus(String status) {
		this.status = status;
		if(mgrListener != null) {
			Logger.getLogger(AnnotationAdminComMgr.class.getName())
					.log(Level.INFO, "setStatus");
			mgrListener.sendEvent(new AnnotationAdminComMgrEvent(
					mgrListener, "STATUS_CHANGED", status));
		}
	}

	
	public boolean isSyncInProgressStatus() {
		return syncInProgressStatus;
	}

	/**
	 * The flag is sent as the text "true" or "false".
	 */
	protected void setSyncInProgressStatus(boolean syncInProgressStatus) {
		this.syncInProgressStatus = syncInProgressStatus;
		if (mgrListener != null) {
			Logger.getLogger(AnnotationAdminComMgr.class.getName()).log(Level.INFO, "setSyncInProgressStatus");
			mgrListener.sendEvent(new AnnotationAdminComMgrEvent(mgrListener,  "SYNC_IN_PROGRESS_STATUS_CHANGED", syncInProgressStatus?"true":"false"));
		}
		
	}

	public AnnotationAdminComMgrEventListener getAnnotationAdminComMgrEventListener() {
		return mgrListener;
	}
	
	/**
	 * The listener gets only the events fired after this call. Nothing that happened earlier is
	 * replayed.
	 */
	public void setAnnotationAdminComMgrEventListener(AnnotationAdminComMgrEventListener mgrListener) {
		Logger.getLogger(AnnotationAdminComMgr.class.getName())
				.log(Level.INFO, "setView");
		this.mgrListener = mgrListener;
	}

}
