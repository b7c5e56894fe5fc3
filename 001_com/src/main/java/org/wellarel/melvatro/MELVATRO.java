package org.wellarel.melvatro;

import com.melvatro.Dimensions;
import com.melvatro.ForcedTerminationException;
import com.melvatro.InvalidPasswordException;
import com.melvatro.InvokeException;
import com.melvatro.PageSize;
import com.melvatro.PdfDocument;
import com.melvatro.util.PdfRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/***
*
* Legacy facade that converts HTML/CSS input to PDF (or RTF and images)
* by delegating to the <code>com.melvatro.MELVATRO</code> core.
* The width of the rendered HTML is user-definable (the default is 640px),
* as are the page size and the page insets.
*
*/
@SuppressWarnings("unchecked")
public class MELVATRO extends PD4Constants {

/*-----------------------------------------------------------------------*
* internal properties
*-----------------------------------------------------------------------*/
 private static final String ISO_8859_1_ENCODING = "ISO8859_1";
 private static final String UTF8_ENCODING = "UTF8";
 private static final String FILE_ENCODING_PROPERTY = "file.encoding";
 private static final String COMPRESSION_PROPERTY = "melvatro.compression";

 //processing using the new core
 public com.melvatro.MELVATRO melvatroNew;

 private java.io.Reader inputReader;
 private java.io.Reader[] inputReaders;
 private OutputStream output;
 private java.net.URL baseUrl;
 private java.net.URL[] urls;
 private String encoding;

/*-----------------------------------------------------------------------*
* tunable properties
*-----------------------------------------------------------------------*/

 private int htmlWidth = 640;
 private Dimension pageSize;
 private Insets pageInsets;
 private PD4PageMark pageHeader;
 private PD4PageMark pageFooter;
 private java.util.Map dynamicParams;

 private static PD4ConfigHandler configHandler;

 private java.util.Properties properties;
 private boolean pdfaEnabled;
 private static boolean pdfaLicensed = true;
 private String outputFormat = "pdf";
 
 private int initialPageNumber;
 private boolean headerHeightLimitDisabled;

 private int renderWidth = -1;
 private int renderHeight = -1;

 private com.melvatro.cache.FileCache cache = null;

 private StringBuilder log = new StringBuilder();
 private boolean debugEnabled;

 public static final boolean isDemoMode(){
  return false;
 }

 public static final boolean isPro(){
  return true;
 }

 public static String getVersion() {
  return com.melvatro.MELVATRO.getVersion();
 }

 /**
  * The handler is static and is created and initialised only by the first instance that sees
  * melvatro.config.file set. Later instances reuse it, and any Throwable here is swallowed, so a
  * broken config never stops construction.
  */
 public MELVATRO() {
  pageSize = A4;
  pageInsets = new Insets(25,50,25,25);

  melvatroNew = new com.melvatro.MELVATRO();

  try{
   String configFile = System.getProperty("melvatro.config.file");
   if(configFile!=null && configHandler==null){
    String configClassName = System.getProperty("melvatro.config.handler.class");
    if(configClassName!=null){
     Class iniClass = null;
     // The handler class is looked up first with Class.forName, then through the thread context
     // class loader, then through the loader of FileCache.
     try{
      iniClass = Class.forName(configClassName);
     }catch(ClassNotFoundException e){
      try{
       iniClass = Thread.currentThread().getContextClassLoader().loadClass(configClassName);
      }catch(ClassNotFoundException e2){
       iniClass = com.melvatro.cache.FileCache.class.getClassLoader().loadClass(configClassName);
      }
     }
     if(iniClass!=null)
      configHandler = (PD4ConfigHandler)iniClass.newInstance();
    }else{
     configHandler = new PD4ConfigHandler();
    }
    if(configHandler!=null)
     configHandler.init(this, configFile);
   }
  
   // Handlers with forsuper unset are applied here, once per instance. Those with forsuper set are
   // applied at the start of each renderDocument() call instead.
   if(configHandler!=null&&!configHandler.forsuper){
    log.append("% extra config begin\n");
    configHandler.apply(this);
    log.append("% extra config end\n");
   }
  }catch(Throwable e){
   //suppress
  }
  cache = null;
  
  String documentID = null;
  try{
   documentID = System.getProperty("melvatro.document.id");
  }catch(Throwable e){
   //suppress
  }
  
  // Environment details are logged only when no melvatro.document.id system property is set.
  if(documentID==null){
   log.append("% MELVATRO version: "+getVersion()+"\n");
   log.append("% JDK version: "+System.getProperty("java.version")+"\n");
   log.append("% OS version: "+System.getProperty("os.name")+" ");
   log.append(System.getProperty("os.version")+"\n");
  }
  
  String encoding = null;
  try{
   encoding = System.getProperty(FILE_ENCODING_PROPERTY);
   log.append( "% File encoding: "+encoding+"\n");
  } catch (Throwable e) {
   //suppress
  }
 }

 
 /**
  * Read and merge failures are printed to stderr and not rethrown, so the caller cannot tell
  * whether the merge took place.
  */
 public void merge(InputStream stream, int firstPage, int lastPage, boolean pdfa){
  try {
   PdfDocument d=new PdfDocument(stream,null);
   d.read();
   melvatroNew.merge(d, firstPage, lastPage, pdfa);
  } catch (InvokeException e) {
   e.printStackTrace();
  } catch (InvalidPasswordException e) {
   e.printStackTrace();
  }catch (IOException e) {
   e.printStackTrace();
  }
 }
 
 public void merge(Reader reader, int firstPage, int lastPage, boolean pdfa){
  if(debugEnabled&&!isPro()){
   System.err.println("WARNING: merge() takes no effect in non-Pro MELVATRO versions");
  }
  try {
   PdfDocument d=new PdfDocument(new PdfRenderer(reader),null);
   d.read();
   melvatroNew.merge(d, firstPage, lastPage, pdfa);
  } catch (InvokeException e) {
   e.printStackTrace();
  } catch (InvalidPasswordException e) {
   e.printStackTrace();
  }catch (IOException e) {
   e.printStackTrace();
  }
 }


