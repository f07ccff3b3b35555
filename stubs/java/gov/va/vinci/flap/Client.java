/*
 * Stand-in for the NLP batch client and the remote NLP service behind it, which can't be had here.
 * For each document it makes a CAS holding the text and its SourceDocumentInformation, marks each
 * word with an annotation of the first output type of a Knowtator listener, and hands the CAS to
 * every listener.
 */
package gov.va.vinci.flap;

import gov.va.vinci.nlp.framework.pipeline.listeners.KnowtatorListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.uima.UIMAFramework;
import org.apache.uima.aae.client.UimaAsBaseCallbackListener;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.apache.uima.util.CasCreationUtils;
import org.apache.uima.util.XMLInputSource;

public class Client {
	public static final String SOURCE_DOCUMENT_INFORMATION = "org.apache.uima.examples.SourceDocumentInformation";

	private List<UimaAsBaseCallbackListener> listeners = new ArrayList<UimaAsBaseCallbackListener>();
	private String brokerURL;
	private String endpoint;

	public Client(UimaAsBaseCallbackListener[] listeners) {
		this.listeners.addAll(Arrays.asList(listeners));
	}

	public void setBrokerURL(String brokerURL) {
		this.brokerURL = brokerURL;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public void addUABListener(UimaAsBaseCallbackListener listener) {
		listeners.add(listener);
	}

	/**
	 * Processes each document, then tells the listeners that the collection is complete.
	 */
	public void run(List<File> documents, UimaAsBaseCallbackListener[] moreListeners) throws Exception {
		listeners.addAll(Arrays.asList(moreListeners));
		Logger.getLogger(Client.class.getName()).log(Level.INFO,
				"Service " + endpoint + " at " + brokerURL + ": " + documents.size() + " documents");
		String outputType = null;
		for (UimaAsBaseCallbackListener listener : listeners) {
			if (outputType == null && listener instanceof KnowtatorListener) {
				for (String type : ((KnowtatorListener) listener).getTypes()) {
					if (outputType == null && !type.equals(SOURCE_DOCUMENT_INFORMATION)) {
						outputType = type;
					}
				}
			}
		}

		TypeSystemDescription types = UIMAFramework.getXMLParser().parseTypeSystemDescription(new XMLInputSource(
				Client.class.getResource("/org/apache/uima/examples/SourceDocumentInformation.xml")));
		if (outputType != null) {
			types.addType(outputType, "", CAS.TYPE_NAME_ANNOTATION);
		}
		CAS cas = CasCreationUtils.createCas(types, null, null);
		Pattern word = Pattern.compile("\\w+");
		for (File document : documents) {
			cas.reset();
			String text = new String(java.nio.file.Files.readAllBytes(document.toPath()), "UTF-8");
			cas.setDocumentText(text);
			Type sourceType = cas.getTypeSystem().getType(SOURCE_DOCUMENT_INFORMATION);
			AnnotationFS source = cas.createAnnotation(sourceType, 0, text.length());
			source.setStringValue(sourceType.getFeatureByBaseName("uri"), document.toURI().toString());
			cas.addFsToIndexes(source);
			if (outputType != null) {
				Matcher matcher = word.matcher(text);
				while (matcher.find()) {
					cas.addFsToIndexes(cas.createAnnotation(cas.getTypeSystem().getType(outputType), matcher.start(), matcher.end()));
				}
			}
			for (UimaAsBaseCallbackListener listener : listeners) {
				listener.entityProcessComplete(cas, null);
			}
		}
		for (UimaAsBaseCallbackListener listener : listeners) {
			listener.collectionProcessComplete(null);
		}
	}
}
