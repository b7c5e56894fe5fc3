/*
 * Checks that the request's user may see the attachment's bug, then puts a complete HTTP response
 * (status line, headers and file bytes) into the request's RAW slot.
 */
package com.other;

import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Sends one attachment file (page com.other.ViewAttachment, "attachment" = its stored name) as RAW
 * bytes, if the user may see its bug.
 */
public class ViewAttachment implements Action {
	public void process(Request req) {
		BugManager bm = ContextManager.getBugManager(req);
		AttachmentDescriptor ad = bm.getAttachment(req.getAttribute("attachment"));
		BugStruct bs = null;
		try {
			bs = ad != null ? bm.getFullBug(ad.mBugId) : null;
		} catch (AlceaDataAccessException e) {
			ExceptionHandler.handleException(e);
		}
		// An unknown attachment, an unreadable bug and a bug the user may not see all get the same
		// 404, so the reply does not show whether the attachment exists.
		if (bs == null || !ViewBug.mayView(req, bs)) {
			req.mCurrent.put("RAW", "HTTP/1.1 404 Not Found\r\n" + WriteWorker.secureHeaders() +
					"Content-Type: text/plain; charset=UTF-8\r\n\r\nNo such attachment.");
			return;
		}
		try {
			String type = URLConnection.guessContentTypeFromName(ad.mOriginalFilename);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The headers are written as ISO-8859-1 bytes, and the file's bytes follow unchanged.
			out.write((HttpHandler.HTTP_OK + WriteWorker.secureHeaders() +
					"Content-Type: " + (type != null ? type : "application/octet-stream") + "\r\n" +
					"Content-Disposition: attachment\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.write(Files.readAllBytes(ad.mFile.toPath()));
			req.mCurrent.put("RAW", out.toByteArray());
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