 /***
 *
 * Renders the HTML read from the given reader to the output stream.
 * The encoding of the reader is used as the document encoding.
 *
 * @param inputReader an input stream of HTML code.
 *
 * @param output the output stream where the rendered version of the provided
 * data will be written.
 */
 public void render(java.io.InputStreamReader inputReader,
   OutputStream output)
   throws java.security.InvalidParameterException,java.io.IOException {

  if (inputReader == null) {
   throw new InvalidParameterException("input stream reader is null");
  }
  if (output == null) {
   throw new InvalidParameterException("output stream is null");
  }

  // The document encoding is taken from the reader. readerToStream() later uses it to turn the
  // characters back into bytes.
  this.inputReader = inputReader; this.output = output;
  this.urls = null; this.inputReaders = null;
  encoding = inputReader.getEncoding();
  renderDocument();
 }

 public void render(java.io.StringReader inputReader, OutputStream output)
   throws java.security.InvalidParameterException,java.io.IOException {

  if (inputReader == null) {
   throw new InvalidParameterException("input stream reader is null");
  }
  if (output == null) {
   throw new InvalidParameterException("output stream is null");
  }

  // A StringReader carries no encoding, so the encoding field keeps whatever an earlier call set.
  // If none was set, readerToStream() encodes as UTF-8.
  this.inputReader = inputReader; this.output = output;
  this.urls = null; this.inputReaders = null;
  renderDocument();
 }

/***
 *
 * Renders the HTML read from the given reader to the output stream,
 * resolving relative links against the given document base.
 *
 * @param inputReader an input stream of HTML code.
 *
 * @param output the output stream where the rendered version of the provided
 * data will be written.
 *
 * @param documentBase the base of all relative links contained
 * in the HTML code (from which all relative links, like stylesheets or
 * images will be resolved by the parser).
 *
 * @see <code>java.net.URL</code>
 */
 public void render(java.io.InputStreamReader inputReader,
   java.io.OutputStream output,
   java.net.URL documentBase)
   throws java.security.InvalidParameterException,java.io.IOException  {

  if (documentBase == null) {
   throw new InvalidParameterException(
   "document base is null. use another render() method");
  }
  this.baseUrl = documentBase;
  encoding = inputReader.getEncoding();
  render(inputReader, output);
 }

 public void render(java.io.StringReader inputReader, java.io.OutputStream output,
   java.net.URL documentBase, String overridingEncoding)
   throws java.security.InvalidParameterException,java.io.IOException  {
  // "default" selects the JVM's file.encoding and falls back to ISO8859_1 if the property is
  // absent or cannot be read.
  if ("default".equalsIgnoreCase(overridingEncoding)){
   try{
    encoding = System.getProperty(FILE_ENCODING_PROPERTY, ISO_8859_1_ENCODING);
   }catch(Throwable e){
    encoding = ISO_8859_1_ENCODING;
   }
  }else{
   encoding = overridingEncoding;
  }
  render(inputReader, output, documentBase);
 }

/***
 * Renders the HTML read from the given reader to the output stream,
 * resolving relative links against the given document base.
 *
 * @param inputReader an input stream of HTML code.
 *
 * @param output the output stream where the rendered version of the provided
 * data will be written.
 *
 * @param documentBase the base of all relative links contained
 * in the HTML code (from which all relative links, like stylesheets or
 * images will be resolved by the parser).
 *
 * @see <code>render(java.io.StringReader, java.io.OutputStream)</code>
 * @see <code>java.net.URL</code>
 */
 public void render(java.io.StringReader inputReader,
   java.io.OutputStream output,
   java.net.URL documentBase)
   throws java.security.InvalidParameterException,java.io.IOException  {
  if (documentBase == null) {
   throw new InvalidParameterException(
   "document base is null. use another render() method");
  }
  this.baseUrl = documentBase;
  render(inputReader, output);
 }

 public void render(java.io.StringReader[] inputReaders,
   java.io.OutputStream output,
   java.net.URL documentBase)
   throws java.security.InvalidParameterException, java.io.IOException {
   if (inputReaders == null)
   throw new InvalidParameterException("input stream reader array is null");

 if (inputReaders.length < 1)
   throw new InvalidParameterException("input stream reader array is empty");

 if (output == null)
   throw new InvalidParameterException("output stream is null");

  // Unlike the single-reader overloads, a null documentBase is accepted here.
  this.baseUrl = documentBase;
  this.inputReaders = inputReaders;
  this.urls = null; this.inputReader = null;
  this.output = output;
  renderDocument();
 }

 /***
 * Renders a chunk of code located at a specified URL to the
 * <code>OutputStream</code> provided.
 *
 * @param urlString a <code>String</code> containing a right URL.
 *
 * @param output the <code>OutputStream</code> to write the result
 * of the conversion of the HTML stream read from the specified URL.
 *
 * @see <code>render(java.net.URL, java.io.OutputStream)</code>
 * @see <code>java.net.URL</code>
 */
 public void render(String urlString, OutputStream output)
   throws MalformedURLException, java.security.InvalidParameterException,
   java.io.IOException {
  render(new java.net.URL(urlString),output);
 }

