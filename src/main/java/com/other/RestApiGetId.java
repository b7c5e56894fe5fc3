/*
 * Serves a REST request that returns one record as JSON. process resolves the requested id, loads
 * the full record through the bug manager and checks security filters and grouping permissions. It
 * then calls getJsonBugStruct, which builds a "bugStruct" member and wraps it with a status of OK.
 * getJsonBugStruct uses showColumn and showCustomColumn to pick built-in fields (ids 1 to 29) and
 * custom fields (ids offset by 100). On request it adds attachments, field detail objects, a label
 * map, the discussion, history and assign-to options. The JSON is built by string concatenation:
 * members are appended with a trailing comma, and xmlRemoveLastComma strips the last one before a
 * closing brace.
 */
package com.other;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The static helpers keep no state of their own; each call works from its arguments, the request
 * and the shared MainMenu tables.
 */
public class RestApiGetId implements Action {
	
	/**
	 * Every path through here ends in exactly one sendError or sendResponse call, and each error
	 * path returns at once.
	 */
	public void process(Request req) {
			
		if (!AdminRestApi.isRestApiEnabled(req)) {
			RestHandler.sendError(req, "API Disabled");
			return;
		}
		
		// mId comes from mCurrent, not from request attributes. Any non-null value is turned into
		// text and mapped through getIdByUniqueId in the manager's context, so the mapped result
		// must be a numeric string.
		Object content = req.mCurrent.get("mId");
		long id = -1;
		BugStruct bs = null;
		BugManager bm = ContextManager.getBugManager(req);
		if (content != null) {
			String newId = ModifyBug.getIdByUniqueId(content.toString(), bm.mContextId);
			
			try {
				// A mapped id that does not parse as a long ends here with the generic id error,
				// after the exception is logged.
				id = Long.parseLong(newId);
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
				RestHandler.sendError(req, "GetId requires an integer Id or a unique Id string.");
				return;
			}
			try {
				// A data access failure reports the manager's own error text; any other failure
				// gets a generic message.
				bs = bm.getFullBug(id);
			} catch (AlceaDataAccessException adae) {
				ExceptionHandler.handleException  (adae);
				RestHandler.sendError(req, bm.getDataAccessError() + ". Check exception log.");
				return;
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
				RestHandler.sendError(req, "Unable to access ticket. Check exception log");
				return;
			}
			
			// Filters live in long-term request state under SECFILTER and apply only when the
			// record does not pass the bypass check. When the request came from the SubmitBug page
			// for this same id, the warning is also stored in mCurrent as errorMessage.
			Vector secFilters = (Vector)req.mLongTerm.get("SECFILTER");
			if (secFilters != null && !FilterStruct.checkSecurityBypass(req, bs)) {
				if (!FilterStruct.bugPassesFilters(secFilters, bs, req)) {
					if ("com.other.SubmitBug".equals(req.getAttribute("origPage")) &&
							req.getAttribute("mId").equals(""+bs.mId)) {
							req.mCurrent.put("errorMessage", "<SUB sWarnNoPermission>");
							RestHandler.sendError(req, "<SUB sWarnNoPermission>");
					} else {
						RestHandler.sendError(req, "<SUB sWarnNoPermission>");
					}
					return;
				}
			}
			
			// Grouping permissions are checked separately, so a record that passes the filters can
			// still be refused here.
			if (!CardiganGroupings.checkCardiganPermissions(req, bs)) {
				RestHandler.sendError(req, "<SUB sWarnNoPermission>");
				return;
			}
			
			String login = req.getAttribute("login");
			UserProfile up = bm.getUserProfile(login);
			
			// The profile is required only when assign-to options are requested, because
			// getJsonBugStruct reads the profile's groups to build that list.
			String showAssignToOptions = req.getAttribute("showAssignToOptions");
			if (showAssignToOptions.length() > 0) {
				if (up == null) {
					RestHandler.sendError(req, "No login info to get profile for assignedTo options.");
					return;
				}
			}
			
			if (bs != null) {
				// getJsonBugStruct returns members without enclosing braces, so they are joined
				// with the status member into one object here.
				String bugStruct =	getJsonBugStruct(bs, req);
				RestHandler.sendResponse(req, "{\"status\":\"OK\"," + bugStruct + "}");
			} else {
				RestHandler.sendError(req, "Bug does not exist.");
			}
		} else {
			RestHandler.sendError(req, "GetId requires an integer Id or a unique Id string.");
		}
	}
	
