/*
 * Reads and rewrites an XML catalog file that holds one server element and per-user elements with
 * their assignments and analyte assignments, using StAX event streams. getServerInfo and
 * readUserCatalog scan the file from the start and build objects from it. setServerInfo and
 * updateCatalog copy every event into a sibling ".tmp" file, swap in a freshly generated element
 * for the matching one (or insert one before the closing catalog tag), then copy the temp file
 * back over the catalog with replaceFiles. The user field is shared state: readUserCatalog
 * replaces and fills it, and updateCatalog serializes it, so the user id loaded last decides which
 * user element gets replaced. Failures are logged rather than thrown for the exception types each
 * method catches.
 */
package gov.va.vinci.annotationAdmin.integration.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * The Catalog class represents a catalog file.
 * 
 * It provides functionality to read a catalog file into memory, update its
 * contents, and write it back to disk when needed.
 *
 */
public class Catalog {
    // Tag constants
  public final String CATALOG_TAG = "catalog";
  public final String USER_TAG = "user";
  public final String ASSIGNMENT_TAG = "assignment";
  public final String ASSIGNED_DATE_TAG = "assigned_date";
  public final String DUE_DATE_TAG = "due_date";
  public final String MODIFIED_DATE_TAG = "modified_date";
  public final String SCHEMA_TAG = "schema";
  public final String PROJECT_TAG = "project";
  public final String FILENAME_TAG = "filename";
  public final String ANALYTE_ASSIGNMENT_TAG = "analyteAssignment";

  /**
   * Name of the single element that setServerInfo rewrites and getServerInfo reads its url and
   * port attributes from.
   */
  public final String SERVER_TAG = "server";

  // Attribute constants
  public final String ID_ATTRIBUTE = "id";
  public final String ANALYTE_ID_ATTRIBUTE = "analyteId";
  public final String ANALYTE_UID_ATTRIBUTE = "analyteUid";
  public final String ANALYTE_NAME_ATTRIBUTE = "analyteName";
  public final String NAME_ATTRIBUTE = "name";
  public final String FETCH_ATTRIBUTE = "last_fetch";
  public final String SYNC_ATTRIBUTE = "last_sync";
  public final String FILE_ATTRIBUTE = "file";
  public final String STATUS_ATTRIBUTE = "status";
  public final String URL_ATTRIBUTE = "url";
  public final String PORT_ATTRIBUTE = "port";
  public final String PRINCIPAL_ANALYTE_ID_ATTRIBUTE = "principalAnalyteId";
  public final String ANALYTE_IS_NEW_ATTRIBUTE = "isNew";
  public final String ANALYTE_IS_CONTEXT_ATTRIBUTE = "isContext";
  public final String ANALYTE_TYPE_ATTRIBUTE = "analyteType";
  public final String ANALYTE_RESOURCE_SYSTEM_ATTRIBUTE = "resourceSystem";
  public final String TASK_ATTRIBUTE = "taskId";


  // Constants
  public final String DEFAULT_SERVER_URL = "localhost";
  /**
   * Used by getServerInfo when the catalog has no server element, lacks a url or port attribute,
   * or cannot be read.
   */
  public final int DEFAULT_SERVER_PORT = 8080;

  // Private attributes
  private UserInfo user = new UserInfo();
  /**
   * Also the base of the temporary path: the catalog name plus ".tmp" is the scratch file for both
   * rewrite methods.
   */
  private String catalogFilename = "";


  /**
  *Constructor function
  *Sets catalog filename
  */
  public Catalog(String filename) {
    // The file is not opened here, so it need not exist until the first read or write.
    this.catalogFilename = filename;
  }


  /**
  *Returns current user info
  *@return user UserInfo
  */
  public UserInfo getUserInfo() {
    // Returns the field itself, so edits made through it before updateCatalog are what gets
    // written. A later readUserCatalog swaps in a new object, and older references stop being
    // written.
    return this.user;
  }