 /***
 * Renders a chunk of code located at a specified URL to the
 * <code>OutputStream</code> provided.
 *
 * @param url an <code>URL</code> pointing to the stream of code to be rendered.
 *
 * @param output the <code>OutputStream</code> to write the result
 * of the conversion of the HTML stream read from the specified URL.
 *
 * @see <code>java.net.URL</code>
 */
 public void render(java.net.URL url, OutputStream output)
   throws java.security.InvalidParameterException,java.io.IOException {

  if (url == null)
   throw new InvalidParameterException("URL is null");

  if (output == null)
   throw new InvalidParameterException("output stream is null");

  log.append("% call with URL\n");
  
  this.urls = new java.net.URL[1];
  urls[0] = url;
  baseUrl = url;

  this.output = output;
  renderDocument();
 }

/***
 * Renders a set of URLs to the <code>OutputStream</code> provided.
 * Only the first URL is read.
 *
 * @param urls an array of <code>URL</code>s pointing to the code to be rendered.
 *
 * @param output the <code>OutputStream</code> to write the result
 * of the conversion.
 *
 * @see <code>java.net.URL</code>
 * @see <code>render(java.net.URL, java.io.OutputStream)</code>
 */
 public void render(java.net.URL[] urls, java.io.OutputStream output)
   throws java.security.InvalidParameterException,java.io.IOException {
  if (urls == null || urls.length == 0)
   throw new InvalidParameterException("array of URLs is null or empty");

  if (output == null)
   throw new InvalidParameterException("output stream is null");

  // Every element is checked, even though renderDocument() reads only urls[0].
  for (int i = 0; i < urls.length; i++) {
    if (urls[i] == null)
     throw new InvalidParameterException
     ("array of URLs contains a null value (index=" + i + ")");
  }

  log.append("% call with URL[]\n");
  
  this.urls = urls;
  this.output = output;
  renderDocument();
 }

 public void enableDebugInfo() {
  debugEnabled = true;
  melvatroNew.setLogLevel(1);
 }

 public void useTTF(String path, boolean embedForPrint) throws FileNotFoundException {
  if(debugEnabled&&!isPro()){
   System.err.println("WARNING: useTTF() takes no effect in non-Pro MELVATRO versions");
  }
  log.append("% ttf: "+path+"\n");
  melvatroNew.useTTF(path);
 }

 public void applyKerning(boolean apply) {
  melvatroNew.applyKerning(apply);
 }

 public void generatePdfForms(boolean form, String desc) {
  log.append("% pdfforms: "+form+", "+desc+"\n");
  if(debugEnabled&&!isPro()){
   System.err.println("WARNING: generatePdfForms() takes no effect in non-Pro MELVATRO versions");
  }
  melvatroNew.generateForms(form, desc);
 }

public void generateMulticolumn(int templateWidth, int colSpaceWidth, boolean mm) {
  log.append("% multicolumn: "+templateWidth+", "+colSpaceWidth+ (mm ? "mm" : "pt")+ "\n");
  if(debugEnabled&&!isPro()){
   System.err.println("WARNING: generateMulticolumn() takes no effect in non-Pro MELVATRO versions");
  }
  melvatroNew.generateMulticolumn(templateWidth, colSpaceWidth, mm);
 }


public void useServletContext(ServletContext context) {
  log.append("% useServletContext\n");
 }

public void useHttpRequest(HttpServletRequest request, HttpServletResponse response) {
   melvatroNew.useHttpRequest(request, response);
 }


public void setDefaultTTFs(String regular, String bold, String italic) {
  if(debugEnabled&&!isPro()){
   System.err.println("WARNING: setDefaultTTFs() takes no effect in non-Pro MELVATRO versions");
  }
  log.append("% defTTF: "+regular+"/"+bold+"/"+italic+"\n");
 }

 public void enableRenderingPatch(boolean apply) {
  log.append("% patch: "+apply+"\n");
 }

 public void useAdobeFontMetrics(boolean apply) {

  log.append("% metrics: "+apply+"\n");
 }

/***
 *
 * Enables PDF outlines generation.
 * If the parameter is <code>true</code> outlines are generated from
 * headings, otherwise they are generated from anchors.
 *
 * @param fromHeadings whether outlines are generated from headings
 * (<code>true</code>) or from anchors (<code>false</code>).
 */
 public void generateOutlines(boolean fromHeadings) {

  log.append("% outlines: "+fromHeadings+"\n");
  if(fromHeadings){
   melvatroNew.generateBookmarksFromHeadings(true);
  }else{
   melvatroNew.generateBookmarksFromAnchors(true);
  }
 }

 public void setSessionID(String id) {
  log.append("% sessionID: "+id+"\n");
  melvatroNew.setSessionID(id);
 }

 public void overrideDocumentEncoding(String encoding) {
  log.append("% override encoding: "+encoding+"\n");
  this.encoding = encoding;
  melvatroNew.overrideDocumentEncoding(encoding);
 }

 public void disableHyperlinks() {
  log.append("% disable hyperlinks\n");
  melvatroNew.enableHyperlinks(false);
 }

 public void enableImgSplit(boolean image_split) {
  log.append("% image split: "+image_split+"\n");
  if (!image_split) {
   // Only false adds a style. Passing true does not remove a style added earlier.
   MELVATRO.this.addStyle("IMG {page-break-inside: avoid}", true);
  }
 }

 public void enableTableBreaks(boolean forPrint) {
  log.append("% table breaks: "+forPrint+"\n");
  if(forPrint){
   // Same style as enableSmartTableBreaks(), but passed with preset=false instead of true.
   MELVATRO.this.addStyle("tr, table { page-break-inside: avoid }",false);
  }
 }


 public void enableSmartTableBreaks(boolean forPrint) {
  log.append("% sm table breaks: "+forPrint+"\n");
  if(forPrint){
   MELVATRO.this.addStyle("tr, table { page-break-inside: avoid }",true);
  }
 }
 public void setPageHeader(PD4PageMark headerConfig) throws InvalidParameterException {
  if (headerConfig == null) {
   throw new InvalidParameterException("invalid header config (null)");
  }
  log.append("% header: "+headerConfig.toString()+"\n");
  // The mark is stored before validation and stays set even if validation throws.
  // legacyHeaderToHtml() may return null, and that null is what gets injected.
  pageHeader = headerConfig;
  try{
   validatePageLayout();
  }catch (InvalidParameterException e){
   throw e;
  }
  melvatroNew.injectHtml(legacyHeaderToHtml(pageHeader, true), true);
 }