	/**
	 * Custom field ids are shifted by 100 so they share one number space with built-in ids; for
	 * example custom field 3 is matched as "103" or "field3".
	 */
	public static boolean showCustomColumn(Vector v, Vector hide, int fieldId) {
		return showColumn(v, hide, 100 + fieldId, "field"+fieldId);
	}
	
	/**
	 * The hide list wins over the show list, and a null show list means show everything. Example:
	 * with v=["5"] and no hide list, field 5 gives true and field 7 gives false; if hide also
	 * holds "5", field 5 gives false.
	 */
	public static boolean showColumn(Vector v, Vector hide, int field, String fieldName) {
		if (hide != null) {
			if (hide.contains(""+field) || hide.contains(""+fieldName)) return false;
		}
		if (v != null) {
			if (v.contains(""+field) || v.contains(fieldName)) return true;
			return false;
		}
		return true;
	}
	
	/**
	 * id and type are numbers and are written as JSON strings.
	 */
	public static String createFieldObject(int id, int type, String fieldName, String fieldLabel, String value) {
		
		// Only the label is escaped here. Callers pass the value through fixValueJSON first.
		return "{\"id\":\"" + id + "\"," +
				"\"type\":\"" + type + "\"," +
				"\"fieldTag\":\"" + fieldName + "\"," +
				"\"fieldLabel\":\"" + RestHandler.fixValueJSON(fieldLabel) + "\"," +
				"\"value\":\"" + value + "\"}";
	}
	
