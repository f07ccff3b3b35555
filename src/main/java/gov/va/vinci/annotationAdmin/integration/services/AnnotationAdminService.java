/*
 * Client for an HTTP REST annotation service. It builds request paths under SERVICE and sends GETs
 * and PUTs to the configured host. Each GET response stream goes to a parser class, which turns it
 * into assignments, a schema name, annotations or context analytes. connect fills the shared
 * context with a preemptive basic-auth cache and credentials, and getFromServer and sendToServer
 * pass that context with each request, so connect is expected to run first. Credentials are scoped
 * to the host and port current when connect ran. Any status other than 200, and any URI or I/O
 * failure, surfaces as AdminComException.
 */
package gov.va.vinci.annotationAdmin.integration.services;

import gov.va.vinci.annotationAdmin.integration.model.Analyte;
import gov.va.vinci.annotationAdmin.integration.model.AnalyteAssignment;
import gov.va.vinci.annotationAdmin.integration.model.Assignment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

public class AnnotationAdminService
{

  /**
   * Only exactly 200 counts as success; any other status, including 201 or 204, makes the request
   * methods throw.
   */
  public final int RESPONSE_OK = 200;
  /**
   * Prefixed to every request path, so getAssignments("bob") requests
   * annotation-ws/rest/assignment/bob on the host.
   */
  public final String SERVICE = "annotation-ws/";
  public final String GET_CONTEXT_ANALYTE = "rest/analyteIdByContextElementId/";
  public final String GET_ASSIGNMENT = "rest/assignment/";
  public final String GET_ASSIGNMENT_ITEM = "rest/analyte/";
  public final String GET_SCHEMA = "rest/schema/";
  public final String GET_ANNOTATION = "rest/annotation/";
  /**
   * Same path as GET_ASSIGNMENT; the server tells reading from submitting by the HTTP method (GET
   * versus PUT).
   */
  public final String PUT_ASSIGNMENT = "rest/assignment/";
  public final String PUT_ANNOTATION = "rest/annotation/";
  /**
   * Read on every request, so setServerURL affects all later calls.
   */
  HttpHost host;
  /**
   * Null until connect runs; holds the auth cache and credentials provider reused by later
   * requests.
   */
  BasicHttpContext context;

  /**
   * Create the service and configure it with the URL where the server resides.
   * @param url 
   * @param port 
   */
  public AnnotationAdminService(String url, int port)
  {
    // The scheme is fixed to plain http, for this host and every request URI built later.
    host = new HttpHost(url, port, "http");
  }

  /**
   * Reset the URL of the server
   * @param url 
   * @param port 
   */
  public void setServerURL(String url, int port)
  {
    host = new HttpHost(url, port, "http");
  }

  /**
   * Request the list of assignments for the current annotator
   * @param user
   * @return 
   */
  public List<Assignment> getAssignments(String user) throws AdminComException
  {
    AssignmentsParser parser = new AssignmentsParser();
    // The user is appended to the path as given, with no encoding here.
    return parser.parseAssignments(getFromServer(GET_ASSIGNMENT + user));
  }

  /**
   * Request the name of the schema used for the annotation
   * @param schemaId
   * @return
   * @throws AdminComException 
   */
  public String getSchema(String schemaId) throws AdminComException
  {
    SchemaParser parser = new SchemaParser();
    return parser.parse(getFromServer(GET_SCHEMA + schemaId));
  }

  /**
   * The query string is built into the request text passed to getFromServer. For example, analyte
   * 7, task 3, type 0 and user u1 give
   * rest/annotation/?analyteId=7&taskId=3&annotationType=0&currentUserId=u1&userIds=u1. With any
   * other type the userIds parameter is left off. Values are not URL-encoded here.
   */
  public String getAnnotations(Assignment assignment, Analyte analyte, String currentUserId, int annotationType) throws AdminComException
  {
    StringBuffer sb = new StringBuffer();
    sb.append(GET_ANNOTATION);
    sb.append("?");    
    sb.append("analyteId=" + analyte.getId());
    sb.append("&");
    sb.append("taskId=" + assignment.getTaskId());
    sb.append("&");
    sb.append("annotationType=" + annotationType);
    sb.append("&");
    sb.append("currentUserId=" + currentUserId);
    // annotation type 0 restricts the result to the current user's own annotations
    if(annotationType == 0) {
      sb.append("&"); 
      sb.append("userIds=" + currentUserId); 
    }
    SimpleDocumentAnalyteParser parser = new SimpleDocumentAnalyteParser();
    return parser.parseAnnotation(getFromServer(sb.toString()));
  }

  /**
   * Send the annotations to the service
   *
   * @param user
   * @param analyteAssignment
   * @param annotationFile
   * @param schema
   */
  public void submitAnnotations(String user, AnalyteAssignment analyteAssignment, File annotationFile, String schema) throws AdminComException
  {
      // The producer is run twice by sendToServer, once for logging and once for the PUT body, so
      // it must be able to write its content more than once.
      sendToServer(PUT_ANNOTATION + user,
            new AssignmentsParser().getAnnotationsContentProducer(analyteAssignment, annotationFile, schema));

  }

