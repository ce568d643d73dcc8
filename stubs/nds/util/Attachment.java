package nds.util;

import java.io.File;

/**
 * Stand-in for the Portal's attachment record: a file in the attachment folder of a column.
 */
public class Attachment {
	private final File file;

	public Attachment(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public String getOrigFileName() {
		return file.getName();
	}

	public String getExtension() {
		String name = file.getName();
		return name.indexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
	}
}
