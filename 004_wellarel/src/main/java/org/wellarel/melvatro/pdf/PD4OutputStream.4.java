package org.wellarel.melvatro.pdf;

import java.awt.Color;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import org.wellarel.melvatro.pdf.parser.ParsedPages;

/**
 * Writes the document body as PDF text and objects: page content streams, images, annotations,
 * outlines, the catalog and the info dictionary.
 */
public class PD4OutputStream extends PD4PdfBase  {

    private boolean pendingImageFlush = false;
    private boolean compressed = false;

    private FontInfo currentFont;
    private boolean documentStarted = false;

	protected int pageHeight = 842;
    private int defaultPageHeight = 842;
	private int lastRectangleHeight = 0;
    private int saveDepth2 = 0;
	private int ctmDepth = 0;
	private boolean pageOpen = false;
	private StringBuffer contentBuffer = new StringBuffer();
	private StringBuffer trailerBuffer = new StringBuffer();
	private StringBuffer objectBuffer = new StringBuffer();

	private Color currentColor = Color.black;
	private StringBuffer diagnostics;
	private boolean columnLayout;
	private boolean ignoreColumnWidth;
	private int columnGap;
	private int partIndex;
	private int columnWidth;
	private boolean outputEnabled = true;
	private String openActionMode;
	private ParsedPages parsedDocument;
	private boolean appendImportedOutlines;
	private Vector importedOutlines;
	private boolean clipCheckDisabled;
	private boolean flipY;
	private boolean outlinesWritten;
	private boolean partialOutput = false;
	private int lastPageIndex = -1;

