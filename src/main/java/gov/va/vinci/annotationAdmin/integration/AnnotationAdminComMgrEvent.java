package gov.va.vinci.annotationAdmin.integration;

import java.util.EventObject;

/**
 * What AnnotationAdminComMgr tells its listener: an event name such as STATUS_CHANGED and its
 * value, which may be null.
 */
public class AnnotationAdminComMgrEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public AnnotationAdminComMgrEvent(Object source, String name, String value) {
		super(source);
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