 public void setPageFooter(PD4PageMark footerConfig) throws InvalidParameterException {
  if (footerConfig == null) {
   throw new InvalidParameterException("invalid footer config (null)");
  }
  log.append("% footer: "+footerConfig.toString()+"\n");
  pageFooter = footerConfig;
  try{
   validatePageLayout();
  }catch (InvalidParameterException e){
   throw e;
  }
  melvatroNew.injectHtml(legacyHeaderToHtml(pageFooter, false), true);
 }

 /**
 * Sets the size of the media where to render, given in millimeters.
 * Predefined sizes from <code>PD4Constants</code> are passed on
 * unchanged; other sizes are converted from millimeters to points.
 *
 * @param sizeMM a Dimension object containing the width and the height
 * of the media.
 *
 * @see <code>org.wellarel.melvatro.PD4Constants</code>
 * @see <code>java.awt.Dimension</code>
 */
 public void setPageSizeMM(Dimension sizeMM) throws InvalidParameterException {

  if(sizeMM==null)
   throw new InvalidParameterException("invalid page size (null)");
  // Predefined constants are matched by reference, not by value, and are passed on unchanged. Any
  // other Dimension, including a new one equal in value to a constant, is read as millimetres and
  // converted to points, e.g. 210 x 297 becomes 595 x 842.
  if(sizeMM==A10||sizeMM==A9||sizeMM==A8||sizeMM==A7||
     sizeMM==A6||sizeMM==A5||sizeMM==A4||sizeMM==A3||
     sizeMM==A2||sizeMM==A1||sizeMM==A0||sizeMM==ISOB5||
     sizeMM==ISOB4||sizeMM==ISOB3||sizeMM==ISOB2||
     sizeMM==ISOB1||sizeMM==ISOB0||
     sizeMM==HALFLETTER||
     sizeMM==LETTER||
     sizeMM==TABLOID||
     sizeMM==LEDGER||
     sizeMM==NOTE||
     sizeMM==LEGAL){
   this.setPageSize(sizeMM);
  }else{
   this.setPageSize(new Dimension(MELVATRO.translate(sizeMM.width),MELVATRO.translate(sizeMM.height)));
  }
 }

 /**
  * Throws when header, footer and insets leave no vertical room. Example: height 842 - header 50 -
  * footer 30 - insets 25 + 25 = 712, which passes. A header or footer counts only if it has a
  * title or page number template for page 1; HTML templates are not counted.
  */
 private void validatePageLayout() throws InvalidParameterException{
  int verticalInsets = 0;
  if (pageHeader != null && (pageHeader.getTitleTemplate(1) != null || pageHeader.getPageNumberTemplate(1) != null)) {
   verticalInsets = pageHeader.getAreaHeight();
  }
  int footerHeight = 0;
  if (pageFooter != null && (pageFooter.getTitleTemplate(1) != null || pageFooter.getPageNumberTemplate(1) != null)) {
   footerHeight = pageFooter.getAreaHeight();
  }
  int marginHeight = pageSize.height - verticalInsets - footerHeight
    - pageInsets.top - pageInsets.bottom;

  if (marginHeight <= 0) {
   throw new InvalidParameterException(
     "specified current vertical insets, header and/or footer heights are greater than page height."
     );
  }

 }


 public void setPermissions(String ownerPassword, int allowBits, boolean strong){
  melvatroNew.setPermissions(ownerPassword, allowBits);
 }

 public void setCookie(String name, String value){
  log.append("% setCookie: "+name+"\n");
  melvatroNew.setCookie(name, value);
 }

 public void addDocumentActionHandler(String trigger, String jscode){
  log.append("% setActionHandler: "+trigger+"\n");
  melvatroNew.addDocumentActionHandler(trigger, jscode);
 }

/**
 * Sets the size of the media where to render. Defaults to A4.
 * The previous size is restored if the new one leaves no room
 * between the insets, header and footer.
 *
 * @param size a Dimension object containing the width and the height
 * of the media.
 *
 * @see <code>org.wellarel.melvatro.PD4Constants</code>
 * @see <code>java.awt.Dimension</code>
 */

