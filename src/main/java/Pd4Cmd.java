/*
 * Converts an HTML page at a URL into a PDF, or RTF when asked, with a MELVATRO converter driven
 * by command-line arguments. main walks the arguments once and stores each option in a static
 * field, then checks that the source URL and HTML width were given. It then calls convert on a new
 * instance. convert reads the same static fields, applies them to a fresh converter in a fixed
 * order, builds optional footer and header page marks, and renders to a file or to standard
 * output. Because all state is static, parsing must finish before convert runs.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.wellarel.melvatro.MELVATRO;
import org.wellarel.melvatro.PD4Constants;
import org.wellarel.melvatro.PD4PageMark;

public class Pd4Cmd {

	/**
	 * First positional argument, later passed to new URL, so it must be a full URL string such as
	 * a file: or http: address.
	 */
	private static String sourceUrl;
	/**
	 * -1 means the width has not been given yet; the second positional argument replaces it.
	 */
	private static int htmlWidth = -1;
	/**
	 * Either the name of a public field of PD4Constants, looked up by reflection in convert, or a
	 * size written as WxH such as 595x842.
	 */
	private static String pageFormat = "A4"; // e.g. A3 LEGALL LETTER
	/**
	 * -1 means no -permissions option; any other value is a number parsed from the argument.
	 */
	private static int permissions = -1;
	/**
	 * Only HEADINGS or ANCHORS, in any case, have an effect; other values are ignored.
	 */
	private static String bookmarks; //"ANCHORS"
	/**
	 * Only LANDSCAPE, in any case, rotates the page size; any other value, PORTRAIT included,
	 * leaves it unchanged.
	 */
	private static String orientation; //LANDSCAPE
	private static String insets; //"20,20,20,10,mm"
	private static String ttfFontsDir; // "ttf/"
	private static String outputPath;
	private static boolean smartTableSplit;
	private static String outputFormat;
	private static boolean pdfForms;
	private static boolean protectPhysicalUnits;
	private static boolean adjustWidth;
	private static boolean fitPage;
	private static boolean hyperlinksEnabled = true;
	private static boolean imageSplitEnabled = true;
	private static boolean pdfa;
	private static boolean debug;
	private static String authorName;
	private static String titleOverride;
	private static String pageRange;
	private static String password;
	private static String bgColor;
	private static String bgImage;
	/**
	 * Created on first -addstyle and kept in argument order; null means no extra styles.
	 */
	private static ArrayList styles;
	/**
	 * Cookie name to value; a repeated name keeps the last value given.
	 */
	private static HashMap cookies;
	/**
	 * Name to value pairs from -param, handed to the converter as one map.
	 */
	private static HashMap dynamicParams;
	private static String headerHtml;
	private static String footerHtml;
	private static String encoding;
	private static String multicolumnSpec; //"3,10mm"
	private static String mergePath;
	/**
	 * True only when the word after the merge path is "after", in any case.
	 */
	private static boolean mergeAfter;
	
	/**
	 * Throws an Exception with a readable message for malformed insets, page format or multicolumn
	 * text; main does not catch it.
	 */
	private void convert() throws Exception {
		MELVATRO ml = new MELVATRO();
		
		if(insets != null) {
			// Tokens are read as top, left, bottom, right, units, so "5,10,5,5,mm" gives
			// Insets(5,10,5,5) in millimetres. Fewer than five tokens or a non-number makes a call
			// throw, and the catch reports the raw text. Extra tokens are ignored, and any unit
			// other than mm goes to setPageInsets.
			StringTokenizer stk = new StringTokenizer(insets, ",");
			try {
			int top = Integer.parseInt(stk.nextToken());
			int left = Integer.parseInt(stk.nextToken());
			int bottom = Integer.parseInt(stk.nextToken());
			int right = Integer.parseInt(stk.nextToken());
			String units = stk.nextToken();
			Insets ins = new Insets(top,left,bottom,right);
			if("mm".equalsIgnoreCase(units)) {
				ml.setPageInsetsMM(ins);				
			} else {
				ml.setPageInsets(ins);				
			}
			} catch(Exception ex) {
				throw new Exception("Invalid page insets (top, left, bottom, right, units): "+insets);
			}
		}
		ml.setHtmlWidth(htmlWidth);		
		
		try {
			// A name that is not a field of PD4Constants, such as "595x842", makes getField throw,
			// so control moves to the WxH parsing below. Field lookup is case-sensitive, so a
			// lower-case name also falls through and then fails as WxH.
			Dimension pze = (Dimension) PD4Constants.class.getField(pageFormat).get(ml);
			if(orientation != null && "LANDSCAPE".equalsIgnoreCase(orientation)) {
				pze = ml.changePageOrientation(pze);
			}
			ml.setPageSize(pze);
		} catch (Exception ex) {
			//parsing size parameter WxH
			StringTokenizer stk = new StringTokenizer(pageFormat, "x");
			try {
				int width = Integer.parseInt(stk.nextToken());
				int height = Integer.parseInt(stk.nextToken());
				if(height < 1 || width < 1) throw new Exception("nop");
				Dimension pze = new Dimension(width, height);
				if(orientation != null && "LANDSCAPE".equalsIgnoreCase(orientation)) {
					pze = ml.changePageOrientation(pze);
				}
				ml.setPageSize(pze);
			} catch(Exception e) {
				throw new Exception("Invalid page format: "+pageFormat);				
			}
		}
		
		ml.enableSmartTableBreaks(smartTableSplit);
		// With a number, the password or the literal "empty" is used. With only a password, the
		// fixed code -4 is passed. With neither, setPermissions is never called.
		if(permissions != -1) {
			if(password != null) {
				ml.setPermissions(password, permissions, true);
			} else {
				ml.setPermissions("empty", permissions, true);
			}
		} else {
			if(password != null) {
				ml.setPermissions(password, -4, true);
			}
		}
		if(bookmarks != null) {
			if("HEADINGS".equalsIgnoreCase(bookmarks)) {
				ml.generateOutlines(true);
			} else if("ANCHORS".equalsIgnoreCase(bookmarks)) {
				ml.generateOutlines(false);
			}
		}
		// An empty directory string is treated the same as no -ttf option.
		if(ttfFontsDir != null && ttfFontsDir.length() > 0) {
			ml.useTTF(ttfFontsDir, true);
		}
		if(pdfForms) {
			ml.generatePdfForms(true, "Arial");
		}
		if(protectPhysicalUnits) {
			ml.protectPhysicalUnitDimensions();
		}
		if(adjustWidth) {
			ml.adjustHtmlWidth();
		}
		if(fitPage) {
			ml.fitPageVertically();
		}
		if(!hyperlinksEnabled) {
			ml.disableHyperlinks();
		}
		if(!imageSplitEnabled) {
			ml.enableImgSplit(false);
		}
		if(authorName != null) {
			ml.setAuthorName(authorName);
		}
		if(titleOverride != null) {
			ml.setDocumentTitle(titleOverride);
		}
		if(pageRange != null) {
			ml.outputRange(pageRange);
		}
		if(dynamicParams != null) {
			ml.setDynamicParams(dynamicParams);
		}
		
		if(encoding != null) {
			ml.overrideDocumentEncoding(encoding);
		}
		
		if(styles != null) {
			Iterator iter = styles.iterator();
			while(iter.hasNext()) {
				String style = (String) iter.next();
				ml.addStyle(style, true);
			}
		}
		
		if(cookies != null) {
			Iterator iter = cookies.keySet().iterator();
			while(iter.hasNext()) {
				String cname = (String) iter.next();
				ml.setCookie(cname, (String) cookies.get(cname));
			}
		}

		// "3,10mm" gives columns 3, units "mm", value cut to "3,10", gap 10 and mm true. "2,25pt"
		// gives gap 25 with mm false. "2,25" takes "25" as the units, strips nothing and still
		// gives gap 25 with mm false. Text without a comma, or with an empty or non-numeric part,
		// ends in the catch.
		if(multicolumnSpec != null) {
			String value = multicolumnSpec;
			int pos = value.indexOf(',');
			try {
				if(pos < 0) throw new Exception();
				int columns = Integer.parseInt(value.substring(0, pos));
				String units = value.substring(value.length()-2);
				boolean columnGapIsMM = false;
				if("mm".equalsIgnoreCase(units)) {
					columnGapIsMM = true;
					value = value.substring(0, value.length() - 2);
				}
				if("pt".equalsIgnoreCase(units)) {
					value = value.substring(0, value.length() - 2);
				}
				int colGap = Integer.parseInt(value.substring(pos+1));
					
				ml.generateMulticolumn(columns, colGap, columnGapIsMM);
			} catch(Exception ex) {
				throw new Exception("Invalid multicolumn definition (columns,gap): "+multicolumnSpec+"\nExample: '3,10mm' or '2,25pt'");
			}
		}
		
		// debug first: generatePdfa() prints its warning only with debug info enabled
		if(debug) {
			ml.enableDebugInfo();
		}
		
		if(pdfa) {
			ml.generatePdfa(true);
		}
		
		// The merge file is opened before rendering, so a missing path throws here and nothing is
		// rendered.
		if(mergePath !=  null) {
			ml.merge(new FileInputStream(mergePath), 1, -1, mergeAfter);
		}
		
		// Only rtf or rtfwmf are forwarded; any other value, "pdf" included, keeps the converter's
		// default format.
		if(outputFormat != null && 
				("rtf".equalsIgnoreCase(outputFormat) || "rtfwmf".equalsIgnoreCase(outputFormat))) {
			ml.outputFormat(outputFormat);
		}
		
		// Footer HTML, background image and background colour share one footer mark, so -bgcolor
		// alone still installs a footer. Whitespace-only values count as absent.
		if((footerHtml != null && footerHtml.trim().length() > 0)
			|| (bgImage != null && bgImage.trim().length() > 0)
			|| (bgColor != null && bgColor.trim().length() > 0)
			) { 
			PD4PageMark footer = new PD4PageMark();
			footer.setAreaHeight(-1);
			try {
				if(footerHtml != null && footerHtml.trim().length() > 0) {
					footer.setHtmlTemplate(footerHtml);
				}
				if(bgImage != null && bgImage.trim().length() > 0) {
					footer.setPageBackgroundImageUrl(bgImage);
				}
				if(bgColor != null && bgColor.trim().length() > 0) {
					// Color.decode accepts forms like "#ffffcc" or "0xffffcc". A bad value throws
					// inside this try, the trace is printed, setPageFooter is skipped and
					// conversion continues without the footer.
					footer.setPageBackgroundColor(Color.decode(bgColor));
				}
			
				ml.setPageFooter(footer);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		// Unlike the footer, the header is not wrapped in a try, so an exception here ends the
		// conversion.
		if(headerHtml != null && headerHtml.trim().length() > 0) { 
			PD4PageMark header = new PD4PageMark();
			header.setAreaHeight(-1);
			
			header.setHtmlTemplate(headerHtml);
			ml.setPageHeader(header);
		}
		
		if(outputPath != null) {
			// The file is opened before rendering, and the finally block closes it even when
			// render throws.
			OutputStream pdf = new FileOutputStream(outputPath);
			
			try {
				ml.render(new URL(sourceUrl), pdf);
			} finally {
				pdf.close();
			}
		} else {
			// Without -out the output goes to System.out, which is left open.
			ml.render(new URL(sourceUrl), System.out);
		}
	}
	/**
	 * Prints the error and the usage text, then returns without converting, when an option is
	 * missing its value, a dash argument is unknown, or there are too many positionals. A
	 * non-numeric width or permissions value instead throws NumberFormatException from
	 * Integer.parseInt.
	 */
	public static void main(String[] args) throws Exception {		
		// Windows shells quote with double quotes, others with single quotes
		char quoteMark = (File.separatorChar == '\\')? '"' : '\'';

		// Needed because pageFormat starts as "A4" and is never null, so it cannot show whether
		// the third positional argument was seen.
		boolean pageFormatIsDefined = false;
		String usage =
		"Usage: java -Xmx512m [-Djava.awt.headless=true] Pd4Cmd "
			+quoteMark+"<url>"+quoteMark+" <htmlWidth> [pageFormatName|WxH] "
			+"[-pdfa] [-smarttablesplit] [-permissions <NUMBER>] [-bookmarks <HEADINGS|ANCHORS>] "
			+"[-orientation <PORTRAIT|LANDSCAPE>] [-insets <T,L,B,R,><mm|pt>] [-bgcolor <#RGB>] [-bgimage "+quoteMark+"<url>"+quoteMark+"] [-ttf <ttf_fonts_dir>]"
			+"[-addstyle <CSS code>] [-pdfforms] [-multicolumn <nr,gap>] "
			+"[-protectpud] [-adjustwidth] [-fitapage] [-nohyperlinks] [-noimagesplit] "
			+"[-author <author name>] [-title <title override>] [-cookie <name> <value>] [-param <name> <value>] "
			+"[-header "+quoteMark+"<header HTML code>"+quoteMark+"] "
			+"[-footer "+quoteMark+"<footer HTML code>"+quoteMark+"] "
			+"[-pagerange <page>] [-encoding <HTML encoding>] [-outformat <pdf|"+"rtf"+"|"+"rtfwmf"+"] "
			+"[-out <output_file_path>] [-password <password>] [-merge <path> <after|before>] [-debug]";
	
		// Options that take values advance i inside their branch, so the loop skips the values it
		// has consumed.
		for(int i=0;i<args.length;i++) {
			if("-pdfforms".equalsIgnoreCase(args[i])) {
				pdfForms = true;
			} else if("-protectpud".equalsIgnoreCase(args[i])) {
				protectPhysicalUnits = true;
			} else if("-adjustwidth".equalsIgnoreCase(args[i])) {
				adjustWidth = true;
			} else if("-fitapage".equalsIgnoreCase(args[i])) {
				fitPage = true;
			} else if("-nohyperlinks".equalsIgnoreCase(args[i])) {
				hyperlinksEnabled = false;
			} else if("-pdfa".equalsIgnoreCase(args[i])) {
				pdfa = true;
			}  else if("-noimagesplit".equalsIgnoreCase(args[i])) {
				imageSplitEnabled = false;
			} else if("-debug".equalsIgnoreCase(args[i])) {
				debug = true;
			} else if("-smarttablesplit".equalsIgnoreCase(args[i])) {
				smartTableSplit = true;				
			} else if("-bgcolor".equals(args[i])) {
				i++;
				// i equals args.length when the option was the last argument and has no value
				// after it.
				if(i == args.length) {
					System.out.println("invalid parameter: color is missing (Example: -bgcolor "+quoteMark+"#ffffcc"+quoteMark+" or  -bgcolor 0xffffcc)");
					System.out.println(usage);
					return;
				}
				bgColor = args[i];
			} else if("-bgimage".equals(args[i])) {
				i++;
				if(i == args.length) {
					System.out.println("invalid parameter: background image URL is missing (Example: -bgimage "+quoteMark+"http://pdf-tool.example/i/blank.jpg"+quoteMark+" or -bgimage "+quoteMark+"file:/resources/images/blank.jpg"+quoteMark+")");
					System.out.println(usage);
					return;
				}
				bgImage = args[i];
			} else if("-author".equals(args[i])) {
				i++;
				if(i == args.length) {
					System.out.println("invalid parameter: author name is missing");
					System.out.println(usage);
					return;
				}
				authorName = args[i];
			} else if("-title".equals(args[i])) {
				i++;
				if(i == args.length) {
					System.out.println("invalid parameter: title override string is missing");
					System.out.println(usage);
					return;
				}
				titleOverride = args[i];
			} else if("-password".equals(args[i])) {
				i++;
				if(i == args.length) {
					System.out.println("invalid parameter: password string is missing");
					System.out.println(usage);
					return;
				}
				password = args[i];
			} else if("-multicolumn".equals(args[i])) {
				i++;
				if(i == args.length) {
					System.out.println("invalid parameter: multicolumn definition is missing");
					System.out.println(usage);
					return;
				}
				multicolumnSpec = args[i];
			} else if("-pagerange".equals(args[i])) {
				i++;
				if(i == args.length) {
					System.out.println("invalid parameter: no output page range definition string (Example: -pagerange "+quoteMark+"2-3,7+"+quoteMark+")");
					System.out.println(usage);
					return;
				}
				pageRange = args[i];					
			} else if("-header".equals(args[i])) {
				i++;
				if(i == args.length) {
					System.out.println("invalid parameter: PDF header definition HTML code is missing (Example: -header "+quoteMark+"<div width=100% align=right>$[page] of $[total]</div>"+quoteMark+")");
					System.out.println(usage);
					return;
				}
				headerHtml = args[i];
			} else if("-footer".equals(args[i])) {
				i++;
				if(i == args.length) {
					System.out.println("invalid parameter: PDF footer definition HTML code is missing (Example: -footer "+quoteMark+"<div width=100% align=right>$[page] of $[total]</div>"+quoteMark+")");
					System.out.println(usage);
					return;
				}
				footerHtml = args[i];					
			} else if("-addstyle".equals(args[i])) {
				i++;
				if(i == args.length) {
					System.out.println("invalid parameter: style definition is missing  (Example: -addstyle "+quoteMark+"IMG, TR {page-break-inside: avoid}"+quoteMark+")");
					System.out.println(usage);
					return;
				}
				// -addstyle may be repeated, and each style is appended in order.
				if(styles == null) {
					styles = new ArrayList();
				}
				styles.add(args[i]);
			} else if("-cookie".equals(args[i])) {
				i++;
				// Two values are needed at i and i+1. For arguments ending in "-cookie NAME", i
				// points at NAME and i+1 equals the length, so the error is printed.
				if(i+1 >= args.length) {
					System.out.println("invalid parameter: incomplete cookie data  (Example: -cookie JSESSIONID "+quoteMark+"9034657927465;path=/"+quoteMark+")");
					System.out.println(usage);
					return;
				}
				if(cookies == null) {
					cookies = new HashMap();
				}
				String name = args[i];
				i++;
				String value = args[i];
				cookies.put(name, value);
			} else if("-merge".equals(args[i])) {
				i++;
				if(i+1 >= args.length) {
					System.out.println("invalid parameter: incomplete merge specification  (Example: -merge /path/to/frontpage.pdf before)");
					System.out.println(usage);
					return;
				}
				mergePath = args[i];
				i++;
				// Any second word other than "after", "before" included, sets false.
				mergeAfter = "after".equalsIgnoreCase(args[i]);
			} else if("-param".equals(args[i])) {
				i++;
				if(i+1 >= args.length) {
					System.out.println("invalid parameter: incomplete parameter data  (Example: -param melvatro.basic.authentication "+quoteMark+"user:password"+quoteMark+")");
					System.out.println(usage);
					return;
				}
				if(dynamicParams == null) {
					dynamicParams = new HashMap();
				}
				String name = args[i];
				i++;
				String value = args[i];
				dynamicParams.put(name, value);
			} else if("-permissions".equals(args[i])) {
				i++;
				if(i == args.length) {
					System.out.println("invalid parameter: missing permissions number (a sum of single permission codes)");
					System.out.println(usage);
					return;
				}
				// A non-numeric value throws NumberFormatException out of main.
				permissions = Integer.parseInt(args[i]);
			} else if("-bookmarks".equals(args[i])) {
				i++;
				if(i == args.length) {
					System.out.println("invalid parameter: missing bookmark type (HEADINGS or ANCHORS)");
					System.out.println(usage);
					return;
				}
				bookmarks = args[i];
			} else if("-orientation".equals(args[i])) {
				i++;
				if(i == args.length) {
					System.out.println("invalid parameter: missing orientation type (PORTRAIT or LANDSCAPE)");
					System.out.println(usage);
					return;
				}
				orientation = args[i];
			} else if("-outformat".equals(args[i])) {
				i++;
				if(i == args.length) {
					System.out.println("invalid parameter: missing format type (pdf OR rtf OR rtfwmf)");
					System.out.println(usage);
					return;
				}
				outputFormat = args[i];
			} else if("-insets".equals(args[i])) {
				i++;
				if(i == args.length) {
					System.out.println("invalid parameter: missing insets (for exampe: -insets 5,10,5,5,mm)");
					System.out.println(usage);
					return;
				}
				insets = args[i];
			} else if("-ttf".equals(args[i])) {
				i++;
				if(i == args.length) {
					System.out.println("invalid parameter: missing TTF fonts directory");
					System.out.println(usage);
					return;
				}
				ttfFontsDir = args[i];
			} else if("-encoding".equals(args[i])) {
				i++;
				if(i == args.length) {
					System.out.println("invalid parameter: missing encoding name");
					System.out.println(usage);
					return;
				}
				encoding = args[i];
			} else if("-out".equals(args[i])) {
				i++;
				if(i == args.length) {
					System.out.println("invalid parameter: missing output file name");
					System.out.println(usage);
					return;
				}
				outputPath = args[i];				
			} else {
				// This dash check runs before positional handling, so a negative width such as -1
				// is reported as an unknown parameter.
				if(args[i].startsWith("-")) {
					System.out.println("unknown parameter: "+args[i]);
					System.out.println(usage);
					return;
				}
				// Positionals fill in order: "file:/a.html 800 LETTER" sets the URL, a width of
				// 800 and LETTER. A fourth positional is reported as unexpected.
				if(sourceUrl == null) {
					sourceUrl = args[i];
				} else if(htmlWidth == -1) {
					htmlWidth = Integer.parseInt(args[i]);
				} else if(pageFormatIsDefined == false) {
					pageFormatIsDefined = true;
					pageFormat = args[i];
				} else {
					System.out.println("unexpected parameter: "+args[i]);
					System.out.println(usage);
					return;					
				}
			}
		}

		// These checks run after the loop because options and positionals may appear in any order.
		if(sourceUrl == null) {
			System.out.println("source URL is missing");
			System.out.println(usage);
			return;
		}
		if(htmlWidth == -1) {
			System.out.println("HTML width parameter is missing");
			System.out.println(usage);
			return;			
		}
		
		// debug info is not written when the PDF goes to standard output
		if(outputPath == null) {
			debug = false;
		}
		// The new instance has no fields of its own; convert reads the static values set above.
		new Pd4Cmd().convert();
	}
}
