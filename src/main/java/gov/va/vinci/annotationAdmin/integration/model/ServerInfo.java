package gov.va.vinci.annotationAdmin.integration.model;

/**
 *Contains information regarding server connection including, url,
 * server port.
 */
public class ServerInfo {
  
  /**
   * Getserverinfo fills these with localhost and 8080 before reading the catalog.
   */
  public String url;
  public int port;
}
