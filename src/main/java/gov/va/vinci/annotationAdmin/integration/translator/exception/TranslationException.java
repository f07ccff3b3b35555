package gov.va.vinci.annotationAdmin.integration.translator.exception;

/**
 * Annotations that cannot be translated between the Knowtator and the annotation admin formats.
 */
public class TranslationException extends Exception {

	private static final long serialVersionUID = 1L;

	public TranslationException(String message) {
		super(message);
	}

	public TranslationException(String message, Throwable cause) {
		super(message, cause);
	}
}