	/**
	 * Output is chosen by request attributes: mColumn and mHideColumn for columns, plus the flags
	 * fullFieldDetails, fieldLabelMap, showDiscussion, showHistory and showAssignToOptions. A flag
	 * is on when it is non-empty and not the literal "false".
	 */
	public static String getJsonBugStruct(BugStruct bs, Request req) {
		Vector v = req.getAttributesAsVector("mColumn");
		Vector vhide = req.getAttributesAsVector("mHideColumn");
		
		boolean fullFieldDetails = false;
		if (req.getAttribute("fullFieldDetails").length() > 0) {
			if (!"false".equals(req.getAttribute("fullFieldDetails"))) {
				fullFieldDetails = true;
			}
		}
		
		boolean fieldMap = false;
		Hashtable fieldLabelMap = new Hashtable();
		if (req.getAttribute("fieldLabelMap").length() > 0) {
			if (!"false".equals(req.getAttribute("fieldLabelMap"))) {
				fieldMap = true;
			}
		}
		
		// A single mColumn value that contains commas is split, so "1,5,field3" becomes three
		// entries.
		if (v != null && v.size() == 1) {
			// handle backward compatibility
			String first = v.firstElement().toString();
			if (first.indexOf(",") >= 0) {
				v = Util.string2Vector(first, ",");
			}
		}
		
		if (v != null && v.isEmpty()) {
			v = null;
		}
		
		// The list is kept only if at least one entry is a known field name or parses as a number;
		// for example ["foo","bar"] is dropped, and then every column is shown.
		if (v != null) {
			// confirm one of these is a valid field else ignore
			boolean found = false;
			for (int i = 0; i < v.size(); i++) {
				String next = ""+v.get(i);
				// check first if aliased field name
				try {
					if (MainMenu.mFieldNameTable.contains(next)) {
						found = true;
						break;
					} else {
						// check if valid system field id
						Double.valueOf(Double.parseDouble(next));
						found = true;
						break;
					}
				} catch (Exception e) {	}
			}
			if (!found) {
				v = null;
			}
		}
		
		// profile for date formats
		String login = req.getAttribute("login");
		// The profile comes from the record's own context and is used only for date formats. If
		// formatting throws, the raw value stays.
		UserProfile up = ContextManager.getBugManager(bs.mContextId).getUserProfile(login);
		
		StringBuffer xml = new StringBuffer("\"bugStruct\":{\r\n");
		StringBuffer xmlFullDetails = new StringBuffer();
		int c = 1;
		// Built-in fields are read by reflection from MainMenu.mFieldTable; ids with no entry are
		// skipped. An exception in one field is logged and the loop moves on to the next.
		while (c <= 29) {
			try {
				// get field for screen label
				Integer i = new Integer(c);
				Field f = ((Field)MainMenu.mFieldTable.get(i));
				if (f != null) {
					// Type codes default to 1; the listed ids get 2, 4 or 5, and the code is
					// passed to createFieldObject only.
					int type = 1;
					if (c == 14 || c == 4 || c == 7 || c == 13) {
						type = 5;
					}
					if (c == 10 || c == 3 || c == 6 || c == 9 || c == 5) {
						type = 2;
					}
					if (c == 16 || c == 15 || c == 18) {
						type = 4;
					}
					String fieldName = f.getName();
					
					if (showColumn(v, vhide, c, fieldName)) {
						Object obj = f.get(bs);
						
						// Special formatting
						if (c == 7 || c == 4) {
							try {
								obj = ModifyBug.getShortDateTimeFormat(up).format((Date)obj);
							} catch (Exception dde) { }
						} else if (c == 13 || c == 14) {
							try {
								obj = ModifyBug.getDateFormatInput(up).format((Date)obj);
							} catch (Exception dde) { }
						}
						
						// In detail mode values go into a separate array of field objects instead
						// of flat name and value pairs.
						if (fullFieldDetails) {
							String str = (String)MainMenu.mTitleTable.get(i);
							if (MainMenu.ENTEREDDATE.equals(i)) {
								str = (String)MainMenu.mTitleTable.get(MainMenu.ENTEREDDATE);															
							}
							String fieldLabel = HttpHandler.subst(str, req, null);
							if (xmlFullDetails.length() > 0) xmlFullDetails.append(",");
							xmlFullDetails.append(createFieldObject(i.intValue(), type, fieldName, fieldLabel, RestHandler.fixValueJSON(obj) ));
						} else {
							xml.append("\""+fieldName + "\":\"" + RestHandler.fixValueJSON(obj) + "\",\r\n");
						}
					}
							
					// The label map gets every field found in the table, whether or not it is
					// shown.
					String fieldLabel = HttpHandler.subst((String)MainMenu.mTitleTable.get(i), req, null);
					fieldLabelMap.put(fieldName, fieldLabel);
					
					// Identity members follow field 1. mId is written here only in detail mode,
					// where field values do not appear as flat members.
					if (c == 1) {
						// add the unique project id
						if (fullFieldDetails) {
							xml.append("\"mId\":\"" + bs.mId + "\",\r\n");
						}
						xml.append("\"mUniqueProjectId\":\"" + RestHandler.fixValueJSON(Project.getUniqueProjectId(bs)) + "\",\r\n");
						xml.append("\"mContextId\":\"" + bs.mContextId + "\",\r\n");
						xml.append("\"mPriorityStringForm\":\"" + bs.mPriorityStringForm + "\",\r\n");
					}
				}
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
			c++;
		}
		
		// Labels for these five core members are set under fixed keys after the loop, overwriting
		// any entry the loop made.
		fieldLabelMap.put("mWho", HttpHandler.subst((String)MainMenu.mTitleTable.get(MainMenu.ENTEREDBY), req, null));
		fieldLabelMap.put("mWhen", HttpHandler.subst((String)MainMenu.mTitleTable.get(MainMenu.ENTEREDDATE), req, null));
		fieldLabelMap.put("mAssignedTo", HttpHandler.subst((String)MainMenu.mTitleTable.get(MainMenu.ASSIGNEDTO), req, null));
		fieldLabelMap.put("mStatus", HttpHandler.subst((String)MainMenu.mTitleTable.get(MainMenu.STATUS), req, null));
		fieldLabelMap.put("mDescription", HttpHandler.subst((String)MainMenu.mTitleTable.get(MainMenu.DESCRIPTION), req, null));
		
		Gson gson = new Gson();
		// attachments
		if (showColumn(v, vhide, MainMenu.ATTACHMENTS.intValue(), "Attachments")) {
			BugManager am = ContextManager.getBugManager(req);
			Vector attachments = am.getAttachments(bs.mId);
			int asize = 0;
			if (attachments != null) { asize = attachments.size(); }
			xml.append("\"mNumAttachments\":\"" + asize + "\",\r\n");
			String attsJson = gson.toJson(RestApiGetFieldInfo.hashAttachmentsInVector(am, bs.mId));
			xml.append("\"mAttachments\":" + attsJson + ",\r\n");
		}
		
		// The attachment text is always added to the details array, but that array is written out
		// only in detail mode.
		String atts = ModifyBug.getAttachText(""+bs.mId, bs.mContextId, true);
		atts = HttpHandler.subst(atts, req, null);
		
		
		if (xmlFullDetails.length() > 0) xmlFullDetails.append(",");
		xmlFullDetails.append(createFieldObject(MainMenu.ATTACHMENTS.intValue(), 1, (String)MainMenu.mFieldNameTable.get(MainMenu.ATTACHMENTS), HttpHandler.subst((String)MainMenu.mTitleTable.get(MainMenu.ATTACHMENTS), req, null), RestHandler.fixValueJSON(atts) ));
		
		 // userfields
		Hashtable fieldList = ContextManager.getConfigInfo(bs.mContextId).getHashtable(ConfigInfo.FIELDS);
		BugManager bm = ContextManager.getBugManager(req);
		Hashtable fieldStruct = bm.getFieldTable();
		int numCustomFields = 0;
		if (!fieldList.isEmpty()) {
			Enumeration e = fieldList.elements();
			while (e.hasMoreElements()) {
				String fname = (String)e.nextElement();
				UserField uf = (UserField)fieldStruct.get(fname);
				if (uf != null && fname.length() > 0) {
					if (showCustomColumn(v, vhide, uf.mId)) {
						// field IDs that are above 100
						String key = "field"+uf.mId;
						fieldLabelMap.put(key, uf.mName);
						Object value = bs.getUserField(uf);
						fname = Export.fixNameXML(fname);
						// Type 5 values hold a millisecond count and are formatted as dates; if
						// parsing fails the value is kept as is.
						if (uf.mType == 5) {
							try {
								value = ModifyBug.getDateFormatInput(up).format(
										new Date(Long.parseLong(""+value)));
							} catch (Exception de) { }
						}
						
						value = RestHandler.fixValueJSON(value);
						String fieldName = "field"+uf.mId;
						if (fullFieldDetails) {
							String fieldLabel = UserField.getNameTranslation(req, uf);
							if (xmlFullDetails.length() > 0) xmlFullDetails.append(",");
							
							xmlFullDetails.append(createFieldObject(100+uf.mId, uf.mType, fieldName, fieldLabel, value.toString()));
						} else {
							xml.append("\""+fieldName + "\":\"" + value + "\",\r\n");
						}
						numCustomFields++;
					}
				}
			}
		}

		if (fullFieldDetails) {
			// could just append all the fields and join them comma-delimited.
			// instead of appending we create as separate tag, then join
			xml.append("\"fullFieldDetails\":[" + xmlFullDetails.toString() + "],\r\n");
		}
		
		if (fieldMap) {
			String fieldMapJson = gson.toJson(fieldLabelMap);
			xml.append("\"fieldLabelMap\":" + fieldMapJson + ",\r\n");
		}
		
		boolean showDiscussion = false;
		if (req.getAttribute("showDiscussion").length() > 0) {
			showDiscussion = true;
			if ("false".equals(req.getAttribute("showDiscussion"))) {
				showDiscussion = false;
			}
		}
		
		if (showDiscussion) {
			String discussion = ViewBug.getDiscussion(req, bs, up).toString();
			discussion = RestHandler.fixValueJSON(discussion);
			xml.append("\"mDiscussion\":\"" + discussion + "\",\r\n");
		}
		
		// History is on when "bugHistory" is in the column list, or when showHistory is non-empty
		// and not "false".
		boolean showHistory = false;
		if (v != null) {
			if (v.contains("bugHistory")) {
				// include it
				showHistory = true;
			}
		}
		
		if (req.getAttribute("showHistory").length() > 0) {
			if (!"false".equals(req.getAttribute("showHistory"))) {
				showHistory = true;
				if ("false".equals(req.getAttribute("showHistory"))) {
					showHistory = false;
				}
			}
		}
		
		// Each entry gets a 1-based EntryId, the built-in fields from mHistoryFieldList starting
		// at id 2, and then the custom fields.
		if (showHistory) {
			xml.append("\"mBugHistory\":[\r\n");
			if (bs.mBugHistory != null) {
				Hashtable lastValues = new Hashtable();
				for (int i = 0; i < bs.mBugHistory.size(); i++) {
					BugEntry be = (BugEntry)bs.mBugHistory.elementAt(i);
					
					xml.append("{\r\n");
					xml.append("\"EntryId\":\"" + RestHandler.fixValueJSON(new Integer(i+1)) + "\",\r\n");
					
					c = 2;
					while (c <= 29) {
						try {
							Integer id = new Integer(c);
							Field f = (Field)MainMenu.mHistoryFieldList.get(id);
							if (f != null) {
								String fieldName = f.getName();
								
								if (showColumn(v, vhide, c, fieldName)) {
									Object obj = f.get(be);
									if (c == 7 || c == 4) {
										try {
											obj = ModifyBug.getShortDateTimeFormat(up).format((Date)obj);
										} catch (Exception dde) { }
									} else if (c == 13 || c == 14) {
										try {
											obj = ModifyBug.getDateFormatInput(up).format((Date)obj);
										} catch (Exception dde) { }
									}
									
									xml.append("\"" + fieldName + "\":\"" + RestHandler.fixValueJSON(obj) + "\",\r\n");
								}
							}
						} catch (Exception e) { }
						c++;
					}
					
					if (!fieldList.isEmpty()) {
						Enumeration e = fieldList.elements();
						while (e.hasMoreElements()) {
							String fname = (String)e.nextElement();
							UserField uf = (UserField)fieldStruct.get(fname);
							if (uf != null && fname.length() > 0) {
								if (showCustomColumn(v, vhide, uf.mId)) {
									Object value = be.getUserField(bs, uf.mId);
									fname = Export.fixNameXML(fname);
									// A null custom value is filled with the last non-null value
									// seen in earlier entries, except for type 5, comment and
									// cumulative fields. Example: entry 1 sets "x" and entry 2 has
									// null, so entry 2 shows "x".
									if (value == null) {
										if (uf.mType != 5 &&
										 	!uf.mCommentField &&
										 	!uf.mCumulative) {
										 	value = lastValues.get(fname);
										}
										
									} else {
										lastValues.put(fname, value);
										if (uf.mType == 5) {
											try {
												// put it back the same way we got it
												value = new Date(Long.parseLong(""+value));
											} catch (Exception de) { }
										}
									}
									xml.append("\"field" + uf.mId + "\":\"" + RestHandler.fixValueJSON(value) + "\",\r\n");
								}
							}
						}
					}
					
					// The trailing comma is removed inside each entry, and entries are separated
					// by commas except after the last.
					xml = xmlRemoveLastComma(xml);
					String hcomma = "";
					if (i < bs.mBugHistory.size()-1) {
						hcomma = ",";
					}
					xml.append("}" + hcomma + "\r\n");
				}
			}
			xml.append("]");
		} else {
			// Without history the last member still ends in a comma and must be stripped. With
			// history the closing "]" is last, so nothing needs removing.
			xml = xmlRemoveLastComma(xml);
		}
		// we do this here so we can ignore the final ',' on all prior fields so we don't have to be extra smart about it
		xml.append("}\r\n");
		
		// Assign-to options follow the closed bugStruct as a sibling member starting with a comma.
		// Users come from the profile's groups and are sorted. A matched workflow with a non-empty
		// assignedTo flow set replaces that list.
		String showAssignToOptions = req.getAttribute("showAssignToOptions");
		if (showAssignToOptions.length() > 0) {
			Vector groupNames = up.getGroups();
			Vector groups = ContextManager.getBugManager(req).getGroups(groupNames);
			
			// if there is a workflow, use its assignedTo set for the users list
			WorkflowStruct wf = null;
			if (req.mCurrent.get(ConfigInfo.NO_WORKFLOW) == null) {
				// A record id of -1 is treated as a new entry when matching the workflow.
				boolean newBug = bs.mId == -1;
				wf = WorkflowStruct.matchNewEntryWf(req, bs, null, newBug);
			}
			
			ExceptionHandler.addMessage("showAssignToOptions checking groups : " + Util.vector2String(groups) + "\n");
			Vector users = bm.getUsersForGroups(groups);
			ExceptionHandler.addMessage("users: " + Util.vector2String(users));
			if (users != null && users.size() > 0) {
				Vector sorted = new Vector(users.size());
				SortedEnumeration se = new SortedEnumeration(users.elements());
				while (se.hasMoreElements()) {
					sorted.add(se.nextElement());
				}
				users = sorted;
			}
			if (wf != null) {
				Vector flowSet = ModifyBug.getFlowSet("mAssignedTo", wf, null);
				if (flowSet != null && !flowSet.isEmpty()) {
					users = flowSet;
				}
			}
			xml.append(",\"assignedToOptionsList\":[\r\n");
			// index counts positions in sorted order from 0, so ids are positions, not user keys.
			int index = 0;
			SortedEnumeration se = new SortedEnumeration(users.elements());
			while (se.hasMoreElements()) {
				String next = (String)se.nextElement();
				xml.append("{\"id\":\""+index+"\",\"value\":\""+RestHandler.fixValueJSON(next)+"\"}");
				if (se.hasMoreElements()) {
					xml.append(",");
				}
				index++;
			}
			xml.append("]\r\n");
		}
		
		return xml.toString();
	}
	
	/**
	 * Only an exact ",\r\n" ending is replaced, turning "\"a\":\"1\",\r\n" into "\"a\":\"1\"\r\n".
	 * A new buffer is returned, so callers must reassign their reference.
	 */
	public static StringBuffer xmlRemoveLastComma(StringBuffer xml) {
		if (",\r\n".equals(xml.substring(xml.length()-3))) {
			// remove the comma
			xml = new StringBuffer( xml.substring(0, xml.length()-3) + "\r\n");
		}
		return xml;
	}
	
	
	
}