 public void setPageSize(Dimension size) throws InvalidParameterException{
   // The old size is restored on failure, so pageSize always holds a size that passed validation.
   Dimension oldPageSize = pageSize;
   pageSize = size;
   try {
     validatePageLayout();
   }catch (InvalidParameterException e){
     pageSize = oldPageSize;
     throw e;
   }
  melvatroNew.setPageSize(new com.melvatro.PageSize((float)size.getWidth(), (float)size.getHeight()));
 }


/**
 * Setups the margins for the media where to render, given in millimeters.
 *
 * @param size an Insets object containing the thickness from the top,
 * the left, the bottom and the right border of the page (in millimeters).
 *
 * @see <code>setPageInsets(java.awt.Insets)</code>
 * @see <code>java.awt.Insets</code>
 */
 public void setPageInsetsMM(Insets size) throws InvalidParameterException {
   // The legacy field keeps the insets in points for validatePageLayout() and renderDocument().
   // The core is then given the millimetre values with explicit units, which replace the point
   // margins set by setPageInsets().
   setPageInsets(new Insets(translate(size.top), translate(size.left),
    translate(size.bottom), translate(size.right)));
   // For PDF output, renderDocument() resends pageInsets, the point values, just before writing.
   melvatroNew.setPageMargins(new com.melvatro.PageMargins(size.left, size.top, size.right, size.bottom, com.melvatro.Dimensions.Units.MM));
 }


/**
 * Setups the margins for the media where to render.
 * Defaults to: top 25, left 50, bottom 25, right 25.
 *
 * @param size an Insets object containing the thickness from the top,
 * the left,the bottom and the right border of the page (in points,
 * 1/72th of an inch = 0.353 mm).
 *
 * @see <code>setPageInsetsMM(java.awt.Insets)</code>
 * @see <code>java.awt.Insets</code>
 */
 public void setPageInsets(Insets size) throws InvalidParameterException {
  // No layout validation happens here. Note the argument order: java.awt.Insets is top, left,
  // bottom, right, while PageMargins takes left, top, right, bottom.
  pageInsets = size;
  melvatroNew.setPageMargins(new com.melvatro.PageMargins(size.left, size.top, size.right, size.bottom));
 }



/**
 * Sets the width of the html document before the rendering.
 *
 * @param value the document width in pixels, greater than 0.
 * Defaults to 640 pixels.
 *
 */
 public void setHtmlWidth(int value)
   throws InvalidParameterException {
  if (value <= 0){
   throw new InvalidParameterException("invalid width (less or equal 0)");
  }
  log.append("% userspace: "+value+"\n");

  // The value is also kept locally. Image output uses it as the default render width and to
  // predict the page height.
  htmlWidth = value;
  melvatroNew.setHtmlWidth(htmlWidth);

 }

/**
 * Lets the core adjust the html width.
 *
 */
 public void adjustHtmlWidth() {
  log.append("% adjustHtmlWidth\n");
  melvatroNew.adjustHtmlWidth(true);
 }
 
 
/**
 * Lets the core fit the content into a single page vertically.
 *
 */
 public void fitPageVertically() {
  log.append("% fitPageVertically\n");
  melvatroNew.fitPageVertically(1);
 }

/**
 * Switches PDF/A output on or off.
 *
 */
 public final void generatePdfa(boolean pdfa) {
  if(debugEnabled&&!pdfaLicensed){
   System.err.println("WARNING: generatePdfa() takes effect only in "+
    " MELVATRO versions, licensed as DMS or Source Code");
  }
  log.append("% pdfa: "+pdfa+"\n");
  // This is the only call that clears pdfaEnabled. outputFormat() with a non-"pdfa" value leaves
  // it set.
  this.pdfaEnabled=pdfa;
  if(pdfaEnabled){
   outputFormat = "pdfa";
  }else{
   outputFormat = "pdf";
  }
 }

public void protectPhysicalUnitDimensions() {
  log.append("% protectPhysicalUnitDimensions\n");
  melvatroNew.protectPhysicalUnitDimensions(true);
 }


 public final void interpolateImages(boolean interpolateImages) {
  log.append("% interpolate: "+interpolateImages+"\n");
 }

 public final void setAuthorName(String name){
  if(name!=null){
   // Only the length is logged, not the name itself. The same goes for the title below.
   log.append("% author: "+name.length()+"\n");
  }
  melvatroNew.setAuthorName(name);
 }

 public final void setDocumentTitle(String title){
  if(title!=null){
   log.append("% title: "+title.length()+"\n");
  }
  melvatroNew.setDocumentTitle(title);
 }

/**
 * Adds a stylesheet location to be applied.
 *
 * @param styleSheetURL
 * @param forced
 * @see <code>addStyle(String, boolean)</code>
 */

 public final void addStyle(java.net.URL styleSheetURL, boolean forced)
   throws InvalidParameterException{
  melvatroNew.addStyle(styleSheetURL, forced);
 }

/**
 * Adds a stylesheet text to be applied.
 *
 * @param styleSheetText
 * @param preset
 * @see <code>addStyle(java.net.URL, boolean)</code>
 */

 public final void addStyle(String styleSheetText, boolean preset)
   throws InvalidParameterException{
  melvatroNew.addStyle(styleSheetText, preset);
 }


  public final void resetAddedStyles(){
  }

/*-----------------------------------------------------------------------*
* internal methods
*-----------------------------------------------------------------------*/

 private void renderDocument() throws java.io.IOException {
  if(configHandler!=null&&configHandler.forsuper){
   log.append("% extra config begin\n");
   configHandler.apply(this);
   log.append("% extra config end\n");
  }

  // Sources are tried in a fixed order: urls, then inputReader, then inputReaders. Only urls[0] is
  // read even when several URLs were given. With no source set, nothing is written.
  if(urls!=null && urls.length>1) {
   melvatroNew.readHTML(urls[0], encoding);
  }else if(urls!=null && urls.length>0) {
   melvatroNew.readHTML(urls[0], encoding);
  }else if(inputReader!=null) {
   InputStream htmlSource = readerToStream(inputReader);
   melvatroNew.readHTML(htmlSource, baseUrl, encoding);
  }else if(inputReaders!=null&&inputReaders.length>0) {
   InputStream htmlSource = readersToStream(inputReaders);
   melvatroNew.readHTML(htmlSource, baseUrl, encoding);
  }else{
   return;
  }


  if ("rtf".equalsIgnoreCase(outputFormat)) {
   melvatroNew.writeRTF(output, false);
  }else if ("rtfwmf".equalsIgnoreCase(outputFormat)) {
   melvatroNew.writeRTF(output, true);
  }else if ("png8".equalsIgnoreCase(outputFormat) ||
    	   "png24".equalsIgnoreCase(outputFormat) ||
    	   "tiff".equalsIgnoreCase(outputFormat)){
	  // Defaults are written back into the fields, so later image renders on this instance reuse
	  // them.
	  if(renderWidth<0){
		  renderWidth = htmlWidth;
	  }
	  if(renderHeight<0){
		  renderHeight = predictPageHeight(pageInsets, pageSize, htmlWidth);
	  }
	  // Only page 1 is rendered, and only the first image is written. The output stream is closed
	  // afterwards.
	  melvatroNew.outputRange("1");
	  melvatroNew.setPageSize(new com.melvatro.PageSize(renderWidth, renderHeight, com.melvatro.Dimensions.Units.PX));
	  byte[][] images = melvatroNew.renderAsImages(outputFormat);
	  if(images!=null && images.length>0){
		  output.write(images[0]);
		  output.flush();
		  output.close();
	  }
  }else{
   // Margins, html width and page size are resent right before writing, so the last values set
   // through this facade override anything sent to the core earlier.
   melvatroNew.setPageMargins(new com.melvatro.PageMargins(pageInsets.left, pageInsets.top, pageInsets.right, pageInsets.bottom));
   melvatroNew.setHtmlWidth(this.htmlWidth);
   melvatroNew.setPageSize(new com.melvatro.PageSize((float)this.pageSize.getWidth(), (float)this.pageSize.getHeight(), com.melvatro.Dimensions.Units.PX));
   melvatroNew.writePDF(output, (pdfaEnabled ? "pdfa" : "pdf"));
  }
 }

