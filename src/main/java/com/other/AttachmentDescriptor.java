package com.other;

import java.io.File;

/**
 * One file attached to a bug. mAttachmentFilename is the stored name ("bugId/file") that
 * ViewAttachment serves; mAttachmentId is the number used in [[image:id]] markers.
 */
public class AttachmentDescriptor {
	public String mOriginalFilename;
	public String mAttachmentFilename;
	public int mAttachmentId;
	public long mBugId;
	File mFile;
}
