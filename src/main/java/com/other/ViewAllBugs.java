/*
 * Renders every bug picked by the current set definition on one page, one group at a time, by
 * running the single-bug view for each bug and joining the substituted results. process either
 * hands the work to a long-running thread or calls processFull directly, and on a later call
 * copies the thread's finished request back. processFull pages through the list, builds the group
 * index, and renders each bug with either the generic view template or the "clrlandman" report.
 * That report's header comes from getClrLandmanReportTop, and its per-bug body comes from
 * getClrLandmanReport, which uses getImageAttsForBug. State passes through the request's mCurrent
 * map for one response and its mLongTerm map for values kept between requests, such as the group
 * offset and the report checkboxes.
 */
package com.other;

import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * View the details of all the bugs matching a SetDefinition
 */
public class ViewAllBugs implements Action {
    /**
     * Perform the work. This will display a page that faithfully
     * duplicates the behavior of viewBug, but for all the bugs in
     * a set.
     *
     * @param req the Request object holding all our data
     **/
    public void process(Request req) {
        // A finished long-running thread leaves its result table under this key, so its presence
        // means the page has already been built elsewhere and only needs collecting.
        Hashtable response = (Hashtable) req.mCurrent.get("VIEW_ALL_BUGS");

        if (response != null) {
            // Exceptions raised inside the thread are reported here, and no result is copied in
            // that case.
            Vector exceptions = LongRunningThread.getExceptions(response);

            if (exceptions != null) { // oops, we got an exception
                ExceptionHandler.handleExceptions(exceptions);
            } else {
                Request responseReq = (Request) response.get("RESPONSE");

                // The thread worked on its own Request, so copying both maps back makes the page
                // built there, including BUGDETAILS and VAB_INDEX, the response for this request.
                req.mLongTerm = responseReq.mLongTerm;
                req.mCurrent = responseReq.mCurrent;
            }

            // Returning here keeps the work from being started a second time on the collecting
            // pass.
            return;
        }

        // The thread path is used unless either global property is present; only null is tested,
        // so any value, even an empty one, disables it.
        if ((ContextManager.getGlobalProperties(0).get("viewAllBugsLrtDisabled") == null)
                && (ContextManager.getGlobalProperties(0).get("mainmenuLrtDisabled") == null)) {
            Hashtable params = new Hashtable();
            // The thread receives this request under REQUEST; the first branch above reads its
            // finished request back under RESPONSE.
            params.put("REQUEST", req);

            MainMenuLongRunningThread longrun =
                    new MainMenuLongRunningThread("VIEW_ALL_BUGS", params);

            // Throwing ends this pass instead of returning; the thread's result is then expected
            // in mCurrent under VIEW_ALL_BUGS on a later call to process.
            throw new LongRunningError(longrun);
        } else {
            // With the thread disabled, the whole page is built synchronously within this request.
            processFull(req);
        }
    }