  /**
  *Returns current server information
  *@return info ServerInfo
  */
  public ServerInfo getServerInfo() {
    // Defaults are set first, so a missing attribute or a failed read still returns usable values,
    // e.g. localhost and 8080.
    ServerInfo info = new ServerInfo();
    info.url = DEFAULT_SERVER_URL;
    info.port = DEFAULT_SERVER_PORT;
    XMLInputFactory factory = getInputFactory();

    try {
      FileInputStream in = new FileInputStream(this.catalogFilename);
      XMLEventReader reader = factory.createXMLEventReader(in);

      // The whole document is scanned without stopping, so if several server elements exist, the
      // values from the last one win.
      while (reader.hasNext()) {
        XMLEvent event = reader.nextEvent();

        if (event.isStartElement()) {
          StartElement start = event.asStartElement();
          String name = start.getName().getLocalPart();

          if (name.equals(SERVER_TAG)) {
            Attribute attribute = start.getAttributeByName(new QName(URL_ATTRIBUTE));

            if (attribute != null) {
              info.url = attribute.getValue();
            }

            attribute = start.getAttributeByName(new QName(PORT_ATTRIBUTE));

            if (attribute != null) {
              // Integer.decode also accepts hex and octal forms, e.g. "8080" gives 8080 and "010"
              // gives 8. A non-numeric value throws, which the catch below logs, and the url read
              // just before is still returned.
              info.port = Integer.decode(attribute.getValue());
            }
          }
        }
      }
      in.close();
    } catch (Exception e) {
      // Any exception is caught here, including a missing catalog file, and the caller gets
      // whatever values were set so far.
      Logger.getLogger(Catalog.class.getName()).log(
              Level.SEVERE,
              "Error reading server information from catalog", e);
    }

    return info;
  }


  /**
  *Sets the current serverInformation
  *@param info ServerInfo
  */
  public void setServerInfo(ServerInfo info) {
    XMLEvent event;

    // Records whether an existing server element was replaced, so a new one is inserted at the
    // closing catalog tag only when none existed.
    boolean found = false;

    XMLInputFactory inputFactory = getInputFactory();
    XMLOutputFactory outputFactory = getOutputFactory();

    try {
      File tmp = new File(this.catalogFilename + ".tmp");

      // A leftover temp file from an earlier write is removed before it is reopened for output.
      if (tmp.exists()) {
        tmp.delete();
      }

      FileInputStream in = new FileInputStream(this.catalogFilename);
      FileOutputStream out = new FileOutputStream(this.catalogFilename + ".tmp");
      XMLEventReader reader = inputFactory.createXMLEventReader(in);
      XMLEventWriter writer = outputFactory.createXMLEventWriter(out);

      while (reader.hasNext()) {
        event = reader.nextEvent();

        // The old server start element is not copied; a newly built element carrying the given url
        // and port is written in its place.
        if (event.isStartElement() && (event.asStartElement().getName().getLocalPart().equals(
                SERVER_TAG))) {
          found = true;

          writeServerInfo(writer, info);

          // Discards the old element's remaining events up to its end tag, so none of its
          // attributes or content carry over.
          while (reader.hasNext()) {
            event = reader.nextEvent();

            if (event.isEndElement() && (event.asEndElement().getName().getLocalPart().equals(
                    SERVER_TAG))) {
              break;
            }
          }
        } else if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals(
                CATALOG_TAG)) {
          // A catalog with no server element gets the new one just before its closing catalog tag,
          // which is then copied.
          if (!found) {
            writeServerInfo(writer, info);

            writer.add(event);
          }
        } else {
          writer.add(event);
        }
      }

      // The writer is flushed and both streams are closed before replaceFiles, so the temp file is
      // complete when it is copied back.
      writer.flush();
      reader.close();
      in.close();

      writer.close();
      out.close();

      // The catalog itself is only overwritten after the whole temp copy was written without an
      // exception.
      replaceFiles();
    } catch (IOException e) {
      Logger.getLogger(Catalog.class.getName()).log(Level.SEVERE,
              "Error while updating catalog" + e.getMessage());
    } catch (Exception e) {
      Logger.getLogger(Catalog.class.getName()).log(Level.SEVERE,
              "Error while updating catalog" + e.getMessage());
    }