	/**
	 * Writes the outline tree (own and imported outline items) and returns the
	 * number of the /Outlines object, or -1 if there are no outlines.
	 */
	private final int writeOutlines() throws IOException {
		OutlineItem firstImported = null;
		OutlineItem lastImported = null;
		int importedCount = 0;
		if (importedOutlines != null) {
			// Imported outline items all become level 1; the item without /Prev starts the
			// imported sibling chain and the item without /Next ends it.
			for (ParsedPages.PdfDictionary dictionary : (Vector<ParsedPages.PdfDictionary>) importedOutlines) {
				OutlineItem item = new OutlineItem(dictionary);
				item.level = 1;
				if (dictionary.getEntry("Prev") == null) {
					firstImported = item;
				}
				if (dictionary.getEntry("Next") == null) {
					lastImported = item;
				}
				if (outlines == null) {
					outlines = new ArrayList<>();
				}
				outlines.add(item);
				importedCount++;
			}
			// point the imported siblings' references to their renumbered objects
			for (ParsedPages.PdfDictionary dictionary : (Vector<ParsedPages.PdfDictionary>) importedOutlines) {
				ParsedPages.PdfReference prev = (ParsedPages.PdfReference) dictionary.getEntry("Prev");
				if (prev != null) {
					prev.targetNumber = ((ParsedPages.PdfDictionary) parsedDocument.getObject(prev.objectNumber)).outputNumber;
				}
				ParsedPages.PdfReference next = (ParsedPages.PdfReference) dictionary.getEntry("Next");
				if (next != null) {
					next.targetNumber = ((ParsedPages.PdfDictionary) parsedDocument.getObject(next.objectNumber)).outputNumber;
				}
			}
		}
		if (outlines != null) {
			OutlineItem first = null;
			OutlineItem last = null;
			int topCount = 0;
			// Indexed by item level, so levels must stay within 0..6.
			boolean[] usedLevels = new boolean[7];
			usedLevels[6] = false;
			usedLevels[5] = false;
			usedLevels[4] = false;
			usedLevels[3] = false;
			usedLevels[2] = false;
			usedLevels[1] = false;
			OutlineItem root = null;
			// Starts at 6; an item at level 6 cannot lower it, so it stays 6 when no own item sits
			// above that level.
			int topLevel = 6;
			// find the highest level used by the document's own outline items
			for (Object o : outlines) {
				if (!(o instanceof OutlineItem)) {
					continue;
				}
				OutlineItem item = (OutlineItem) o;
				// Ignored and imported items do not decide the top level; level 1 cannot be
				// beaten, so the scan stops there.
				if (item.ignored || item.importedDictionary != null || item.level >= topLevel) {
					continue;
				}
				topLevel = item.level;
				if (topLevel == 1) {
					break;
				}
			}
			for (Object o : outlines) {
				if (o instanceof OutlineItem) {
					OutlineItem item = (OutlineItem) o;
					usedLevels[item.level] = true;
					if (item.level == topLevel) {
						// The root is the first top-level item in list order; first and last are
						// those with no previous or next sibling.
						if (root == null) {
							root = item;
						}
						if (item.prevNumber < 0) {
							first = item;
						}
						if (item.nextNumber < 0) {
							last = item;
						}
						topCount++;
					}
				}
			}
			// Links the imported chain into the top-level chain only when both its ends were
			// found.
			if (firstImported != null && lastImported != null) {
				if (!appendImportedOutlines) {
					// imported items go in front of the own ones
					if (first != null) {
						first.prevNumber = lastImported.pdfObject.number;
						lastImported.nextNumber = first.pdfObject.number;
					}
					first = firstImported;
					if (last == null) {
						last = lastImported;
					}
				} else {
					// imported items follow the own ones
					if (last != null) {
						last.nextNumber = firstImported.pdfObject.number;
						firstImported.prevNumber = last.pdfObject.number;
					}
					last = lastImported;
					if (first == null) {
						first = firstImported;
					}
				}
			}
			// The number is reserved before any item is written so each item can name it as its
			// parent; the object body follows the items.
			PdfObject outlinesObject = newObject();
			int count;
			// With one top-level item that has no target page, its children are written as
			// top-level entries instead.
			if (topCount == 1 && root != null && root.targetPage == -1) {
				// a single root without a target: descend to the first level that has one
				while (root.children.size() == 1 && ((OutlineItem) root.children.get(0)).targetPage == -1) {
					root = (OutlineItem) root.children.get(0);
				}
				for (Object o : outlines) {
					if (o instanceof OutlineItem) {
						OutlineItem item = (OutlineItem) o;
						if (item.importedDictionary != null) {
							root.addChild(item);
							prepareImportedOutline(item.importedDictionary);
						}
					}
				}
				count = topCount + importedCount;
				// First and last are recomputed from the root's children, so /First and /Last
				// point at them and not at the root.
				first = null;
				Iterator iterator = root.children.iterator();
				while (iterator.hasNext()) {
					OutlineItem item = (OutlineItem) iterator.next();
					if (item.importedDictionary != null) {
						ParsedPages.PdfReference parent = (ParsedPages.PdfReference) item.importedDictionary.getEntry("/Parent");
						// A /Parent not yet resolved is matched to the outline item built from the
						// same parsed dictionary.
						if (parent != null && parent.targetNumber < 0) {
							ParsedPages.PdfEntry parentEntry = parsedDocument.getObject(parent.objectNumber);
							Iterator iterator1 = outlines.iterator();
							while (iterator1.hasNext()) {
								Object o = iterator1.next();
								if (o instanceof OutlineItem) {
									OutlineItem candidate = (OutlineItem) o;
									if (candidate.importedDictionary == parentEntry) {
										item.parentItem = candidate;
									}
								}
							}
						}
					}
					item.writeItem(outlinesObject.number, usedLevels);
					if (first == null) {
						first = item;
					}
					last = item;
				}
			} else {
				for (OutlineItem item : (List<OutlineItem>) outlines) {
					if (item.importedDictionary != null) {
						linkImportedOutline(item, outlinesObject.number);
					}
					if (item.level == 1) {
						item.writeItem(outlinesObject.number, usedLevels);
					}
				}
				// Imported dictionaries are written in a second pass, after all level-1 items have
				// been written.
				for (OutlineItem item : (List<OutlineItem>) outlines) {
					if (item.importedDictionary != null) {
						writeImportedOutline(item.importedDictionary);
					}
				}
				count = topCount + importedCount;
			}
			outlinesObject.updateOffset();
			StringBuffer buffer = new StringBuffer();
			buffer.append(beginObject(outlinesObject.number).toString());
			buffer.append("/Count ").append(count).append("\n");
			buffer.append("/Type /Outlines\n");
			buffer.append("/First ").append(first != null ? first.pdfObject.number : -1).append(" 0 R\n");
			buffer.append("/Last ").append(last != null ? last.pdfObject.number : -1).append(" 0 R\n");
			buffer.append(endDictionary());
			write(buffer.toString());
			return outlinesObject.number;
		}
		return -1;
	}

