package nds.control.web;

import java.io.File;

import nds.util.Attachment;

/**
 * Stand-in for the Portal's attachment store (actor nds.web.AttachmentManager): the attachment of an object in
 * a column folder is the file named by the object id, any extension, under setting attachment.root.
 */
public class AttachmentManager {
	/**
	 * @param folder client domain / table / column
	 * @param version -1 for the latest
	 */
	public Attachment getAttachmentInfo(String folder, String objectId, int version) {
		File dir = new File(WebUtils.getProperty("attachment.root", "data/attach"), folder);
		File[] files = dir.listFiles((d, n) -> n.equals(objectId) || n.startsWith(objectId + "."));
		return new Attachment(files != null && files.length > 0 ? files[0] : new File(dir, objectId));
	}

	public java.io.File getAttachmentFile(Attachment attachment) {
		return attachment.getFile();
	}
}