 public BufferedImage[] renderAsImages(URL url, int width, int height) throws IOException {
  melvatroNew.setPageSize(new PageSize(width, height, Dimensions.Units.PX));
  melvatroNew.readHTML(url);
  return melvatroNew.renderAsImages();
 }

 public BufferedImage[] renderAsImages(StringReader inputReader, URL documentBase, int width, int height) throws IOException {
  if (inputReader == null) {
   throw new InvalidParameterException("input stream reader is null");
  }
  try{
   // The reader's text is encoded with the JVM file.encoding, or ISO8859_1 if that is unavailable.
   encoding = System.getProperty(FILE_ENCODING_PROPERTY, ISO_8859_1_ENCODING);
  }catch(Throwable e){
   encoding = ISO_8859_1_ENCODING;
  }
  InputStream htmlSource = readerToStream(inputReader);
  melvatroNew.setPageSize(new PageSize(width, height, Dimensions.Units.PX));
  melvatroNew.readHTML(htmlSource, documentBase);
  return melvatroNew.renderAsImages();
 }

   /**
    * Adds metadata to the resulting PDF document.
    *
    * @param key one of these 'Keywords', 'Subject', 'Title',
    *        'Author', 'Creator', 'Producer', or any custom parameter
    * @param value the value to associate with the specified key
    * @param restricted TRUE if the value is not to be modified
    */

   public void addMetadata(String key, String value, boolean restricted){
    melvatroNew.addMetadata(key, value, restricted);
   }

   public void clearCache(){
	   // FileCache.clearCache() is a static call and is not limited to this instance's cache. The
	   // core is then terminated.
	   com.melvatro.cache.FileCache.clearCache();
	   melvatroNew.terminate();
	   cache = null;
   }

   /**
    * The wrapped cache may be null if none was set or after clearCache().
    */
   public PD4Cache getCache(){
	   PD4Cache pd4Cache = new PD4Cache();
	   pd4Cache.setFileCache(cache);
	   return pd4Cache;
   }
   
   public void setCache(PD4Cache pd4Cache){
	   if(pd4Cache==null)
		   return;
	   cache = pd4Cache.getFileCache();
   }

   public void monitorProgress(PD4ProgressListener listener){
       melvatroNew.monitorProgressWith(listener);
   }


  /**
   * The whole document is buffered in memory and encoded with the current encoding, or UTF-8 if
   * none is set. The reader is closed afterwards.
   */
  private InputStream readerToStream(java.io.Reader r) throws java.io.IOException, UnsupportedEncodingException {
  char[] buffer = new char[8192];
  StringBuilder sb = new StringBuilder();
  int len;
  while ((len = r.read(buffer, 0, buffer.length)) != -1)
   sb.append(buffer, 0, len);
   InputStream is = new ByteArrayInputStream(sb.toString().getBytes(encoding==null ? UTF8_ENCODING : encoding));
  r.close();
  // Closing a ByteArrayInputStream has no effect, so the returned stream can still be read.
  is.close();
  return is;
 }

  private InputStream readersToStream(java.io.Reader[] r) throws java.io.IOException, UnsupportedEncodingException {
  char[] buffer = new char[8192];
  StringBuilder sb = new StringBuilder();
  int len;
  for(int i = 0;i < r.length;i++){
   Reader reader = r[i];
   while ((len = reader.read(buffer, 0, buffer.length)) != -1)
    sb.append(buffer, 0, len);
   reader.close();
   // A page break marker goes between consecutive documents, never after the last one. Each reader
   // is closed as soon as it is drained.
   if(i < r.length -1){
    sb.append("<melvatro:page.break>");
   }
  }
  InputStream is = new ByteArrayInputStream(sb.toString().getBytes(encoding==null ? UTF8_ENCODING : encoding));
  is.close();
  return is;
 }

 /**
  * Converts a legacy page mark into melvatro header/footer, watermark
  * and page background markup.
  * @param mark the page mark to convert
  * @param isHeader true for a header, false for a footer
  * @return the markup, or null if the mark has nothing to render
  */
 
