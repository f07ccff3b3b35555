package gov.va.vinci.annotationAdmin.integration.services;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultHttpClient;

public class PatientInformationService
{

  public final int RESPONSE_OK = 200;
  public final String SERVICE = "patient/";
  HttpHost host;

  /**
   * Create the service and configure it with the URL where the server resides.
   * @param url 
   * @param port 
   */
  public PatientInformationService(String url, int port)
  {
    host = new HttpHost(url, port, "http");
  }

  /**
   * Get a patient's information, such as "document/all", as an InputStream to be parsed
   *
   * @param patientId - the patient
   * @param request - Service request
   * @return
   */
  public InputStream getFromServer(String patientId, String request) throws AdminComException
  {
    try {
      HttpClient httpClient = new DefaultHttpClient();
      URI uri = URIUtils.createURI("http", host.getHostName(), host.getPort(), SERVICE + patientId + "/" + request, null, null);
      HttpResponse response = httpClient.execute(new HttpGet(uri));
      if (response.getStatusLine().getStatusCode() != RESPONSE_OK) {
        throw new AdminComException("Patient information server error: " + response.getStatusLine().getReasonPhrase());
      }
      return response.getEntity().getContent();
    } catch (URISyntaxException ex) {
      Logger.getLogger(PatientInformationService.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
      throw new AdminComException(ex.getLocalizedMessage(), ex);
    } catch (AdminComException ex) {
      throw ex;
    } catch (IOException ex) {
      Logger.getLogger(PatientInformationService.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
      throw new AdminComException(ex.getLocalizedMessage(), ex);
    }
  }
}
