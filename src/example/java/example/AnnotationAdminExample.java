package example;

import gov.va.vinci.annotationAdmin.integration.AnnotationAdminComMgr;
import gov.va.vinci.annotationAdmin.integration.AnnotationAdminComMgrEvent;
import gov.va.vinci.annotationAdmin.integration.AnnotationAdminComMgrEventListener;
import gov.va.vinci.annotationAdmin.integration.model.AnalyteAssignment;

import java.util.Arrays;
import java.util.List;

/**
 * Plays a host annotation tool's part: runs one job of AnnotationAdminComMgr on a work folder and
 * prints the events it reports.
 * 
 * Usage: workDir userId get|submit|sync|flap|single [server=host:port] [pre] [service=NAME] [fake]
 */
public class AnnotationAdminExample {

	public static void main(String[] args) throws Exception {
		List<String> options = Arrays.asList(args).subList(3, args.length);
		AnnotationAdminComMgr mgr = new AnnotationAdminComMgr(args[0]);
		mgr.setAnnotationAdminComMgrEventListener(new AnnotationAdminComMgrEventListener() {
			public void sendEvent(AnnotationAdminComMgrEvent event) {
				System.out.println("event " + event.getName() + ": " + event.getValue());
			}
		});
		for (String option : options) {
			if (option.startsWith("server=")) {
				mgr.setAnnotationAdminServer(option.substring("server=".length()));
			} else if (option.startsWith("service=")) {
				mgr.setNLPServiceName(option.substring("service=".length()));
			}
		}
		mgr.setFetchPreAnnotations(options.contains("pre"));
		mgr.setFakeAnnotations(options.contains("fake"));
		mgr.setUserId(args[1]);

		String command = args[2];
		if (command.equals("get")) {
			mgr.doGetAssignments(false);
		} else if (command.equals("submit")) {
			mgr.doSubmitAssignments(true);
		} else if (command.equals("sync")) {
			mgr.doSync(false);
		} else if (command.equals("flap")) {
			// The batch runs in a thread of its own; the program ends when it has finished.
			mgr.doFlap();
		} else if (command.equals("single")) {
			AnalyteAssignment first = mgr.getCatalog().getUserInfo().getAssignments().get(0).getAnalyteAssignments().get(0);
			System.out.println(first.getName() + ": " + mgr.getSingleAnalyte(first));
		}
		while (mgr.isSyncInProgressStatus()) {
			Thread.sleep(100);
		}
	}
}