    /**
     * Builds BUGDETAILS and VAB_INDEX for the current group of bugs from the set definition. The
     * steps run in order: size the group, resolve and clamp the offset, write the index links,
     * optionally sort for the clrlandman report, then render and append each bug in the group,
     * stopping early if the output grows past the size limit. Finally it either wraps the output
     * as a Word download in RAW or points the page at a named report response.
     */
    public static void processFull(Request req) {
        // get the bugs by using the setDefinition

        SetDefinition sd = MainMenu.getSetDefinition(req);

        UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
        // The order of this list decides which bugs fall in each group, except for the clrlandman
        // report, which reorders them below.
        Vector buglist = ContextManager.getBugManager(req).getBugList(sd, req);

        // The template is fetched once and substituted again for every bug, against whatever
        // ViewBug left in mCurrent for that bug.
        String template = getTemplate();
        StringBuffer bugDetails = new StringBuffer();
        int count = 0;
        int offset = 0;
        int displayTotal = buglist.size();
        // The group size defaults to 100 bugs per page.
        int displayLength = 100;
        Properties props = ContextManager.getGlobalProperties(req);

        // viewAllGroupSize overrides the group size only when it parses to a positive int; zero,
        // negative or non-numeric values leave 100 in place.
        if (props.get("viewAllGroupSize") != null) {
            try {
                int temp =
                    Integer.parseInt((String) props.get("viewAllGroupSize"));

                if (temp > 0) {
                    displayLength = temp;
                }
            } catch (Exception e) {
            }
        }

        // A vaboffset parameter comes from an index link, and storing it in mLongTerm keeps that
        // group selected on later requests that don't carry it.
        String offString = (String) req.mCurrent.get("vaboffset");

        if (offString != null) {
            req.mLongTerm.put("VABOFFSET", offString);
        }

        // A missing or unparsable stored offset leaves offset at 0.
        try {
            offset = Integer.parseInt((String) req.mLongTerm.get("VABOFFSET"));
        } catch (Exception e) {
            ;
        }

        // An offset at or past the end moves back one group size from the total: with 250 bugs, a
        // group of 100 and offset 300, offset becomes 150 and bugs 151 to 250 are shown.
        if (offset >= displayTotal) {
            offset = displayTotal - displayLength;
        }

        // This catches a list shorter than one group (40 bugs, group 100 and offset 60 gives -60
        // above) as well as a stored negative value.
        if (offset < 0) {
            offset = 0;
        }

        // maxDisplay is the exclusive end of the group: offset 200, group 100 and 250 bugs give
        // 250, so the last group holds only 50 bugs.
        int maxDisplay = Math.min(offset + displayLength, displayTotal);
        // Writing the clamped value back keeps the stored offset in range for the next request.
        req.mLongTerm.put("VABOFFSET", "" + offset);

        String vab_index = "";
        vab_index += "<table cellspacing=0 cellpadding=0><tr><td>";

        String target = "ViewAllBugs";

        // Links to earlier groups start at 0 and step by the group size: offset 150 with a group
        // of 100 gives links labelled 1- and 101-, since 200 is not below 150.
        if (offset > 0) {
            for (int c = 0; c < offset; c += displayLength) {
                // The link text shows only the 1-based number of the group's first bug; <SUB
                // URLADD> is left for template substitution to fill.
                vab_index += " <A HREF=\"<SUB URLADD>&page=com.other." +
                             target + "&vaboffset=" + c + "\">" +
                             (c + 1) + "-</a>";
            }
        }

        // the actual group we are on
        vab_index += " <b>" + (offset + 1) + "-" + maxDisplay + " of " +
                     buglist.size() + "</b> ";

        // Links to later groups count from the current offset, not from 0: offset 150, group 100
        // and 400 bugs give links 251- and 351-.
        if (maxDisplay < displayTotal) {
            for (int c = offset + displayLength; c < displayTotal;
                 c += displayLength) {
                vab_index += " <A HREF=\"<SUB URLADD>&page=com.other." +
                             target + "&vaboffset=" + c + "\">" +
                             (c + 1) + "-</a>";
            }
        }

        vab_index += "</td></tr></table>\n";

        // VAB_INDEX is set before rendering so the bug loop can blank it when the size limit is
        // reached.
        req.mCurrent.put("VAB_INDEX", vab_index);

        // Export-all is mapped onto the per-bug export flag that the end of this method tests.
        if (req.mCurrent.get("exportAllDetailsToWord") != null) {
            req.mCurrent.put("exportBugDetailsToWord", "1");
        }

        String reportType = (String) req.mCurrent.get("reportType");
        SortedEnumeration se = null;
        // For the clrlandman report, the report header with its index is written before any bug,
        // and the bugs are then taken in the comparer's order.
        if ("clrlandman".equals(reportType)) {
            bugDetails.append(getClrLandmanReportTop(req));
            BugComparer bc = new BugComparer(ContextManager.getBugManager(req).
                                         mContextId);
        
            // compare on the clr landman field
            bc.setType(3.0);
            // The enumeration covers every bug in the list, not just this group, so the sort spans
            // the whole set before the group is cut from it.
            se = new SortedEnumeration(buglist.elements(), bc);
            // the group starts at the offset in sorted order as well
            for (int skip = 0; skip < offset; skip++) {
                se.nextElement();
            }
            // The executive checkbox stored by getClrLandmanReportTop is exposed to templates as
            // clrExecutiveOnly.
            if (req.mLongTerm.get("clrReportExecutiveChecked") != null) {
                req.mCurrent.put("clrExecutiveOnly", "1");    
            }
        }
        // Each index from offset to maxDisplay yields one bug; for clrlandman the list element
        // only counts the step and is replaced by the next sorted bug.
        for (int idx = offset; idx < maxDisplay; idx++) {
            BugStruct bs = (BugStruct) buglist.elementAt(idx);
            if (se != null) {
                bs = (BugStruct) se.nextElement();
            }

            // run ViewBug for each bug so its details are set up for this bug
            req.mCurrent.put("bugId", "" + bs.mId);
            // processChain runs with page set to ViewBug so that view fills mCurrent for this bug;
            // the page is set back right after, so the request names this action once the loop
            // ends.
            req.mCurrent.put("page", "com.other.ViewBug");
            HttpHandler.getInstance().processChain(req);
            req.mCurrent.put("page", "com.other.ViewAllBugs");
            
            // Bug fields are exposed under the bs. prefix, and built-in variables are refreshed,
            // before the template or report is substituted.
            HttpHandler.getInstance().populateObject(req.mCurrent, "bs.", bs, up);
            HttpHandler.getInstance().setBuiltInVariables(req);

            // A reportType other than clrlandman leaves this "!" as the whole entry for each bug.
            String ret = "!";
            
            if (reportType != null) { // non standard report
                if (reportType.equals("clrlandman")) {
                    ret = getClrLandmanReport(req, bs);
                }
            } else {
                // The standard path substitutes the full template against the values in mCurrent
                // plus the configured strings table.
                ret = HttpHandler.getInstance().subst(template, req, ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.STRINGS));
            }
            
            // Unless the global property is set or the request attribute is non-empty, output that
            // would pass 2,000,000 characters, counting this bug's part, ends the page: the index
            // is blanked and BUGDETAILS becomes only a message asking for smaller groups,
            // discarding everything built so far.
            if ((props.get("ignoreViewAllWarnings") == null) && req.getAttribute("ignoreViewAllWarnings").length() == 0 && 
            		((ret.length() + bugDetails.length()) > 2000000)) {
                req.mCurrent.put("VAB_INDEX", "");

                req.mCurrent.put("BUGDETAILS",
                                 "<SUB sViewAllBugsReduceGrouping>");

                return;
            }
            
            bugDetails.append(ret);
        }