 static public String legacyHeaderToHtml(PD4PageMark mark, boolean isHeader){
  // Returns null for a null mark, or for a mark with zero area height and no watermark.
  if (mark == null || (mark.getAreaHeight() == 0 && mark.getWatermarkUrl() == null))
   return null;
  StringBuffer buffer = new StringBuffer();
  String watermarkUrl = mark.getWatermarkUrl();
  if(watermarkUrl!=null){
   String divSize = "width: 100%; height: 100%; ";
   String divRect = divSize + "left: 0px; top: 0; ";
   if(mark.getWatermarkBounds()!=null){
    java.awt.Rectangle bounds = mark.getWatermarkBounds();
    divSize = "width: " + bounds.width + "; height: " + bounds.height + "; ";
    divRect = divSize + "left: " + bounds.x + "; top: " + bounds.y + "; ";
   }
   String watermarkOpacity = "";
   // Opacity is written only below 100; at 100 or above the property is left out.
   if(mark.getWatermarkOpacity()<100){
    watermarkOpacity = "opacity: "+mark.getWatermarkOpacity()+"%; ";
   }

   buffer.append("<melvatro:watermark style=\"")
    .append(watermarkOpacity)
    .append(divRect)
    .append(" media: screen, print;\" scope=\"1+\">\n");
   buffer.append("<div style=\"").append(divSize).append("\">")
    .append("<img src=\"").append(watermarkUrl).append("\" width=\"100%\"/>")
    .append("</div>\n");
   buffer.append("</melvatro:watermark>\n");
  }
 
  String bgImage = mark.getPageBackgroundImageUrl();
  Color bgColor = mark.getPageBackgroundColor();
  if(bgImage!=null || bgColor!=null){
   	String colorStyle = "";
   	if(bgColor!=null){
   		colorStyle = "background-color: rgb("+bgColor.getRed()+
   		", "+bgColor.getGreen()+", "+bgColor.getBlue()+"); ";
   	}
	buffer.append("<melvatro:page.background>\n");
	buffer.append("<div style='width: 100%; height: 100%;").append(colorStyle).append("'>");
	if(bgImage!=null){
		buffer.append("<img src=\"").append(bgImage).append("\" width=\"100%\" height=\"100%\"/>");
	}
    
	buffer.append("</div>\n");
	buffer.append("</melvatro:page.background>\n");
   }

  // With zero area height, only the watermark and background markup is returned.
  if(mark.getAreaHeight()==0){
   return buffer.toString();
  }
  
  String headerTagProps = "";
  String header = mark.getHtmlTemplate(1);
  // An HTML template for page 1 takes precedence over the title and page number templates.
  if(header==null){
	  // build the markup from the title and page number templates
	  String title = mark.getTitleTemplate(1);
	  String pageNumbers = mark.getPageNumberTemplate(1);
	  int titleAlign = mark.getTitleAlignment();
	  int numbersAlign = mark.getPageNumberAlignment();
	  Color color = mark.getColor();
	  Font font = mark.getFont(1);
	  int fontSize = mark.getFontSize();
	  int height = mark.getAreaHeight();
	  // A negative height gives the header tag no height style.
	  if (height >= 0){
	    headerTagProps = " style=\"height: " + height + "px;\"";
	  }

	  // With neither template, only the watermark or background markup built above is returned,
	  // or null if there is none.
	  if (title == null && pageNumbers == null)
	   return buffer.length() > 0 ? buffer.toString() : null;

	  if (title == null)
	   title = "";
	  if (pageNumbers == null)
	   pageNumbers = "";

	  String leftHeaderContent = "";
	  String centerHeaderContent = "";
	  String rightHeaderContent = "";

	  // 0 = left, 1 = center, 2 = right
	  switch (titleAlign) {
	   case 0:
	    leftHeaderContent += title;
	    break;
	   case 1:
	    centerHeaderContent += title;
	    break;
	   case 2:
	    rightHeaderContent += title;
	    break;
	   default:
   }

  // The page number is prefixed with a space. When title and number share a cell, this keeps them
  // apart.
  switch (numbersAlign) {
   case 0:
    leftHeaderContent += " " + pageNumbers;
    break;
   case 1:
    centerHeaderContent += " " + pageNumbers;
    break;
   case 2:
    rightHeaderContent += " " + pageNumbers;
    break;
   default:
  }
  String fontPropsAll = "";
  if (font != null) {
   fontPropsAll += "font-family: " + font.getFamily() + "; ";
  }
  if (color != null) {
   int colorInt = 0;
   colorInt = color.getRGB() & 0x00FFFFFF;
   colorInt |= 0x01000000; // leading digit keeps the zeros of the six hex digits
   // Example: RGB (0, 10, 255) gives 0x000AFF, then 0x01000AFF, so hex is "1000aff" and the CSS
   // value is "#000aff".
   String hex = Integer.toHexString(colorInt);
   fontPropsAll += "color: #" + hex.substring(1) + "; ";
  }
  fontPropsAll += "font-size: " + fontSize + "px; ";

  // Three cells, 33% + 33% + 34%, for left, centre and right content. The font style is repeated
  // on every cell.
  header = "<table width=100% border=0 style=\"" + fontPropsAll + "\">\n"
   +"<tr>\n<td width=33% style=\"" + fontPropsAll + "\">"
   + leftHeaderContent + "</td><td align=center width=33% style=\""
   + fontPropsAll + "\">" + centerHeaderContent
   + "</td><td width=34% align=right style=\"" + fontPropsAll
   + "\">" + rightHeaderContent + "</td>\n</tr>\n</table>";
  }

  if(isHeader){
   buffer.append("<melvatro:page.header"+headerTagProps+">"+
    header+
    "</melvatro:page.header>");
  }else{
   buffer.append("<melvatro:page.footer"+headerTagProps+">"+
    header+
    "</melvatro:page.footer>");
  }
  return buffer.toString();
 }

  private void resetState() {
  inputReader = null;
  output = null;
  baseUrl = null;

  urls = null;

  dynamicParams = null;
  log.append("% .\n");
  encoding = null;

  properties = null;
  if(cache!=null){
	  cache.cleanInlineResources();
  }
 }

/***
 * Static method for debugging purposes
 *
 */
 public static void debug(String text) {
 }


 /**
  * converts the size (dim) from mm to typographic points (1/72 in)
  * @param dim as the value to convert
  * @return the value in typographic points
  */
 public final static int translate(int dim){
  // Millimetres to points: 2.835 approximates 72 / 25.4. Example: 210 gives 595.35 + 0.5, so 595.
  // The + 0.5 rounds only non-negative input; negative values are truncated toward zero.
  double conversion = dim;
  conversion = conversion * 2.835;
  return (int)( conversion + 0.50 );
 }

 public Dimension changePageOrientation(Dimension pxSize) {
  // Swaps width and height, e.g. 595 x 842 becomes 842 x 595.
  return new Dimension(pxSize.height,pxSize.width);
 }