	/**
	 * Writes the pending document resources and the /Catalog object; returns its number.
	 */
	private final int writeCatalog() throws IOException {
		if (image2ColorProfileMap != null) {
			for (ColorProfile profile : (Collection<ColorProfile>) image2ColorProfileMap.values()) {
				profile.writeObject();
			}
		}
		if (extGStates != null) {
			for (ExtGState state : (List<ExtGState>) extGStates) {
				state.writeObject();
			}
		}
		// Sorting by image key makes the order of the image objects independent of the map's
		// iteration order.
		Collection collection = docImages.values();
		List list = new ArrayList<>(collection);
		Collections.sort(list, new Comparator() {
			public int compare(Object o, Object o1) {
				return ((ImageEntry) o).imageKey.compareTo(((ImageEntry) o1).imageKey);
			}
		});
		for (ImageEntry image : (List<ImageEntry>) list) {
			// An image already written is not written twice.
			if (image.isWritten()) {
				continue;
			}
			if (image.encodedData != null) {
				PdfObject imageObject = newObject();
				image.objectNumber = imageObject.number;
				write(new StringBuffer().append("").append(imageObject.number).append(" 0 obj\n").toString());
				// The header is flushed before the image writes its own data, so the header
				// precedes it in the output.
				flush();
				if (image.sourceStream != null) {
					image.writeFromStream(imageObject.number);
				} else {
					image.writeData(imageObject.number, compressed);
				}
				write("endobj\n");
				continue;
			}
			// The mask object is written before the image; the pixel grabber it returns is passed
			// on so the image data comes from the same grab.
			PdfObject maskObject = newObject();
			image.maskObjectNumber = maskObject.number;
			write(new StringBuffer().append("").append(maskObject.number).append(" 0 obj\n").toString());
			PixelGrabber grabber = image.writeMask(maskObject.number);
			write("endobj\n");
			// Under PDF/A the mask object is still written, but the image's mask number is cleared
			// to -1.
			if (pdfa) {
				image.maskObjectNumber = -1;
			}
			PdfObject imageObject = newObject();
			image.objectNumber = imageObject.number;
			write(new StringBuffer().append("").append(imageObject.number).append(" 0 obj\n").toString());
			image.writeImage(imageObject.number, grabber, compressed);
			write("endobj\n");
		}
		if (annotations != null) {
			for (FileAttachment annotation : (List<FileAttachment>) annotations) {
				Object o = null;
				// A released attachment writes no objects and has its object numbers set to -1.
				if (annotation.isReleased()) {
					annotation.setObjectNumbers(-1, -1, -1);
					continue;
				}
				PdfObject annotationObject = newObject();
				annotation.writeAnnotation(annotationObject);
				PdfObject appearanceObject = newObject();
				annotation.writeAppearance(appearanceObject, annotationObject.number);
				flush();
				PdfObject fileObject = newObject();
				annotation.writeFileSpec(fileObject, appearanceObject.number);
				// The two appearance streams and the file spec numbers are recorded only for
				// attachments with an icon.
				if (annotation.icon != null) {
					PdfObject normalObject = newObject();
					annotation.writeAppearanceStream(normalObject, annotation.bounds.width, annotation.bounds.height);
					PdfObject rolloverObject = newObject();
					annotation.writeAppearanceStream(rolloverObject, annotation.bounds.width, annotation.bounds.height);
					annotation.setObjectNumbers(fileObject.number, normalObject.number, rolloverObject.number);
				}
			}
		}
		// The catalog is built last because it references the numbers returned by these writers.
		int pagesNumber = writePageTree();
		int outlinesNumber = writeOutlines();
		int namesNumber = writeNames();
		int acroFormNumber = -1;
		if (formElements != null) {
			int encodingNumber = writeEncoding();
			acroFormNumber = writeAcroForm(writeFormHelvFont(encodingNumber), encodingNumber);
		}
		int metadataNumber = -1;
		if (!pdfa && userDefinedProperties != null) {}
		PdfObject catalogObject = newObject();
		StringBuffer buffer = new StringBuffer();
		buffer.append(beginObject(catalogObject.number).toString());
		buffer.append("/Pages ").append(pagesNumber).append(" 0 R\n");
		buffer.append("/Type /Catalog\n");
		if (outlinesNumber > 0) {
			buffer.append("/Outlines ").append(outlinesNumber).append(" 0 R\n");
			buffer.append("/PageMode /UseOutlines\n");
		}
		if (metadataNumber > 0) {
			buffer.append("/Metadata ").append(metadataNumber).append(" 0 R\n");
		}
		if (documentTitle != null) {
			buffer.append("/ViewerPreferences <</DisplayDocTitle true>>\n");
		}
		if (namesNumber > 0) {
			buffer.append("/Names ").append(namesNumber).append(" 0 R\n");
		}
		if (acroFormNumber > 0) {
			buffer.append("/AcroForm ").append(acroFormNumber).append(" 0 R\n");
		}
		String openScript = "";
		if (jsActions != null && jsActions.size() > 0) {
			buffer.append("/AA <<");
			for (JsAction action : (List<JsAction>) jsActions) {
				// open actions are collected into the catalog's /OpenAction
				if ("OpenAction".equalsIgnoreCase(action.getEvent())) {
					openScript = new StringBuffer().append(openScript).append(action.getScript()).toString();
					continue;
				}
				buffer.append(action.toEntry(catalogObject.number));
			}
			buffer.append(">>\n");
		}
		if (openActionMode != null) {
			// "printdialog" is checked first, so a mode naming both only asks for the print
			// dialog; the print call runs after any user open script.
			if (openActionMode.indexOf("printdialog") >= 0) {
				openScript = new StringBuffer().append(openScript).append("this.print(true);").toString();
			} else if (openActionMode.indexOf("silentprint") >= 0) {
				openScript = new StringBuffer().append(openScript).append("this.print({bUI: false, bSilent: true});").toString();
			}
		}
		if (openScript.length() > 0) {
			buffer.append(new StringBuffer().append("/OpenAction <</JS ").append(encodeJavaScript(openScript, catalogObject.number)).append("\n")
					.toString());
			buffer.append("/S /JavaScript>>\n");
		}
		if (renderingProperties != null) {
			String property = renderingProperties.getProperty("melvatro.document.view.mode");
			String layout = null;
			// Values are matched ignoring case but written in canonical form; unknown values and
			// absent properties fall back to /OneColumn.
			if ("SinglePage".equalsIgnoreCase(property)) {
				layout = "SinglePage";
			} else if ("OneColumn".equalsIgnoreCase(property)) {
				layout = "OneColumn";
			} else if ("TwoColumnLeft".equalsIgnoreCase(property)) {
				layout = "TwoColumnLeft";
			} else if ("TwoColumnRight".equalsIgnoreCase(property)) {
				layout = "TwoColumnRight";
			} else if ("TwoPageLeft".equalsIgnoreCase(property)) {
				layout = "TwoPageLeft";
			} else if ("TwoPageRight".equalsIgnoreCase(property)) {
				layout = "TwoPageRight";
			}
			if (layout != null) {
				buffer.append(new StringBuffer().append("/PageLayout /").append(layout).append("\n").toString());
			} else {
				buffer.append("/PageLayout /OneColumn\n");
			}
		} else {
			buffer.append("/PageLayout /OneColumn\n");
		}
		buffer.append(endDictionary());
		write(buffer.toString());
		return catalogObject.number;
	}