  public void submitAssignments(String user, List<Assignment> assignments) throws AdminComException
  {
    sendToServer(PUT_ASSIGNMENT + user, new AssignmentsParser().getAssignmentsContentProcuder(assignments));

  }

  /**
   * Create a HTTP Contexct and authorize user and password
   *
   * @param user
   * @param password
   */
  public void connect(String user, String password)
  {
    // This client is used only for the priming requests below; later calls create their own
    // clients and share only the context.
    DefaultHttpClient client = new DefaultHttpClient();
    client.getCredentialsProvider().setCredentials(
            new AuthScope(host.getHostName(), host.getPort()),
            new UsernamePasswordCredentials(user, password));
    // Putting a BasicScheme in the auth cache for the host makes the client send the Authorization
    // header up front instead of waiting for a 401 challenge.
    AuthCache authCache = new BasicAuthCache();
    BasicScheme basicAuth = new BasicScheme();
    authCache.put(host, basicAuth);

    context = new BasicHttpContext();
    context.setAttribute(ClientContext.AUTH_CACHE, authCache);
    // Every later request runs in this context, so it sends these credentials too.
    context.setAttribute(ClientContext.CREDS_PROVIDER, client.getCredentialsProvider());
    HttpGet request = new HttpGet("/");
    HttpResponse response;
    // Three GETs of the server root are tried. Each failure is only logged, so connect never
    // throws and bad credentials are not reported here; they show up as errors on later calls.
    for (int i = 0; i < 3; i++) {
      try {
        response = client.execute(host, request, context);
        HttpEntity entity = response.getEntity();
        // Consuming the entity releases the connection, so the next attempt on the same client can
        // reuse it.
        EntityUtils.consume(entity);
      } catch (ClientProtocolException ex) {
        Logger.getLogger(AnnotationAdminService.class.getName()).log(Level.SEVERE, null, ex);
      } catch (IOException ex) {
        Logger.getLogger(AnnotationAdminService.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
  }

  /**
   * Get content from a server using a Http request and converting the output to an InputStream
   * to be parsed
   *
   * @param request - Service request
   * @return
   */
  public InputStream getFromServer(String request) throws AdminComException
  {
    try {
      // A new client is created per call. On success it is not shut down, because the returned
      // stream is still read through its connection.
      HttpClient httpClient = new DefaultHttpClient();
      URI uri = URIUtils.createURI("http", host.getHostName(), host.getPort(), SERVICE + request, null, null);
      HttpGet httpGet = new HttpGet(uri);
      HttpResponse response = httpClient.execute(httpGet, context);
      System.out.println("\nrequest: [" + request + "]");
      int code = response.getStatusLine().getStatusCode();
      if (code != RESPONSE_OK) {
        System.out.println("ERROR:: 1201280209::annotation-admin server returned error message: " + response.getStatusLine().getStatusCode());
        // Closing the connection manager before throwing, since no stream is handed back on this
        // path.
        httpClient.getConnectionManager().shutdown();
        throw new AdminComException("Server communication error: " + response.getStatusLine().getReasonPhrase());
      }
      System.out.println("SUCCESS:: 1201280209::annotation-admin server returned " + response.getStatusLine().getStatusCode());
      HttpEntity entity = response.getEntity();
      if (entity == null) {
        // A response without a body returns null rather than an empty stream, and callers pass it
        // straight to their parser.
        return null;
      }
      return entity.getContent();
    } catch (URISyntaxException ex) {
      Logger.getLogger(AnnotationAdminService.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
      throw new AdminComException(ex.getLocalizedMessage(), ex);
    } catch (ClientProtocolException ex) {
      Logger.getLogger(AnnotationAdminService.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
      throw new AdminComException(ex.getLocalizedMessage(), ex);
    } catch (IOException ex) {
      Logger.getLogger(AnnotationAdminService.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
      throw new AdminComException(ex.getLocalizedMessage(), ex);
    }
  }

  /**
   * Get content from a server using a Http request and converting the output to an InputStream
   * to be parsed
   *
   * @param request - Service request
   * @return
   */
  private InputStream getFromPatientInformationServer(String request) throws AdminComException
  {
    try {
      HttpClient httpClient = new DefaultHttpClient();
      URI uri = URIUtils.createURI("http", host.getHostName(), host.getPort(), SERVICE + request, null, null);
      HttpGet httpGet = new HttpGet(uri);
      // Runs without the shared context, so the credentials set by connect are not sent with this
      // request. Unlike getFromServer, the client is not shut down before throwing on an error
      // status.
      HttpResponse response = httpClient.execute(httpGet);
      System.out.println("\nrequest: [" + request + "]");
      int code = response.getStatusLine().getStatusCode();
      if (code != RESPONSE_OK) {
        System.out.println("ERROR:: 1201280209::annotation-admin server returned error message: " + response.getStatusLine().getStatusCode());
        throw new AdminComException("Server communication error: " + response.getStatusLine().getReasonPhrase());
      }
      System.out.println("SUCCESS:: 1201280209::annotation-admin server returned " + response.getStatusLine().getStatusCode());
      HttpEntity entity = response.getEntity();
      if (entity == null) {
        return null;
      }
      return entity.getContent();
    } catch (URISyntaxException ex) {
      Logger.getLogger(AnnotationAdminService.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
      throw new AdminComException(ex.getLocalizedMessage(), ex);
    } catch (ClientProtocolException ex) {
      Logger.getLogger(AnnotationAdminService.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
      throw new AdminComException(ex.getLocalizedMessage(), ex);
    } catch (IOException ex) {
      Logger.getLogger(AnnotationAdminService.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
      throw new AdminComException(ex.getLocalizedMessage(), ex);
    }
  }

  /**
   * Send HTTP request to server with the command and the producer of the XML document or XML fragment
   * to perform the command
   * 
   * @param command
   * @param producer 
   */
  private void sendToServer(String command, ContentProducer producer) throws AdminComException
  {
    try {
      HttpClient httpClient = new DefaultHttpClient();
      URI uri = URIUtils.createURI("http", host.getHostName(), host.getPort(), SERVICE + command, null, null);
      EntityTemplate entity = new EntityTemplate(producer);
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      // The body is written once into memory only to log it at FINE level, and the same entity is
      // written again when the PUT runs. os.toString decodes with the platform default charset.
      entity.writeTo(os);
      String msg = os.toString();
      Logger.getLogger(AnnotationAdminService.class.getName()).log(Level.FINE, "SEND TO SERVER: " + msg);

      HttpPut httpPut = new HttpPut(uri);
      httpPut.setEntity(entity);
      // execute the request
      HttpResponse response = httpClient.execute(httpPut, context);
      // Shut down right after the response arrives; only the status line is read afterwards, and
      // no body is consumed.
      httpClient.getConnectionManager().shutdown();
      if(response.getStatusLine().getStatusCode() != RESPONSE_OK) {
        System.out.println("Error with " + SERVICE + command + ": " + response.getStatusLine());
        throw new AdminComException("Server communication error: " + response.getStatusLine().getReasonPhrase());
      }
    } catch (URISyntaxException e) {
      Logger.getLogger(AnnotationAdminService.class.getName()).log(Level.SEVERE, null, e);
      throw new AdminComException(e.getMessage());
    } catch (ClientProtocolException e) {
      Logger.getLogger(AnnotationAdminService.class.getName()).log(Level.SEVERE, null, e);
      throw new AdminComException(e.getMessage());
    } catch (IOException e) {
      Logger.getLogger(AnnotationAdminService.class.getName()).log(Level.SEVERE, null, e);
      throw new AdminComException(e.getMessage());
    }
  }

  /**
   * Request if any analytes required context
   * 
   * @param principalAnalyteAssignment
   * @param tAnalytes
   * @return 
   */
  public List<Analyte> getContextAnalytesIfAny(AnalyteAssignment principalAnalyteAssignment, List<Analyte> tAnalytes) throws AdminComException
  {
    // The analyte uids are joined with commas and no trailing comma; uids a, b and c give "a,b,c".
    // An empty list gives an empty string, and the request is still sent with an empty
    // contextElementIds.
    String contextElementIds = "";
    for (int i = 0; i < tAnalytes.size(); i++) {
      Analyte tAnalyte = tAnalytes.get(i);
      String contextElementId = tAnalyte.getUid();
      contextElementIds += contextElementId;
      if (i < (tAnalytes.size() - 1)) {
        contextElementIds += ",";
      }
    }
    StringBuffer sb = new StringBuffer();
    sb.append("?");
    // The dataset and task come from the principal's Assignment, so getAssignment() must not
    // return null.
    sb.append("datasetId=" + principalAnalyteAssignment.getAssignment().getDatasetId());
    sb.append("&");
    sb.append("principalAnalyteId=" + principalAnalyteAssignment.getAnalyteId());
    sb.append("&");
    sb.append("taskId=" + principalAnalyteAssignment.getAssignment().getTaskId());
    sb.append("&");
    sb.append("contextElementIds=" + contextElementIds);
    ContextAnalyteParser parser = new ContextAnalyteParser();
    // The query follows the trailing slash of GET_CONTEXT_ANALYTE, giving
    // rest/analyteIdByContextElementId/?datasetId=...&contextElementIds=a,b,c.
    return parser.parseMultipleAnalytes(getFromServer(GET_CONTEXT_ANALYTE + sb.toString()));
  }
}
