package com.other;

import java.util.Hashtable;
import java.util.Vector;

/**
 * REST helpers for field information.
 */
public class RestApiGetFieldInfo {
	/**
	 * One Hashtable of Strings per attachment of the bug (empty if none), for JSON output.
	 */
	public static Vector hashAttachmentsInVector(BugManager bm, long id) {
		Vector ret = new Vector();
		Vector atts = bm.getAttachments(id);
		for (int i = 0; atts != null && i < atts.size(); i++) {
			AttachmentDescriptor ad = (AttachmentDescriptor) atts.elementAt(i);
			Hashtable h = new Hashtable();
			h.put("mAttachmentId", "" + ad.mAttachmentId);
			h.put("mOriginalFilename", ad.mOriginalFilename);
			h.put("mAttachmentFilename", ad.mAttachmentFilename);
			ret.add(h);
		}
		return ret;
	}
}
