package gov.va.vinci.annotationAdmin.integration.translator.knowtator.model;

import java.text.SimpleDateFormat;

public class DateUtil {

	/**
	 * A new format each call, because SimpleDateFormat is not thread-safe.
	 */
	public static SimpleDateFormat getAnnotationAdminSDF() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	}
}