	/**
	 * Writes the document information dictionary; returns its object number.
	 */
	private final int writeInfo() throws IOException {
		String creationDate = creationDateString(renderingProperties, false);
		PdfObject infoObject = newObject();
		StringBuffer buffer = new StringBuffer();
		buffer.append(beginObject(infoObject.number).toString());
		write(buffer.toString());
		String defaultName = getProducerName();
		String encoded = null;
		int usedDefault = 0;
		// The system property overrides the default creator name; a failure reading it falls back
		// to the default.
		try {
			String property = System.getProperty("melvatro.creator.application", null);
			if (property != null && property.length() > 0) {
				encoded = encodeText(property, infoObject.number, false);
			}
		} catch (Throwable t) {}
		if (encoded == null) {
			encoded = encodeText(defaultName, infoObject.number, false);
			usedDefault = 1;
		}
		write("/Creator ");
		write(encoded);
		write("\n");
		// If the creator came from the property, the encoded text is dropped so the producer does
		// not inherit it. If the creator used the default, that encoding is reused for the
		// producer unless the producer property is set.
		if (usedDefault == 0) {
			encoded = null;
		}
		try {
			String property = System.getProperty("melvatro.producer.application", null);
			if (property != null && property.length() > 0) {
				encoded = encodeText(property, infoObject.number, false);
			}
		} catch (Throwable t) {}
		if (encoded == null) {
			encoded = encodeText(defaultName, infoObject.number, false);
		}
		write("/Producer ");
		write(encoded);
		write("\n");
		if (authorName != null) {
			write("/Author ");
			write(encodeText(authorName, infoObject.number, false));
			write("\n");
		}
		if (documentTitle != null) {
			write("/Title ");
			write(encodeText(documentTitle, infoObject.number, false));
			write("\n");
		}
		if (keywords != null) {
			write("/Keywords ");
			write(encodeText(keywords, infoObject.number, false));
			write("\n");
		}
		if (description != null) {
			write("/Subject ");
			write(encodeText(description, infoObject.number, false));
			write("\n");
		}
		write("/CreationDate (");
		// With encryption the date bytes are encrypted in place under this object's number and
		// written raw; the flush puts "/CreationDate (" ahead of them.
		if (encryptor != null) {
			flush();
			byte[] bytes = creationDate.getBytes();
			encryptor.setObjectNumber(infoObject.number);
			encryptor.encrypt(bytes, bytes);
			writeBytes(bytes, 0, bytes.length);
		} else {
			write(creationDate);
		}
		write(")\n");
		if (userDefinedProperties != null) {
			for (String key : (Set<String>) userDefinedProperties.keySet()) {
				String value = (String) userDefinedProperties.get(key);
				// internal entries are not written out
				if (key.startsWith("%%%")) {
					continue;
				}
				String name = encodeName(key);
				write(new StringBuffer().append("/").append(name).append(" ").toString());
				flush();
				write(encodeText(value, infoObject.number, false));
				write("\n");
			}
		}
		write(endDictionary());
		return infoObject.number;
	}

