package com.other.pdf;

import com.other.ContextManager;
import com.other.Request;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.wellarel.melvatro.MELVATRO;
import org.wellarel.melvatro.PD4PageMark;

/**
 * Converts HTML to PDF bytes through MELVATRO or the external wkhtmltopdf command, chosen by the
 * pdfExport global property.
 */
public class GeneratePDF {
	
	public static String pdfDir = ("PDF");
	public static byte[] generate(String content) {
		return generate(new Request(), content);
	}
	public static byte[] generate(Request req, String content) {
		
		try {
			File destFolderPDF = new File(pdfDir);
			if (!destFolderPDF.exists())
				destFolderPDF.mkdirs();
			Properties props = ContextManager.getGlobalProperties(0);
			String pdfExport = (String)props.get("pdfExport");
			// Only the exact value "wkHtml" selects the external command; a missing or any other
			// value uses MELVATRO.
			if ("wkHtml".equals(pdfExport)) {
				return useWkHtml(content);
			} else {
				return FitToMelvaTro.doConversion(req, content);
			}
		} catch (IOException e) {
			System.out.println("Exception::" + e);
		} catch (Exception e) {
			System.out.println("Exception::" + e);
		}
		// Any failure returns the bytes of this text rather than a PDF, so callers always receive
		// a non-null array.
		return "check exception log".getBytes();

	}
	public static byte[] useWkHtml(String content) throws Exception {
		// Each call has its own input and output files, so calls at the same time keep apart; both
		// are removed when the call ends.
		File html = File.createTempFile("wkhtmltopdf", ".html", new File(pdfDir));
		File pdf = new File(html.getPath().replaceAll("html$", "pdf"));
		try {
			FileUtils.writeStringToFile(html, content);
			Properties props = ContextManager.getGlobalProperties(0);
			// Paths are absolute; the command line is split on whitespace, so the paths must contain
			// no spaces. The command's messages are dropped, so a full pipe cannot stop it.
			Process p = new ProcessBuilder((props.get("wkhtmltopdfCMD") + " " + html.getAbsolutePath() + " " + pdf.getAbsolutePath()).trim().split("\\s+"))
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// The PDF is read only after the command exits, so the file is complete.
			p.waitFor();
			return FileUtils.readFileToByteArray(pdf);
		} finally {
			html.delete();
			pdf.delete();
		}
	}
	public static void showVersion()
    {
        String PATTERN = "test";
        try
        {
            PD4PageMark pm = new PD4PageMark();
            
            boolean pro = true;
            try
            {
                pm.setHtmlTemplate(PATTERN);
                // The library counts as the Pro edition only if the template reads back unchanged.
                pro = PATTERN.equals(pm.getHtmlTemplate());
            }
            catch (Throwable e)
            {
                pro = false;
            }
            
            System.out.println(MELVATRO.getVersion()
                    + (pro ? " Pro" : " Std/Web")
                    + (MELVATRO.isDemoMode() ?
                            " evaluation version" : "")
            );
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
	
	public static void avoidHanging(){


        MELVATRO melvatro = new MELVATRO();

        java.util.Map map = new HashMap();

        //INCREASE TIMEOUT:
        map.put( "melvatro.socket.timeout", "30000"); //30 seconds
        melvatro.setDynamicParams(map);

    }
	public static void main(String args[]){
		showVersion();
	}
}