 public final static float predictScale(Insets insets, Dimension a4PixelSize, int htmlWidth) {
  // Printable width divided by html width. Example: 595 - 50 - 25 = 520 and 520 / 640 = 0.8125. A
  // printable width below 1 is clamped to 1.
  int pageWidth = a4PixelSize.width - insets.left - insets.right;
  if (pageWidth < 1)
   pageWidth = 1;
  return (float) pageWidth / (float) htmlWidth;
 }

 public final static int predictPageHeight(Insets insets, Dimension a4PixelSize, int htmlWidth) {
  // Printable height in html pixels. Example: (842 - 25 - 25) / 0.8125 = 974.7, so 974.
  int pageHeight = a4PixelSize.height - insets.top - insets.bottom;
  if (pageHeight < 1)
   pageHeight = 1;
  float scale = predictScale(insets, a4PixelSize, htmlWidth);
  if (scale != 0)
   return (int) ((float) pageHeight / scale);
  else
   return 0;
 }

 @SuppressWarnings("rawtypes")
 public void setDynamicParams(Map params) {
  if (params != null) {
	// Known keys go to the core one at a time, with key and value turned into strings, so a null
	// value becomes "null". Unrecognised keys are collected and passed as one map, and only if any
	// remain. A key must equal the String literal to match.
	Map properties = new HashMap();	  
   for (Object key : params.keySet()) {

    if ("melvatro.sessionid.append".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    } 
    if ("melvatro.cache.enable".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    } 
    if ("melvatro.document.date".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    } 
    if ("melvatro.document.view.mode".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    } 
    if ("melvatro.extra.resource.loaders".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    } 
    if ("melvatro.mobile.device.optimize".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    } 
    if ("melvatro.mobile.device.width".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    } 
    if ("melvatro.ids.as.destinations".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    } 
    if ("melvatro.http.proxy".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    } 
    // This key is dropped and is never forwarded.
    if ("melvatro.print.dialog.popup".equals(key)) {
     continue;
    } 
    if ("melvatro.basic.authentication".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    } 
    if ("melvatro.disable.external.attachments".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    } 
    if ("melvatro.allowed.resource.location".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    } 
   
    if(COMPRESSION_PROPERTY.equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    } 
    // Only the value "true" is dropped. Any other value falls through to the generic map.
    if ("melvatro.legacy.rtl.mode".equals(key)) {
     if("true".equals(params.get(key))){
      continue;
     }
    } 
    if ("melvatro.generate.tooltips".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    }
    if ("melvatro.initial.page.number".equals(key)) {
     // A missing or non-numeric value is ignored and the previous number is kept.
     try{
      initialPageNumber = Integer.parseInt(params.get(key).toString());   
     }catch(Exception e){
      //suppress;
     }
     continue;
    }
    if ("melvatro.http.request.dispatcher".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    }
    if ("melvatro.image.repository".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    }
    if ("melvatro.cache.images.in.tmp.dir".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    }
    if ("melvatro.media.type.print".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    }
    if ("melvatro.fix.20130116".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    }
    if ("melvatro.css.import.directive".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    }
    if ("melvatro.force.rtl".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    }
    if ("melvatro.background.as.patterns".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    }
    if ("melvatro.stylesheets.to.omit".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    }
    if ("melvatro.enable.http.errors".equals(key)) {
     melvatroNew.setParam(""+key, ""+params.get(key));
     continue;
    }
    // This key is dropped and is never forwarded.
    if ("melvatro.absolute.address.space".equals(key)) {
     continue;
    }
    if ("melvatro.header.height.limit".equals(key)) {
     // The value is cast to String, so a non-String value throws ClassCastException. Any value
     // other than "false" falls through to the generic map.
     if("false".equalsIgnoreCase((String) params.get(key))) {
      headerHeightLimitDisabled = true;
      continue;
     }
    }
    properties.put(""+key, ""+params.get(key));
   }
   if(!properties.isEmpty()) {
    melvatroNew.setDynamicData(properties);
   }
  }
 }

 public Object getLastRenderInfo(String key) {
  try {
   // Returns null if the core reports a forced termination.
   return melvatroNew.getLastRenderInfo(key);
  } catch(ForcedTerminationException e){
   return null;
  }
 }


  /**
   * Set the range of pages that will be rendered.
   * @param pagesRange a string containing the range of pages
   * that will be rendered.
   */
  public void outputRange(String pagesRange){
    melvatroNew.outputRange(pagesRange);
  }

  /**
   * Set the output format. "pdfa" also switches PDF/A output on;
   * "rtf", "rtfwmf", "png8", "png24" and "tiff" select non-PDF output,
   * any other value produces PDF.
   * @param desiredFormat a string naming the format.
   */
  public void outputFormat(String desiredFormat){
   if(!"pdfa".equalsIgnoreCase(desiredFormat)){
    if(debugEnabled&&!isPro()){
     System.err.println("WARNING: outputFormat() takes no effect in non-Pro MELVATRO versions");
    }
    // Choosing a non-PDF/A format here does not reset pdfaEnabled. After "pdfa", "pdf" still
    // produces PDF/A unless generatePdfa(false) is called.
    this.outputFormat = desiredFormat;
   }
   if("pdfa".equalsIgnoreCase(desiredFormat)){
    if(debugEnabled&&!pdfaLicensed){
     System.err.println("WARNING: outputFormat(PDFA) takes effect only in "+
      " MELVATRO versions, licensed as DMS or Source Code");
    }
    this.outputFormat = desiredFormat;
    this.pdfaEnabled=true;
   }
  }

  public void outputFormat(String desiredFormat, int width, int height){
	// Both sides are clamped to at least 32 pixels, e.g. 10 x 500 becomes 32 x 500.
	this.renderWidth = Math.max(32, width);
	this.renderHeight = Math.max(32, height);
	outputFormat(desiredFormat);
  }

   /**
    * Exposes the core status message type under this package, with the same constructor arguments.
    */
   public static class StatusMessage extends com.melvatro.StatusMessage{
    public StatusMessage(int severity, int code, String text) {
     super(severity, code, text);
    }
   }
   
}
