/*
 * Checked exception for failures talking to the annotation admin server; it can carry the
 * underlying cause.
 */
package gov.va.vinci.annotationAdmin.integration.services;

import java.io.IOException;

public class AdminComException extends IOException
{

  public AdminComException(String message)
  {
    super(message);
  }

  public AdminComException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