	protected final PdfObject startPage() throws IOException {
        // An open page's stream is written before the next page object begins.
        if (pageOpen) {
            writePageStream();
        }

        PdfObject pageObject = newObject();

        write(pageObject.number + " 0 obj\n");
        currentPage.setPageObject(pageObject);

        // A page content stream starts in the default graphics state, so line width and the
        // current colour are applied again.
        setLineWidth(-1f);
        applyColor(currentColor, false);

        setupPage();

        // Diagnostics go into the first page only, unless melvatro.disable.diag is "true" in any
        // case; diagnostics must be non-null by then.
        if (pageCounter == 1) {
			String disable_diag = null;
            try {
                disable_diag = System.getProperty("melvatro.disable.diag");
            } catch (Throwable t) {}
			if (disable_diag == null || !disable_diag.equalsIgnoreCase("true")) {
                objectBuffer.append(diagnostics.toString());
            }
        }

        pageOpen = true;
        return pageObject;
	}

	/**
	 * Clips to the body area. Example: insets 36 on all sides, header and footer 20 on an 842-high
	 * page give "36 56 w 730 re W n".
	 */
	protected final void appendClipRect() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(currentPage.pageInsets.left).append(" ");
		buffer.append(currentPage.pageInsets.bottom + currentPage.footerHeight).append(" ");
		if (columnWidth > 0 && !ignoreColumnWidth) {
			buffer.append(columnWidth).append(" ");
		} else {
			buffer.append(currentPage.pageWidth - currentPage.pageInsets.left - currentPage.pageInsets.right).append(" ");
		}
		buffer.append(currentPage.pageHeight - currentPage.pageInsets.top - currentPage.pageInsets.bottom - currentPage.footerHeight - currentPage.headerHeight).append(" re W n\n");
		objectBuffer.append(buffer.toString());
	}

	public final void modifyCTM() {
		StringBuffer buffer = new StringBuffer();
        buffer.append("% modifyCTM\n");
		// The negative y scale makes y grow downward from the top of the body. Example: pageHeight
		// 842, top inset 36, header 20 put the origin at y 786.
		buffer.append(formatNumber((double) scale)).append(" 0 0 ").append(formatNumber((double) -scale)).append(" ");
		buffer.append(currentPage.pageInsets.left).append(" ");
		buffer.append(pageHeight - currentPage.pageInsets.top - currentPage.headerHeight).append(" cm\n");

		objectBuffer.append(buffer.toString());
	}

	/**
	 * specific for multi-column flow
	 */
	private final void shiftCTM() {
		StringBuffer buffer = new StringBuffer();
        // Closes saveDepth2 nested saves plus the one opened by the previous shift, leaving one
        // open save per column.
        for (int i=0; i<=saveDepth2; i++){
            buffer.append("Q\n");//finalize body so far
        }
        saveDepth2 = 0;
		buffer.append("q\n% shiftCTM\n");
        //set rect clip
		buffer.append(currentPage.pageInsets.left + (columnWidth + columnGap) * partIndex).append(" ");
		buffer.append(currentPage.pageInsets.bottom + currentPage.footerHeight).append(" ");
		buffer.append(columnWidth).append(" ");
		buffer.append(currentPage.pageHeight - currentPage.pageInsets.top - currentPage.pageInsets.bottom - currentPage.footerHeight - currentPage.headerHeight).append(" re W n\n");

		buffer.append(scale).append(" 0 0 ").append(-scale).append(" ");
		buffer.append(currentPage.pageInsets.left + (columnWidth + columnGap) * partIndex).append(" ");
		buffer.append(pageHeight - currentPage.pageInsets.top - currentPage.headerHeight).append(" cm\n");
		contentBuffer.append(buffer.toString());
	}

	public final void setCTM(double[] m) {
		StringBuffer buffer = new StringBuffer();
		// Null pops every save made by setCTM and concatCTM; otherwise those saves are closed and
		// one new save opened.
		if (m == null) {
			for (int i=0; i<ctmDepth; i++)
				buffer.append("Q\n");
			ctmDepth = 0;
		} else {
            if (!clipCheckDisabled){
                // The flip changes the caller's array and happens once at most: after it,
                // clipCheckDisabled stays true.
                if (flipY){
                    m[5] = flipYCoordinate((float) m[5]);
                    clipCheckDisabled = true;
                }
            }
			for (int i=0; i<ctmDepth; i++)
				buffer.append("Q\n");
			ctmDepth = 1;

            buffer.append("q\n% setCTM\n");
			buffer.append(formatNumber(m[0])).append(" ").append(formatNumber(m[1])).append(" ").append(formatNumber(m[2])).append(" ");
            buffer.append(formatNumber(m[3])).append(" ").append(formatNumber(m[4])).append(" ").append(formatNumber(m[5])).append(" ").append(" cm\n");
		}
		contentBuffer.append(buffer.toString());
	}


    public final void concatCTM(double[] m) {
		StringBuffer buffer = new StringBuffer();
		// Null closes one save made by a non-null call; calls must stay paired to keep ctmDepth
		// matching the stream.
		if (m == null) {
			ctmDepth--;
			buffer.append("Q\n%conct\n");
		} else {
            ctmDepth++;

            buffer.append("q\n% concatCTM\n");
			buffer.append(formatNumber(m[0])).append(" ").append(formatNumber(m[1])).append(" ").append(formatNumber(m[2])).append(" ");
            buffer.append(formatNumber(m[3])).append(" ").append(formatNumber(m[4])).append(" ").append(formatNumber(m[5])).append(" ").append(" cm\n");
		}
		contentBuffer.append(buffer.toString());
	}
	
	private final void writePageStream() throws IOException {
		if (!pageOpen) return;

        StringBuffer buffer = new StringBuffer();
        // Page setup and main content are wrapped in their own save and restore, then any open
        // column saves are closed, so the trailer is drawn outside all of them.
        buffer.append("q\n").append(objectBuffer.toString());
        buffer.append("% main stream\n").append(contentBuffer.toString());
        buffer.append("Q\n");

        for (int i=0; i<saveDepth2; i++){
            buffer.append("Q\n");
        }
        buffer.append(trailerBuffer.toString());
        trailerBuffer = new StringBuffer();

        saveDepth2 = 0;
        if (diags != null) {
            diags.append(buffer.toString().trim());
			diags.append("\n----------------------\n");
        }
		// The content and trailer buffers are reset for the next page, and any cached images are
		// flushed after the stream is written.
		writeStreamBytes(buffer.toString().getBytes(), currentPage.contentObject.number);
		contentBuffer = new StringBuffer();

		pageOpen = false;
		streamInitialized = false;

        if (pendingImageFlush) {
            flushCachedImages();
        }
    }
}