    return;
  }


  /**
  *Update catalog, regarding the current user
  */
  public void updateCatalog() {
    XMLEvent event;
    // Reset on each event so only a start tag named user can trigger the replacement branch below.
    boolean isUser = false;
    boolean found = false;

    XMLInputFactory inputFactory = getInputFactory();
    XMLOutputFactory outputFactory = getOutputFactory();

    try {
      File tmp = new File(this.catalogFilename + ".tmp");

      if (tmp.exists()) {
        tmp.delete();
      }

      FileInputStream in = new FileInputStream(this.catalogFilename);
      FileOutputStream out = new FileOutputStream(this.catalogFilename + ".tmp");
      XMLEventReader reader = inputFactory.createXMLEventReader(in);
      XMLEventWriter writer = outputFactory.createXMLEventWriter(out);

      while (reader.hasNext()) {
        event = reader.nextEvent();
        isUser = false;

        if (event.isStartElement()) {
          isUser = event.asStartElement().getName().getLocalPart().equals(
                  USER_TAG);
        }

        // Only the user element whose id matches the current user's id is regenerated from memory;
        // other users' elements pass through unchanged.
        if (isUser && isCurrentUserEvent(event)) {
          found = true;

          writeUserCatalog(writer);

          // Skips the stored content of the current user up to the first user end tag, since
          // writeUserCatalog already wrote the in-memory version.
          while (reader.hasNext()) {
            event = reader.nextEvent();

            if (event.isEndElement() && (event.asEndElement().getName().getLocalPart().equals(
                    USER_TAG))) {
              break;
            }
          }
        } else if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals(
                CATALOG_TAG)) {
          // A user with no element yet in the catalog, e.g. one whose first catalog is being
          // saved, is appended just before the closing catalog tag.
          if (!found) {
            writeUserCatalog(writer);

            writer.add(event);
          }
        } else {
          writer.add(event);
        }
      }

      writer.flush();
      reader.close();
      in.close();
      writer.close();
      out.close();
      replaceFiles();
    } catch (Exception e) {
      Logger.getLogger(Catalog.class.getName()).log(Level.SEVERE,
              "Error while updating catalog" + e.getMessage());
    }

    return;
  }


  /**
  *Copies the temporary catalog file over the catalog file
  */
  private void replaceFiles() {
    // The temp file's bytes are copied into the catalog one at a time. The temp file stays on disk
    // until the next rewrite deletes it at its start.
    try {
      File old = new File(this.catalogFilename);
      // The catalog is deleted and recreated empty before the copy, so its new length equals the
      // temp file's length.
      old.delete();
      old.createNewFile();

      File tmp = new File(this.catalogFilename + ".tmp");

      FileOutputStream os = new FileOutputStream(old);
      FileInputStream is = new FileInputStream(tmp);

      int i = 0;

      // read returns a byte from 0 to 255, or -1 at end of file, which ends the loop.
      while ((i = is.read()) > -1) {
        os.write(i);
      }

      os.flush();
      os.close();
      is.close();
    } catch (IOException e) {
      Logger.getLogger(Catalog.class.getName()).log(Level.SEVERE,
              "Error while updating catalog" + e.getMessage());
    }
  }


  /**
  *Writes the server element to the catalog writer
  * @param writer XMLEventWriter
  * @param info ServerInfo
  */
  private void writeServerInfo(XMLEventWriter writer, ServerInfo info) {
    // Emits an empty server element with url and port attributes, followed by a newline. The
    // attribute events must follow the start event directly, because the writer attaches them to
    // the element it has just opened.
    XMLEventFactory factory = XMLEventFactory.newInstance();

    try {
      XMLEvent event = factory.createStartElement("", "", SERVER_TAG);
      writer.add(event);

      event = factory.createAttribute(URL_ATTRIBUTE, info.url);
      writer.add(event);

      // The port is written in decimal, which Integer.decode in getServerInfo reads back
      // unchanged.
      event = factory.createAttribute(PORT_ATTRIBUTE, Integer.toString(info.port));
      writer.add(event);
      event = factory.createEndElement("", "", SERVER_TAG);
      writer.add(event);

      event = factory.createCharacters("\n");
      writer.add(event);
    } catch (XMLStreamException ex) {
      Logger.getLogger(Catalog.class.getName()).log(Level.SEVERE, null, ex);
    }

    return;
  }


  /**
  *Writes current information reg. to user
  *@param writer XMLEventWriter
  */
  private void writeUserCatalog(XMLEventWriter writer) {
    // Serializes the in-memory user: a user element with name, id, last_fetch and last_sync
    // attributes. For each assignment it writes an assignment element with project, date and
    // schema child elements, then one analyteAssignment element per regular analyte assignment,
    // followed by one per context analyte assignment. Both lists share the same tag, and
    // readAssignment sorts them back apart by each entry's isContext attribute.
    XMLEventFactory factory = XMLEventFactory.newInstance();

    try {
      XMLEvent event = factory.createStartElement("", "", USER_TAG);
      writer.add(event);

      event = factory.createAttribute(NAME_ATTRIBUTE, user.getUsername());
      writer.add(event);

      event = factory.createAttribute(ID_ATTRIBUTE, user.getUserId());
      writer.add(event);

      event = factory.createAttribute(FETCH_ATTRIBUTE, user.getLastFetch());
      writer.add(event);

      event = factory.createAttribute(SYNC_ATTRIBUTE, user.getLastSync());
      writer.add(event);

      event = factory.createCharacters("\n");
      writer.add(event);

      // Reads the assignments field directly rather than through getAssignments; both give the
      // same list.
      for (Assignment assignment : user.assignments) {
        event = factory.createStartElement("", "", ASSIGNMENT_TAG);
        writer.add(event);

        event = factory.createAttribute(ID_ATTRIBUTE, assignment.getId());
        writer.add(event);

        event = factory.createAttribute(NAME_ATTRIBUTE, assignment.getName());
        writer.add(event);

        event = factory.createCharacters("\n");
        writer.add(event);

        // Unlike the other child elements, project is not followed by a newline, so it shares a
        // line with assigned_date in the file.
        event = factory.createStartElement("", "", PROJECT_TAG);

        writer.add(event);
        event = factory.createCharacters(assignment.getProject());
        writer.add(event);
        event = factory.createEndElement("", "", PROJECT_TAG);
        writer.add(event);

        event = factory.createStartElement("", "", ASSIGNED_DATE_TAG);
        writer.add(event);

        event = factory.createCharacters(assignment.getAssigned());
        writer.add(event);
        event = factory.createEndElement("", "", ASSIGNED_DATE_TAG);
        writer.add(event);
        event = factory.createCharacters("\n");
        writer.add(event);

        event = factory.createStartElement("", "", DUE_DATE_TAG);
        writer.add(event);

        event = factory.createCharacters(assignment.getDue());
        writer.add(event);

        event = factory.createEndElement("", "", DUE_DATE_TAG);
        writer.add(event);

        event = factory.createCharacters("\n");
        writer.add(event);

        event = factory.createStartElement("", "", MODIFIED_DATE_TAG);
        writer.add(event);

        event = factory.createCharacters(assignment.getModified());
        writer.add(event);

        event = factory.createEndElement("", "", MODIFIED_DATE_TAG);
        writer.add(event);

        event = factory.createCharacters("\n");
        writer.add(event);

        event = factory.createStartElement("", "", SCHEMA_TAG);

        writer.add(event);
        event = factory.createCharacters(assignment.getSchema());
        writer.add(event);
        event = factory.createEndElement("", "", SCHEMA_TAG);
        writer.add(event);
        event = factory.createCharacters("\n");
        writer.add(event);

        for (AnalyteAssignment analyteAssignment : assignment.getAnalyteAssignments()) {
          // The start element is written here and its attributes by writeAnalyteAssignment, before
          // any other event, so they land on this element.
          event = factory.createStartElement("", "", ANALYTE_ASSIGNMENT_TAG);
          writer.add(event);
          writeAnalyteAssignment(analyteAssignment, writer, factory);
          event = factory.createEndElement("", "", ANALYTE_ASSIGNMENT_TAG);
          writer.add(event);
          event = factory.createCharacters("\n");
          writer.add(event);
        }

        for (AnalyteAssignment contextAnalyteAssignment : assignment.getContextAnalyteAssignments()) {
          event = factory.createStartElement("", "", ANALYTE_ASSIGNMENT_TAG);
          writer.add(event);
          writeAnalyteAssignment(contextAnalyteAssignment, writer, factory);
          event = factory.createEndElement("", "", ANALYTE_ASSIGNMENT_TAG);
          writer.add(event);
          event = factory.createCharacters("\n");
          writer.add(event);
        }

        event = factory.createEndElement("", "", ASSIGNMENT_TAG);
        writer.add(event);
        event = factory.createCharacters("\n");
        writer.add(event);
      }

      event = factory.createEndElement("", "", USER_TAG);
      writer.add(event);
      event = factory.createCharacters("\n");
      writer.add(event);
    } catch (XMLStreamException ex) {
      // A stream error stops this user's output partway, and the calling rewrite carries on
      // copying the remaining events.
      Logger.getLogger(Catalog.class.getName()).log(Level.SEVERE, null, ex);
    }

    return;
  }

  /**
   * Adds attribute events only, so the caller must have just written the analyteAssignment start
   * tag and must write its end tag afterwards.
   */
  protected void writeAnalyteAssignment(AnalyteAssignment analyteAssignment, XMLEventWriter writer, XMLEventFactory factory) throws XMLStreamException {
    XMLEvent event;
    // Set attributes
    event = factory.createAttribute(ID_ATTRIBUTE, analyteAssignment.getId());
    writer.add(event);
    event = factory.createAttribute(NAME_ATTRIBUTE, analyteAssignment.getName());
    writer.add(event);
    // The task id and the resource system come from the parent assignment returned by
    // getAssignment, so that link must be set before writing.
    event = factory.createAttribute(TASK_ATTRIBUTE, analyteAssignment.getAssignment().getTaskId());
    writer.add(event);
    event = factory.createAttribute(STATUS_ATTRIBUTE,
            analyteAssignment.getStatus().toString());
    writer.add(event);
    event = factory.createAttribute(PRINCIPAL_ANALYTE_ID_ATTRIBUTE,
            analyteAssignment.getPrincipalAnalyteId());
    writer.add(event);
    event = factory.createAttribute(ANALYTE_ID_ATTRIBUTE,
            analyteAssignment.getAnalyteId());
    writer.add(event);
    event = factory.createAttribute(ANALYTE_RESOURCE_SYSTEM_ATTRIBUTE,
            analyteAssignment.getAssignment().getDatasetId());
    writer.add(event);
    Analyte analyte = analyteAssignment.getAnalyte();
    // With no analyte attached, uid, type and name are written as empty strings and both flags as
    // "false". readAnalyteAssignment turns an empty type back into 0.
    event = factory.createAttribute(ANALYTE_UID_ATTRIBUTE,
            (analyte != null)
            ? analyte.getUid()
            : "");
    writer.add(event);
    event = factory.createAttribute(ANALYTE_TYPE_ATTRIBUTE,
            (analyte != null)
            ? analyte.getType() + ""
            : "");
    writer.add(event);
    event = factory.createAttribute(ANALYTE_IS_NEW_ATTRIBUTE,
            (analyte != null)
            ? (analyte.getIsNew() ? "true" : "false")
            : "false");
    writer.add(event);
    event = factory.createAttribute(ANALYTE_IS_CONTEXT_ATTRIBUTE,
            (analyte != null)
            ? (analyte.getIsContext() ? "true" : "false")
            : "false");
    writer.add(event);
    event = factory.createAttribute(ANALYTE_NAME_ATTRIBUTE,
            (analyte != null)
            ? analyte.getName()
            : "");
    writer.add(event);
  }


  /**
  *Reads the user catalog, for a given user
  * @param userid String
  */
  public void readUserCatalog(String userid) {
    // Starts from a new UserInfo, so earlier assignments and the username are dropped. The
    // username is not read from the file and stays at its initial value.
    this.user = new UserInfo();
    user.setUserId(userid);
    XMLInputFactory factory = getInputFactory();

    try {
      FileInputStream in = new FileInputStream(this.catalogFilename);
      XMLEventReader reader = factory.createXMLEventReader(in);

      // If no user element matches the id, the new user keeps no assignments and isNewUser still
      // returns true, because no setter ran.
      while (reader.hasNext()) {
        XMLEvent event = reader.nextEvent();

        if (isCurrentUserEvent(event)) {

          /**
           * If attribute is missing, getAttributeByName returns null.
           */
          Attribute fetchAttribute = event.asStartElement().getAttributeByName(new QName(FETCH_ATTRIBUTE));

          // last_fetch is optional; without it the user's last fetch keeps its initial value.
          if (fetchAttribute != null) {
            user.setLastFetch(fetchAttribute.getValue());
          }
          // Unlike last_fetch, last_sync is read without a null check, so the matching user
          // element is expected to carry it. Either setter marks the user as no longer new.
          user.setLastSync(event.asStartElement().getAttributeByName(new QName(
                  SYNC_ATTRIBUTE)).getValue());

          while (reader.hasNext()) {
            event = reader.nextEvent();


            if (event.isStartElement()) {
              StartElement elem = event.asStartElement();
              String name = elem.getName().getLocalPart();


              if (name.equals(ASSIGNMENT_TAG)) {
                // readAssignment consumes events through the assignment's end tag, so this loop
                // resumes after that assignment.
                readAssignment(elem, reader);
              }
            } else if (event.isEndElement() && (event.asEndElement().getName().getLocalPart().equals(
                    USER_TAG))) {
              break;
            }
          }

          // Stops the outer scan after the first matching user, so any later element with the same
          // id is ignored.
          break;
        }
      }
      in.close();


    } catch (FileNotFoundException e) {
      Logger.getLogger(Catalog.class.getName()).log(Level.SEVERE,
              "Catalog file is missing", e);
    } catch (XMLStreamException e) {
      Logger.getLogger(Catalog.class.getName()).log(Level.SEVERE,
              "Error reading catalog file", e);
    } catch (IOException e) {
      Logger.getLogger(Catalog.class.getName()).log(Level.SEVERE,
              "Error reading catalog file", e);
    }

    return;
  }


  /**
  *Read assignment information from user catalog files.
  *@param start StartElement
  *@param reader XMLEventReader
  */
  private void readAssignment(StartElement start, XMLEventReader reader) {
    // The id attribute is required here, while a missing name just leaves the assignment's name
    // unset.
    String id = start.getAttributeByName(new QName(ID_ATTRIBUTE)).getValue();
    Assignment assignment = new Assignment(id);
    // The user id and username are copied as they stand at read time, so the username is the value
    // readUserCatalog left in the fresh UserInfo.
    assignment.setUserId(user.getUserId());
    assignment.setUsername(user.getUsername());

    Attribute attribute = start.getAttributeByName(new QName(NAME_ATTRIBUTE));

    if (attribute != null) {
      assignment.setName(attribute.getValue());
    }

    List<Assignment> assignments = user.getAssignments();
    XMLEvent event;

    try {
      while (reader.hasNext()) {
        event = reader.nextEvent();

        if (event.isStartElement()) {
          start = event.asStartElement();
          String tag = start.getName().getLocalPart();

          if (tag.equals(PROJECT_TAG)) {
            // The element's text is taken from the single next event, which the coalescing input
            // factory delivers in one piece. An empty element yields its end event instead, and
            // the field stays unset.
            event = reader.nextEvent();

            if (event.getEventType() == XMLEvent.CHARACTERS) {
              assignment.setProject(event.asCharacters().getData());
            }
          } else if (tag.equals(ASSIGNED_DATE_TAG)) {
            event = reader.nextEvent();

            if (event.getEventType() == XMLEvent.CHARACTERS) {
              assignment.setAssigned(event.asCharacters().getData());
            }
          } else if (tag.equals(DUE_DATE_TAG)) {
            event = reader.nextEvent();

            if (event.getEventType() == XMLEvent.CHARACTERS) {
              assignment.setDue(event.asCharacters().getData());
            }
          } else if (tag.equals(MODIFIED_DATE_TAG)) {
            event = reader.nextEvent();

            if (event.getEventType() == XMLEvent.CHARACTERS) {
              assignment.setModified(event.asCharacters().getData());
            }
          } else if (tag.equalsIgnoreCase(SCHEMA_TAG)) {
            event = reader.nextEvent();

            if (event.getEventType() == XMLEvent.CHARACTERS) {
              assignment.setSchema(event.asCharacters().getData());
            }
          } else if (tag.equals(ANALYTE_ASSIGNMENT_TAG)) {
            // readAnalyteAssignment consumes events through the analyteAssignment end tag, so this
            // loop continues at the next sibling.
            AnalyteAssignment analyteAssignment = readAnalyteAssignment(start, reader);
            analyteAssignment.setUserId(this.user.getUserId());
            // Entries are routed by the isContext attribute, mirroring the two separate loops in
            // writeUserCatalog that wrote them.
            if (analyteAssignment.getAnalyte().getIsContext()) {
              assignment.addContextAnalyteAssignment(analyteAssignment);
            } else {
              assignment.addAnalyteAssignment(analyteAssignment);
            }
          }

        } else if (event.isEndElement() && (event.asEndElement().getName().getLocalPart().equals(
                ASSIGNMENT_TAG))) {
          break;
        }
      }

      // The assignment is added to the user only after its end tag is reached, so a stream error
      // leaves it out of the list.
      assignments.add(assignment);
    } catch (XMLStreamException e) {
      Logger.getLogger(Catalog.class.getName()).log(Level.SEVERE,
              "Error reading catalog file", e);
    }
  }


  /**
  *Read the analyte assignment
  * @param start StartElement
  * @param reader XMLEventReader
  * @return item AnalyteAssignment
  */
  private AnalyteAssignment readAnalyteAssignment(StartElement start, XMLEventReader reader) {
    // Every attribute below is read without a null check, so each must be present.
    // writeUserCatalog always writes all of them.
    String analyteAssignmentId = start.getAttributeByName(new QName(ID_ATTRIBUTE)).getValue();
    String analyteId = start.getAttributeByName(new QName(ANALYTE_ID_ATTRIBUTE)).getValue();
    String analyteUid = start.getAttributeByName(new QName(ANALYTE_UID_ATTRIBUTE)).getValue();
    String principalAnalyteId = start.getAttributeByName(new QName(PRINCIPAL_ANALYTE_ID_ATTRIBUTE)).getValue();
    // The Boolean string constructor yields true only for "true", ignoring case; any other text,
    // including "", gives false.
    Boolean isNew = new Boolean(start.getAttributeByName(new QName(ANALYTE_IS_NEW_ATTRIBUTE)).getValue());
    Boolean isContext = new Boolean(start.getAttributeByName(new QName(ANALYTE_IS_CONTEXT_ATTRIBUTE)).getValue());
    String analyteType = start.getAttributeByName(new QName(ANALYTE_TYPE_ATTRIBUTE)).getValue();
    String analyteResourceSystem = start.getAttributeByName(new QName(ANALYTE_RESOURCE_SYSTEM_ATTRIBUTE)).getValue();
    String taskId = start.getAttributeByName(new QName(TASK_ATTRIBUTE)).getValue();
    String analyteName = start.getAttributeByName(new QName(ANALYTE_NAME_ATTRIBUTE)).getValue();
    String itemName = start.getAttributeByName(new QName(NAME_ATTRIBUTE)).getValue();
    String itemStatus = start.getAttributeByName(new QName(STATUS_ATTRIBUTE)).getValue();
    AnalyteAssignment analyteAssignment = new AnalyteAssignment(analyteAssignmentId);
    analyteAssignment.setName(itemName);
    analyteAssignment.setAnalyteId(analyteId);
    analyteAssignment.setAnalyteUid(analyteUid);
    analyteAssignment.setPrincipalAnalyteId(principalAnalyteId);
    analyteAssignment.setTaskId(taskId);
    // The analyte id must be a decimal number that fits in a long, e.g. "42"; the analyte is
    // always created, even when the file wrote empty analyte fields.
    Analyte analyte = new Analyte(new Long(analyteId));
    analyte.setUid(analyteUid);
    analyte.setName(analyteName);
    analyte.setIsNew(isNew);
    analyte.setIsContext(isContext);
    // An empty or absent type becomes 0; otherwise it must parse as an int, e.g. "3" gives 3.
    analyte.setType(((analyteType != null) && (analyteType.length() > 0))
            ? Integer.parseInt(analyteType)
            : 0);
    analyte.setResourceSystem(analyteResourceSystem);
    analyteAssignment.setAnalyte(analyte);


    analyteAssignment.setStatus(Assignment.Status.getStatus(itemStatus));
    // The written element has no children, so this usually consumes just its end event before
    // returning.
    skip(reader, ANALYTE_ASSIGNMENT_TAG);



    return analyteAssignment;
  }


  /**
  *Skip events of the reader up to and including the end of the given tag.
  * @param reader XMLEventReader
  * @param tag String
  */
  private void skip(XMLEventReader reader, String tag) {
    // Stops at the first end tag with the given name, so a nested element of the same name would
    // end the skip early.
    XMLEvent event;

    try {
      while (reader.hasNext()) {
        event = reader.nextEvent();

        if (event.isEndElement() && (event.asEndElement().getName().getLocalPart().equals(
                tag))) {
          break;
        }
      }
    } catch (XMLStreamException ex) {
      Logger.getLogger(Catalog.class.getName()).log(Level.SEVERE,
              "Catalog parsing error", ex);
    }
  }


  /**
  *Returns XML input factory function
  *@return factory XMLInputFactory
  */
  private XMLInputFactory getInputFactory() {
    // External entities are turned off, and coalescing is on, so each text node reaches
    // readAssignment as one event. If a property is rejected, the error is logged and the factory
    // is still returned with the settings made up to that point.
    XMLInputFactory factory = null;

    try {
      factory = XMLInputFactory.newInstance();
      factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
              false);
      factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
      factory.setProperty(XMLInputFactory.IS_COALESCING, true);
    } catch (Exception e) {
      Logger.getLogger(Catalog.class.getName()).log(Level.SEVERE, null, e);
    }

    return factory;
  }


  /**
  *Returns XML output factory function
  *@return factory XMLOutputFactory
  */
  private XMLOutputFactory getOutputFactory() {
    // The default output factory is used, with no properties set.
    return XMLOutputFactory.newInstance();
  }


  /**
  *Check if event is the start of the current user's element
  * @param event XMLEvent
  * @return item boolean
  */
  private boolean isCurrentUserEvent(XMLEvent event) {
    // The user id compared is the one in the user field, so readUserCatalog must have loaded the
    // intended user first. Every user start tag checked must carry an id attribute, since its
    // value is read without a null check.
    return event.isStartElement() && (event.asStartElement().getName().getLocalPart().equals(
            USER_TAG)) && (event.asStartElement().getAttributeByName(new QName(
            ID_ATTRIBUTE)).getValue().equals(this.user.getUserId()));
  }


  /**
  *Check if event is a server event
  *@param event XMLEvent
  *@return item Boolean
  */
  private boolean isServerEvent(XMLEvent event) {
    // Matches any server start tag, whatever its attributes, using the same test that
    // setServerInfo performs inline.
    return event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(
            SERVER_TAG);
  }
}
