package gov.va.vinci.annotationAdmin.integration;

import java.util.EventListener;

/**
 * Implemented by the host annotation tool and handed to
 * AnnotationAdminComMgr.setAnnotationAdminComMgrEventListener.
 */
public interface AnnotationAdminComMgrEventListener extends EventListener {

	public void sendEvent(AnnotationAdminComMgrEvent event);
}