        // BUGDETAILS holds the StringBuffer itself, not a String.
        req.mCurrent.put("BUGDETAILS", bugDetails);
        if (req.mCurrent.get("exportBugDetailsToWord") != null) {
            String css = (String)props.get("styleName");
            // The configured stylesheet is inlined and then substituted, so the downloaded
            // document carries its styles within the file.
            String cssContents = Report.getInlineCss(req, css);
            Hashtable strings = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.STRINGS);
            cssContents = HttpHandler.getInstance().subst(cssContents, req, strings);
            
            // The bug details built above follow the CSS, so the Word document carries the
            // styles.
            String content = cssContents + bugDetails;
            // A complete HTTP response (status line, headers and body) is assembled as text;
            // Content-Length uses the character count of content.
            String data = HttpHandler.HTTP_OK +
            WriteWorker.secureHeaders() + 
                          "Content-Type: application/msword\r\n" +
                          "Content-Disposition: attachment; filename=ViewAll.doc\r\n" +
                          "Content-Length: " + content.length() + "\r\n\r\n" +
                          content.toString();
            // RAW holds the full response text in mCurrent.
            req.mCurrent.put("RAW", data.toString());
        } else if (reportType != null && isReportName(reportType)) {
            // Only names that pass isReportName become part of a substitution key: a report name
            // of abc_1 yields <SUB sViewAllBugsReportTypeabc_1>, which the Response page shows.
            req.mCurrent.put("RESPONSE", "<SUB sViewAllBugsReportType" + reportType + ">");
            req.mCurrent.put("page", "com.other.Response");
        }
    }
    
    
    /**
     * Accepts a non-empty name made only of letters, digits, underscores and dots; any other
     * character, such as a space or an angle bracket, rejects it. Character.isLetterOrDigit also
     * accepts non-ASCII letters and digits.
     */
    private static boolean isReportName(String name) {
        if (name.length() == 0) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the top of the clrlandman report and keeps the report's section checkboxes in
     * mLongTerm. On first use all seven section boxes start checked while the executive box stays
     * off. After that, an options submit sets each box from whether its parameter was sent, since
     * an unchecked box sends nothing. It returns the controls (unless in print view), a Landman
     * heading and an index of anchors that match the ones getClrLandmanReport writes for each bug.
     */
    public static String getClrLandmanReportTop(Request req) {
        StringBuffer ret = new StringBuffer();
        BugManager bm = ContextManager.getBugManager(req);
        // Set on mCurrent, this flag lasts for the rest of this request, including the ViewBug
        // runs that processFull makes for each bug.
        req.mCurrent.put("disableRelatedFieldLabels", "1");

        // The init marker makes the defaults apply only once per long-term session, so boxes the
        // user later clears are not checked again.
        if (req.mLongTerm.get("clrLandmanReportInit") == null) {
            req.mLongTerm.put("clrReportTradesChecked", "checked");
            req.mLongTerm.put("clrReportAcquisitionsChecked", "checked");
            req.mLongTerm.put("clrReportDivestChecked", "checked");
            req.mLongTerm.put("clrReportOccChecked", "checked");
            req.mLongTerm.put("clrReportLeasingChecked", "checked");
            req.mLongTerm.put("clrReportProjectsChecked", "checked");
            req.mLongTerm.put("clrReportLawsuitsChecked", "checked");
            
            req.mLongTerm.put("clrLandmanReportInit", "1");
        }
        
        // Only an options submit changes the boxes; other requests, such as paging links, keep the
        // saved choices.
        if (req.mCurrent.get("clrReportOptionsSubmit") != null) {
            if (req.mCurrent.get("clrReportTrades") != null) {
                req.mLongTerm.put("clrReportTradesChecked", "checked");
            } else {
                req.mLongTerm.remove("clrReportTradesChecked");
            }
            
            if (req.mCurrent.get("clrReportAcquisitions") != null) {
                req.mLongTerm.put("clrReportAcquisitionsChecked", "checked");
            } else {
                req.mLongTerm.remove("clrReportAcquisitionsChecked");
            }

            if (req.mCurrent.get("clrReportDivest") != null) {
                req.mLongTerm.put("clrReportDivestChecked", "checked");
            } else {
                req.mLongTerm.remove("clrReportDivestChecked");
            }
            
            if (req.mCurrent.get("clrReportOcc") != null) {
                req.mLongTerm.put("clrReportOccChecked", "checked");
            } else {
                req.mLongTerm.remove("clrReportOccChecked");
            }
            
            if (req.mCurrent.get("clrReportLeasing") != null) {
                req.mLongTerm.put("clrReportLeasingChecked", "checked");
            } else {
                req.mLongTerm.remove("clrReportLeasingChecked");
            }
            
            if (req.mCurrent.get("clrReportProjects") != null) {
                req.mLongTerm.put("clrReportProjectsChecked", "checked");
            } else {
                req.mLongTerm.remove("clrReportProjectsChecked");
            }
            
            if (req.mCurrent.get("clrReportLawsuits") != null) {
                req.mLongTerm.put("clrReportLawsuitsChecked", "checked");
            } else {
                req.mLongTerm.remove("clrReportLawsuitsChecked");
            }
            // The executive box is read back in processFull and getClrLandmanReport to narrow each
            // section to flagged related items.
            if (req.mCurrent.get("clrReportExecutive") != null) {
                req.mLongTerm.put("clrReportExecutiveChecked", "checked");
            } else {
                req.mLongTerm.remove("clrReportExecutiveChecked");
            }
        }

        boolean printView = req.mCurrent.get("printView") != null;

        // Print view swaps in a page header without the normal second header and leaves out the
        // report controls.
        if (printView) {
            String mainHeaders = "<SUB HEADERONLOAD1>\n" + 
            "<SUB HEADER2>\n" + 
            "            <SUB HIDDENVAR>\n" + 
            "            <input type=hidden name=page value=com.other.ViewAllBugs>\n" + 
            "            <input type=hidden name=staleEmailPageCheck value=\"<SUB staleEmailPageCheck>\">\n";
            req.mCurrent.put("HEADER1", mainHeaders);
            req.mCurrent.put("HEADER2", " ");
        } else {
            ret.append("<SUB sClrLandmanReportControls>");
        }

        ret.append("<p class=clrSection>Landman</p>");
        
        BugComparer bc = new BugComparer(bm.mContextId);
        
        // compare on the clr landman field
        bc.setType(3.0);
        // The index is built from the manager's whole bug table, not from the set definition's
        // list, so it can link to bugs outside the current group or set.
        Hashtable buglist = bm.getBugList();
        SortedEnumeration se = new SortedEnumeration(buglist.elements(), bc);

        while (se.hasMoreElements()) {
            BugStruct bs = (BugStruct) se.nextElement();
            // Each link targets the clrSection anchor written at the start of that bug's report
            // section.
            ret.append("<a href='#clrSection" + bs.mId + "'>" + 
                    bs.mCurrentAssignedTo + "</a><br>");
        }

        ret.append("<br><hr>");
        return ret.toString();
    }
    
    /**
     * Collects a bug's image attachments, looked up through the manager of the bug's own context.
     * Only filenames ending in .jpg, .gif, .png or .jpeg, matched case-sensitively, are included.
     * Print view gets direct img links to the ViewAttachment page; other views get [[image:id]]
     * markers, which the callers here pass to ModifyBug.addEmbeddedAttachments. A bug with no
     * attachments returns an empty string, and one with attachments but no images returns an empty
     * div.
     */
    public static String getImageAttsForBug(Request req, BugStruct tradeBs) {
        BugManager tradeBm = ContextManager.getBugManager(tradeBs.mContextId);
        Vector atts = tradeBm.getAttachments(tradeBs.mId);

        String attString = "";

        boolean printView = req.mCurrent.get("printView") != null;
        
        if (atts != null && atts.size() > 0) {
            attString += "<div width=100%>";

            for (int i = 0; i < atts.size(); i++) {
                AttachmentDescriptor ad = (AttachmentDescriptor)atts.get(i);

            // only image attachments are embedded
            if (ad.mOriginalFilename.endsWith(".jpg") ||
                        ad.mOriginalFilename.endsWith(".gif") ||
                        ad.mOriginalFilename.endsWith(".png") ||
                        ad.mOriginalFilename.endsWith(".jpeg")) {
                    if (printView) {
                        attString += "<img style=\"max-width: 100%;\" src=\"<SUB URLADD>&page=com.other.ViewAttachment&attachment=" +
                        ad.mAttachmentFilename + "\">";
                    } else {
                        attString += "[[image:" + ad.mAttachmentId + "]] ";
                    }
                }
            }

            attString += "</div>";
        }
        return attString;
    }
    
    /**
     * Build the landman report section for one bug, listing the related
     * items of each selected section.
     *
     * @param req the Request element
     * @param bs the bug to report on
     * @return the report section, or an empty string if all sections are removed
     */
    public static String getClrLandmanReport(Request req, BugStruct bs) {
    	StringBuffer ret = new StringBuffer();
        
        UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
        // The executive box narrows each section to related items whose own flag field is "on".
        boolean executive = req.mLongTerm.get("clrReportExecutiveChecked") != null;
        // This anchor is the target of the index links built by getClrLandmanReportTop.
        ret.append("<a id='clrSection" + bs.mId + "'></a>");
        ret.append("<br><br><p class=clrSectionAssigned>" + 
                bs.mCurrentAssignedTo + "</p>");
        
        // This stays true only if all seven sections are removed, which makes the method return an
        // empty string.
        boolean reportEmpty = true;
        
        // A section is dropped when the bug's own flag for it is "on" or its checkbox is cleared;
        // each of the seven sections below repeats this with its own flag field, checkbox key, id
        // field and context.
        boolean removeSection = "on".equals(bs.getUserField(9)) || req.mLongTerm.get("clrReportTradesChecked") == null;
        if (!removeSection) {
            reportEmpty = false;
            ret.append("<p class=clrSection>Trades:</p>");

            // The section heading prints even when the id field is empty; only the list of items
            // is skipped.
            if (bs.getUserField(2) != null && 
                    ((String)bs.getUserField(2)).length() > 0) {
                
                ret.append("<span style='font-size: 14px;'><SUB custom2></span><br>");
                BugManager tradeBm = ContextManager.getBugManager(5);
                // The id field holds whitespace-separated bug ids from context 5; a token that
                // fails to parse or load is reported and skipped, and the remaining ids still
                // print.
                StringTokenizer st = new StringTokenizer((String)bs.getUserField(2));
                while (st.hasMoreElements()) {
                    String nextId = st.nextToken();
                    BugStruct tradeBs = null;
                    try {
                        tradeBs = tradeBm.getBug(Long.parseLong(nextId));
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                        continue;
                    }
                    
                    // Closed items are left out in this section and the next two only.
                    if ("Closed".equals(tradeBs.mCurrentStatus)) {
                        continue;
                    }
                    
                    if (executive && !"on".equals(tradeBs.getUserField(83))) {
                        continue;
                    }

                    // Each related item is rendered in a temporary request for its own context, so
                    // the ViewBug run and the bs. values there describe the related bug, not the
                    // main one.
                    Request tempReq = DashboardComponent.getTempRequestForContext(req, 5);
                    tempReq.mCurrent.put("page", "com.other.ViewBug");
                    tempReq.mCurrent.put("bugId", "" + tradeBs.mId);
                    HttpHandler.getInstance().processChain(tempReq);

                    System.currentTimeMillis();
                    
                    HttpHandler.getInstance().populateObject(tempReq.mCurrent,
                            "bs.", tradeBs, up);
                    // Extra blocks are added only when fields 14 and 71 of the related bug are
                    // non-empty.
                    String tradeBsString = "<SUB sLandmanReportTrades>";
                    if (tradeBs.getUserField(14) != null && 
                            ((String)tradeBs.getUserField(14)).length() > 0) {
                        tradeBsString += "<br><b>CLR to <SUB bs.field76></b><br><span style='font-size: 14px;'><SUB custom14></span>";
                    }
                    
                    if (tradeBs.getUserField(71) != null && 
                            ((String)tradeBs.getUserField(71)).length() > 0) {
                        tradeBsString += "<br><b><SUB bs.field76> to CLR</b><br><span style='font-size: 14px;'><SUB custom71></span>";
                    }
                    
                    String attString = ViewAllBugs.getImageAttsForBug(tempReq, tradeBs);
                    tradeBsString += ModifyBug.addEmbeddedAttachments(tempReq, attString);
                    
                    // Substituting against tempReq resolves the item's tags now; tags left in ret,
                    // such as custom2, are resolved against the main request at the end.
                    ret.append(HttpHandler.getInstance().subst(tradeBsString, tempReq, null) + "<br>");
                }
            }
        }

        removeSection = "on".equals(bs.getUserField(10)) || req.mLongTerm.get("clrReportAcquisitionsChecked") == null;
        if (!removeSection) {
            reportEmpty = false;
            ret.append("<p class=clrSection>Acquisitions:</p>");
            if (bs.getUserField(3) != null && 
                    ((String)bs.getUserField(3)).length() > 0) {
                ret.append("<span style='font-size: 14px;'><SUB custom3></span><br>");
                // Acquisitions and divestitures use the same rendering as trades, with contexts 14
                // and 16, executive field 90 and different block headings.
                BugManager tradeBm = ContextManager.getBugManager(14);
                StringTokenizer st = new StringTokenizer((String)bs.getUserField(3));
                while (st.hasMoreElements()) {
                    String nextId = st.nextToken();
                    BugStruct tradeBs = null;
                    try {
                        tradeBs = tradeBm.getBug(Long.parseLong(nextId));
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                        continue;
                    }
                    
                    if ("Closed".equals(tradeBs.mCurrentStatus)) {
                        continue;
                    }
                    
                    if (executive && !"on".equals(tradeBs.getUserField(90))) {
                        continue;
                    }
                    
                    Request tempReq = DashboardComponent.getTempRequestForContext(req, 14);
                    tempReq.mCurrent.put("page", "com.other.ViewBug");
                    tempReq.mCurrent.put("bugId", "" + tradeBs.mId);
                    HttpHandler.getInstance().processChain(tempReq);

                    System.currentTimeMillis();
                    
                    HttpHandler.getInstance().populateObject(tempReq.mCurrent,
                            "bs.", tradeBs, up);
                    String tradeBsString = "<SUB sLandmanReportTrades>";
                    if (tradeBs.getUserField(14) != null && 
                            ((String)tradeBs.getUserField(14)).length() > 0) {
                        tradeBsString += "<br><b><SUB bs.field76> to CLR - Undeveloped</b><br><span style='font-size: 14px;'><SUB custom14></span>";
                    }
                    
                    if (tradeBs.getUserField(71) != null && 
                            ((String)tradeBs.getUserField(71)).length() > 0) {
                        tradeBsString += "<br><b><SUB bs.field76> to CLR - PDP</b><br><span style='font-size: 14px;'><SUB custom71></span>";
                    }
                    
                    String attString = ViewAllBugs.getImageAttsForBug(tempReq, tradeBs);
                    tradeBsString += ModifyBug.addEmbeddedAttachments(tempReq, attString);

                    ret.append(HttpHandler.getInstance().subst(tradeBsString, tempReq, null) + "<br>");
                }
            }
        }

        removeSection = "on".equals(bs.getUserField(11)) || req.mLongTerm.get("clrReportDivestChecked") == null;
        if (!removeSection) {
            reportEmpty = false;
            ret.append("<p class=clrSection>Divestitures:</p>");
            if (bs.getUserField(4) != null && 
                    ((String)bs.getUserField(4)).length() > 0) {
                ret.append("<span style='font-size: 14px;'><SUB custom4></span><br>");
                BugManager tradeBm = ContextManager.getBugManager(16);
                StringTokenizer st = new StringTokenizer((String)bs.getUserField(4));
                while (st.hasMoreElements()) {
                    String nextId = st.nextToken();
                    BugStruct tradeBs = null;
                    try {
                        tradeBs = tradeBm.getBug(Long.parseLong(nextId));
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                        continue;
                    }
                    if ("Closed".equals(tradeBs.mCurrentStatus)) {
                        continue;
                    }
                    if (executive && !"on".equals(tradeBs.getUserField(90))) {
                        continue;
                    }
                    
                    Request tempReq = DashboardComponent.getTempRequestForContext(req, 16);
                    tempReq.mCurrent.put("page", "com.other.ViewBug");
                    tempReq.mCurrent.put("bugId", "" + tradeBs.mId);
                    HttpHandler.getInstance().processChain(tempReq);

                    System.currentTimeMillis();
                    
                    HttpHandler.getInstance().populateObject(tempReq.mCurrent,
                            "bs.", tradeBs, up);
                    String tradeBsString = "<SUB sLandmanReportTrades>";
                    if (tradeBs.getUserField(14) != null && 
                            ((String)tradeBs.getUserField(14)).length() > 0) {
                        tradeBsString += "<br><b><SUB bs.field76> to CLR - Undeveloped</b><br><span style='font-size: 14px;'><SUB custom14></span>";
                    }
                    
                    if (tradeBs.getUserField(71) != null && 
                            ((String)tradeBs.getUserField(71)).length() > 0) {
                        tradeBsString += "<br><b><SUB bs.field76> to CLR - PDP</b><br><span style='font-size: 14px;'><SUB custom71></span>";
                    }
                    
                    String attString = ViewAllBugs.getImageAttsForBug(tempReq, tradeBs);
                    tradeBsString += ModifyBug.addEmbeddedAttachments(tempReq, attString);
                    ret.append(HttpHandler.getInstance().subst(tradeBsString, tempReq, null) + "<br>");
                }
            }
        }
        
        removeSection = "on".equals(bs.getUserField(12)) || req.mLongTerm.get("clrReportOccChecked") == null;
        if (!removeSection) {
            reportEmpty = false;
            ret.append("<p class=clrSection>OCC Protests:</p>");
            if (bs.getUserField(6) != null && 
                    ((String)bs.getUserField(6)).length() > 0) {
                ret.append("<span style='font-size: 14px;'><SUB custom6></span><br>");
                // The last four sections don't skip closed items and add no field blocks, only the
                // template and the image attachments.
                BugManager otherBm = ContextManager.getBugManager(18);
                StringTokenizer st = new StringTokenizer((String)bs.getUserField(6));
                while (st.hasMoreElements()) {
                    String nextId = st.nextToken();
                    BugStruct otherBs = null;
                    try {
                        otherBs = otherBm.getBug(Long.parseLong(nextId));
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                        continue;
                    }
                    if (executive && !"on".equals(otherBs.getUserField(12))) {
                        continue;
                    }
                                        
                    Request tempReq = DashboardComponent.getTempRequestForContext(req, 18);
                    tempReq.mCurrent.put("page", "com.other.ViewBug");
                    HttpHandler.getInstance().processChain(tempReq);
                    
                    HttpHandler.getInstance().populateObject(tempReq.mCurrent,
                            "bs.", otherBs, up);
                    String tradeBsString = "<SUB sLandmanReportTrades>";
                    String attString = ViewAllBugs.getImageAttsForBug(tempReq, otherBs);
                    tradeBsString += ModifyBug.addEmbeddedAttachments(tempReq, attString);
                    ret.append(HttpHandler.getInstance().subst(tradeBsString, tempReq, null) + "<br><br>");
                }
            }
        }

        removeSection = "on".equals(bs.getUserField(14)) || req.mLongTerm.get("clrReportLeasingChecked") == null;
        if (!removeSection) {
            reportEmpty = false;
            ret.append("<p class=clrSection>Leasing & Prospect Management:</p>");
            if (bs.getUserField(7) != null && 
                    ((String)bs.getUserField(7)).length() > 0) {
                ret.append("<span style='font-size: 14px;'><SUB custom7></span><br>");
                BugManager otherBm = ContextManager.getBugManager(19);
                StringTokenizer st = new StringTokenizer((String)bs.getUserField(7));
                while (st.hasMoreElements()) {
                    String nextId = st.nextToken();
                    BugStruct otherBs = null;
                    try {
                        otherBs = otherBm.getBug(Long.parseLong(nextId));
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                        continue;
                    }
                    if (executive && !"on".equals(otherBs.getUserField(8))) {
                        continue;
                    }
                                        
                    Request tempReq = DashboardComponent.getTempRequestForContext(req, 19);
                    tempReq.mCurrent.put("page", "com.other.ViewBug");
                    HttpHandler.getInstance().processChain(tempReq);
                    
                    HttpHandler.getInstance().populateObject(tempReq.mCurrent,
                            "bs.", otherBs, up);
                    String tradeBsString = "<SUB sLandmanReportTrades>";
                    String attString = ViewAllBugs.getImageAttsForBug(tempReq, otherBs);
                    tradeBsString += ModifyBug.addEmbeddedAttachments(tempReq, attString);
                    ret.append(HttpHandler.getInstance().subst(tradeBsString, tempReq, null) + "<br><br>");
                }
            }
        }

        removeSection = "on".equals(bs.getUserField(13)) || req.mLongTerm.get("clrReportProjectsChecked") == null;
        if (!removeSection) {
            reportEmpty = false;
            ret.append("<p class=clrSection>Projects:</p>");
            if (bs.getUserField(5) != null && 
                    ((String)bs.getUserField(5)).length() > 0) {
                ret.append("<span style='font-size: 14px;'><SUB custom5></span><br>");
                BugManager projectBm = ContextManager.getBugManager(8);
                StringTokenizer st = new StringTokenizer((String)bs.getUserField(5));
                while (st.hasMoreElements()) {
                    String nextId = st.nextToken();
                    BugStruct projectBs = null;
                    try {
                        projectBs = projectBm.getBug(Long.parseLong(nextId));
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                        continue;
                    }
                    if (executive && !"on".equals(projectBs.getUserField(5))) {
                        continue;
                    }
                                        
                    Request tempReq = DashboardComponent.getTempRequestForContext(req, 8);
                    tempReq.mCurrent.put("page", "com.other.ViewBug");
                    HttpHandler.getInstance().processChain(tempReq);
                    
                    HttpHandler.getInstance().populateObject(tempReq.mCurrent,
                            "bs.", projectBs, up);
                    String tradeBsString = "<SUB sLandmanReportTrades>";
                    String attString = ViewAllBugs.getImageAttsForBug(tempReq, projectBs);
                    tradeBsString += ModifyBug.addEmbeddedAttachments(tempReq, attString);
                    ret.append(HttpHandler.getInstance().subst(tradeBsString, tempReq, null) + "<br><br>");
                }
            }
        }

        removeSection = "on".equals(bs.getUserField(15)) || req.mLongTerm.get("clrReportLawsuitsChecked") == null;
        if (!removeSection) {
            reportEmpty = false;
            ret.append("<p class=clrSection>Lawsuits/Demands:</p>");
            if (bs.getUserField(8) != null && 
                    ((String)bs.getUserField(8)).length() > 0) {
                ret.append("<span style='font-size: 14px;'><SUB custom8></span><br>");
                BugManager otherBm = ContextManager.getBugManager(20);
                StringTokenizer st = new StringTokenizer((String)bs.getUserField(8));
                while (st.hasMoreElements()) {
                    String nextId = st.nextToken();
                    BugStruct otherBs = null;
                    try {
                        otherBs = otherBm.getBug(Long.parseLong(nextId));
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                        continue;
                    }
                    if (executive && !"on".equals(otherBs.getUserField(9))) {
                        continue;
                    }
                    
                    Request tempReq = DashboardComponent.getTempRequestForContext(req, 20);
                    tempReq.mCurrent.put("page", "com.other.ViewBug");
                    HttpHandler.getInstance().processChain(tempReq);
                    
                    HttpHandler.getInstance().populateObject(tempReq.mCurrent,
                            "bs.", otherBs, up);
                    String tradeBsString = "<SUB sLandmanReportTrades>";
                    String attString = ViewAllBugs.getImageAttsForBug(tempReq, otherBs);
                    tradeBsString += ModifyBug.addEmbeddedAttachments(tempReq, attString);
                    ret.append(HttpHandler.getInstance().subst(tradeBsString, tempReq, null) + "<br><br>");
                }
            }
        }
        
        // Returning an empty string means processFull appends nothing for a bug whose sections are
        // all removed.
        if (reportEmpty) {
            return "";
        }
        
        // The final pass substitutes the remaining tags against the main request, whose mCurrent
        // processFull filled from ViewBug for this bug, with no strings table.
        return HttpHandler.getInstance().subst(ret.toString(), req, null);
    }

    /**
     * The setDefinition, viewBug template
     *
     * @return the full viewBug template, used to populate the $VAR.BUGDETAILS
     */
    public static String getTemplate() {
        // returns the viewbugs template as a string
        return
                "<html><head>" + 
                "<SUB sCssOutlookFix>" +
                "  <STYLE>" +
                "    <SUB cssContents>" +
                "  </STYLE>" +
                "</head>" + 
                "<body>" + "  <p>" +
                "  <SUB viewString> <SUB editString>" + "   <p>" +
                "<center><SUB FIELDORDER><SUB bugHistory>" + "<P>" + 
                "<SUB viewString> <SUB editString></center></body></html>";
    }
}
