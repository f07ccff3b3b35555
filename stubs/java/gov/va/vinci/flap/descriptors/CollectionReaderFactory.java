/*
 * Stand-in for the NLP framework's collection reader factory, which no registry serves: it lists
 * the documents that the stand-in Client reads.
 */
package gov.va.vinci.flap.descriptors;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CollectionReaderFactory {

	/**
	 * Returns the files of the folder.
	 */
	public static List<File> generateFileSubReader(String directory, boolean recurse, String[] extensions) {
		List<File> documents = new ArrayList<File>();
		File[] files = new File(directory).listFiles();
		if (files == null) {
			return documents;
		}
		for (File file : files) {
			if (file.isFile()) {
				documents.add(file);
			}
		}
		return documents;
	}
}
