/*
 * Builds a bug view page through the application's own request handler, turns that HTML into PDF
 * and reads the text back with PDFBox to check that the bug title survives. Before every test, the
 * setup writes a template and a bug properties file into a temporary data folder, loads it with
 * ContextManager and renders the page again. Tests that select wkhtmltopdf first set the pdfExport
 * and wkhtmltopdfCMD global properties of context 0.
 */
package com.other.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.other.ContextManager;
import com.other.HttpHandler;
import com.other.Request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.wellarel.melvatro.MELVATRO;

/**
 * PDF export of a bug page with the built-in converter and with wkhtmltopdf (pdfExport=wkHtml),
 * and GeneratePDF's version line.
 */
public class GeneratePdfTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String page;

	@Before
	public void bugPage() throws Exception {
		File data = tmp.getRoot();
		new File(data, "templates").mkdirs();
		new File(data, "ctx0").mkdirs();
		Files.write(new File(data, "templates/ViewBug.html").toPath(),
				"<html><body><h2><SUB viewString></h2><SUB FIELDORDER></body></html>".getBytes(StandardCharsets.UTF_8));
		// Bug 7's title is the text that the tests look for in the PDF.
		Files.write(new File(data, "ctx0/bugs.properties").toPath(),
				"7.mTitle=Printer jams on duplex\n7.mCurrentStatus=Open\n".getBytes(StandardCharsets.UTF_8));
		ContextManager.load(data);
		Request req = new Request();
		req.mCurrent.put("page", "com.other.ViewBug");
		req.mCurrent.put("bugId", "7");
		String raw = (String) HttpHandler.getInstance().handle(req);
		// The handler's answer starts with HTTP headers, and the page begins after the first blank
		// line; the 4 skips the CR LF CR LF separator itself.
		page = raw.substring(raw.indexOf("\r\n\r\n") + 4);
	}

	@After
	public void removeWorkFiles() {
		// the export removes its own files, so the folder is empty again
		new File("PDF").delete();
	}

	private static String text(byte[] pdf) throws Exception {
		PDDocument doc = Loader.loadPDF(pdf);
		try {
			// Runs of whitespace become single spaces, so a phrase split across PDF lines or extra
			// spacing still matches contains().
			return new PDFTextStripper().getText(doc).replaceAll("\\s+", " ");
		} finally {
			doc.close();
		}
	}

	@Test
	public void exportsABugPageWithTheBuiltInConverter() throws Exception {
		String text = text(GeneratePDF.generate(page));
		assertTrue(text, text.contains("Printer jams on duplex"));
	}

	@Test
	public void exportsABugPageWithWkhtmltopdf() throws Exception {
		ContextManager.getGlobalProperties(0).put("pdfExport", "wkHtml");
		ContextManager.getGlobalProperties(0).put("wkhtmltopdfCMD", "wkhtmltopdf");
		String text = text(GeneratePDF.generate(new Request(), page));
		assertTrue(text, text.contains("Printer jams on duplex"));
	}

	@Test
	public void twoExportsAtOnceWithWkhtmltopdfEachGetTheirOwnPage() throws Exception {
		ContextManager.getGlobalProperties(0).put("pdfExport", "wkHtml");
		ContextManager.getGlobalProperties(0).put("wkhtmltopdfCMD", "wkhtmltopdf");
		final String[] texts = new String[2];
		Thread[] threads = new Thread[2];
		for (int i = 0; i < 2; i++) {
			final int n = i;
			threads[i] = new Thread(() -> {
				try {
					// Each thread exports a page titled "Export 0 on duplex" or "Export 1 on
					// duplex". Finding the other thread's title would show that the two exports
					// mixed up their pages.
					texts[n] = text(GeneratePDF.generate(page.replace("Printer jams", "Export " + n)));
				} catch (Exception e) {
					// The exception is stored as the text, so the assertion below prints it
					// instead of losing it inside the thread.
					texts[n] = e.toString();
				}
			});
			threads[i].start();
		}
		for (int i = 0; i < 2; i++) {
			// Joining before the check makes the thread's write to texts visible here.
			threads[i].join();
			assertTrue(texts[i], texts[i].contains("Export " + i + " on duplex"));
		}
	}

	/**
	 * The timeout turns an export that never returns into a failure.
	 */
	@Test(timeout = 60000)
	public void wkhtmltopdfWarningsAboutManyMissingImagesDoNotStopTheExport() throws Exception {
		ContextManager.getGlobalProperties(0).put("pdfExport", "wkHtml");
		ContextManager.getGlobalProperties(0).put("wkhtmltopdfCMD", "wkhtmltopdf");
		StringBuffer images = new StringBuffer();
		// A thousand images whose files do not exist.
		for (int i = 0; i < 1000; i++) {
			images.append("<img src=\"missing-" + i + ".png\">");
		}
		String text = text(GeneratePDF.generate(page.replace("</body>", images + "</body>")));
		assertTrue(text, text.contains("Printer jams on duplex"));
	}

	@Test
	public void aFailingCommandGivesTheFailureText() throws Exception {
		ContextManager.getGlobalProperties(0).put("pdfExport", "wkHtml");
		ContextManager.getGlobalProperties(0).put("wkhtmltopdfCMD", "wkhtmltopdf");
		// A first export with a working command, so the failure below follows a successful run.
		GeneratePDF.generate(page);
		// On Unix, false is the command that exits with a failure status and prints nothing, so no
		// PDF can come from it.
		ContextManager.getGlobalProperties(0).put("wkhtmltopdfCMD", "false");
		assertEquals("check exception log", new String(GeneratePDF.generate(page), StandardCharsets.UTF_8));
	}

	@Test
	public void mainPrintsTheVersionLine() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes sure everything main prints has reached the buffer before it is read.
		System.setOut(new PrintStream(out, true));
		try {
			GeneratePDF.main(new String[0]);
		} finally {
			// Restored in finally, so later tests print to the real console even when main throws.
			System.setOut(old);
		}
		String line = out.toString();
		// The line must begin with the converter's version followed by a space, and must not
		// contain "evaluation".
		assertTrue(line, line.startsWith(MELVATRO.getVersion() + " ") && !line.contains("evaluation"));
	}
}
