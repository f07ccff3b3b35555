/*
 * Stand-in for the NLP framework's Knowtator listener, which no registry serves: it writes each
 * processed document's annotations of its types as a Knowtator XML file.
 */
package gov.va.vinci.nlp.framework.pipeline.listeners;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.uima.aae.client.UimaAsBaseCallbackListener;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.collection.EntityProcessStatus;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class KnowtatorListener extends UimaAsBaseCallbackListener {
	public static final String SOURCE_DOCUMENT_INFORMATION = "org.apache.uima.examples.SourceDocumentInformation";

	private String outputDirectory;
	private String annotator;
	private String[] types;

	/**
	 * @param annotator the annotator written into each annotation; null writes an empty one
	 * @param types the annotation types to write; SourceDocumentInformation names the document
	 */
	public KnowtatorListener(String outputDirectory, String annotator, String[] types, boolean overwrite) {
		this.outputDirectory = outputDirectory;
		this.annotator = annotator != null ? annotator : "";
		this.types = types;
	}

	public String[] getTypes() {
		return types;
	}

	/**
	 * Writes outputDirectory/(document file name).knowtator.xml.
	 */
	@Override
	public void entityProcessComplete(CAS cas, EntityProcessStatus status) {
		Type sourceType = cas.getTypeSystem().getType(SOURCE_DOCUMENT_INFORMATION);
		AnnotationFS source = (AnnotationFS) cas.getAnnotationIndex(sourceType).iterator().next();
		String name = new File(URI.create(source.getStringValue(sourceType.getFeatureByBaseName("uri")))).getName();
		File file = new File(outputDirectory, name + ".knowtator.xml");

		Element root = new Element("annotations").setAttribute("textSource", name);
		int mentions = 0;
		for (String typeName : types) {
			Type type = cas.getTypeSystem().getType(typeName);
			if (type == null || type.equals(sourceType)) {
				continue;
			}
			FSIterator<AnnotationFS> it = cas.getAnnotationIndex(type).iterator();
			while (it.hasNext()) {
				AnnotationFS fs = it.next();
				String mentionId = "NLP_Instance_" + (++mentions);
				Element annotation = new Element("annotation");
				annotation.addContent(new Element("mention").setAttribute("id", mentionId));
				annotation.addContent(new Element("annotator").setAttribute("id", annotator).setText(annotator));
				annotation.addContent(new Element("span").setAttribute("start", "" + fs.getBegin())
						.setAttribute("end", "" + fs.getEnd()));
				annotation.addContent(new Element("spannedText").setText(fs.getCoveredText()));
				annotation.addContent(new Element("creationDate").setText(new java.util.Date().toString()));
				root.addContent(annotation);
				Element classMention = new Element("classMention").setAttribute("id", mentionId);
				classMention.addContent(new Element("mentionClass").setAttribute("id", type.getShortName())
						.setText(fs.getCoveredText()));
				root.addContent(classMention);
			}
		}
		try {
			OutputStream os = new FileOutputStream(file);
			try {
				new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), os);
			} finally {
				os.close();
			}
		} catch (IOException e) {
			Logger.getLogger(KnowtatorListener.class.getName()).log(Level.WARNING, "Cannot write " + file, e);
		}
	}
}
