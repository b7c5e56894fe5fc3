/*
 * Loads one context's data from its folder into in-memory tables and answers lookups from them.
 * load reads fields, bugs, saved sets, workflows and attachments in that order. If any step
 * throws, the steps after it are skipped and mDataAccessError is set, so from then on getFullBug
 * and getBug throw on every call. loadBugs takes priority names from ContextManager.mPriorities,
 * so those must be read before load runs, as ContextManager.load does.
 */
package com.other;

import java.io.File;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The bugs of one context, read from its folder ctx&lt;N&gt;:
 * fields.properties (user fields: N.name, N.type, N.list = comma list of options starting with the
 * "-" placeholder, N.customClass, N.comment, N.cumulative), bugs.properties (id.member=value for
 * the BugStruct members, id.fieldN for user fields, id.hK.member / id.hK.fieldN for history entry K;
 * dates as yyyy-MM-dd HH:mm or yyyy-MM-dd), sets.properties (saved sets: setId.column=value),
 * workflow.properties (status.mAssignedTo=login,login) and attachments/&lt;bug id&gt;/&lt;file&gt;.
 */
public class BugManager {
	public int mContextId;
	/**
	 * Bug id (Long) to BugStruct; getBugList() returns this table itself, not a copy.
	 */
	Hashtable mBugs = new Hashtable();
	/**
	 * Keyed by field name, so two fields with the same name leave only the one put last;
	 * getField(id) has to scan the values.
	 */
	Hashtable mFields = new Hashtable();
	Hashtable mAttachments = new Hashtable();
	Hashtable mSavedSets = new Hashtable();
	Hashtable mWorkflows = new Hashtable();
	/**
	 * Set only by load on failure and never cleared.
	 */
	String mDataAccessError;

	public BugManager(int contextId) {
		mContextId = contextId;
	}

	/**
	 * Whatever was read before a failing step stays in place; for example, a bad bugs.properties
	 * key can leave mBugs partly filled and the sets, workflows and attachments empty.
	 */
	void load(File dir) {
		try {
			loadFields(ContextManager.readProperties(new File(dir, "fields.properties")));
			loadBugs(ContextManager.readProperties(new File(dir, "bugs.properties")));
			loadSets(ContextManager.readProperties(new File(dir, "sets.properties")));
			loadWorkflows(ContextManager.readProperties(new File(dir, "workflow.properties")));
			loadAttachments(new File(dir, "attachments"));
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			mDataAccessError = "Unable to read " + dir.getName() + ": " + e.getMessage();
		}
	}

	private void loadFields(Properties props) {
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (!key.endsWith(".name")) {
				continue;
			}
			// Strips ".name" (five characters): "12.name" gives id "12"; an id that is not a
			// number throws out of load.
			String id = key.substring(0, key.length() - 5);
			UserField uf = new UserField();
			uf.mId = Integer.parseInt(id);
			uf.mName = props.getProperty(key).trim();
			// A field without a type gets type 1.
			uf.mType = Integer.parseInt(props.getProperty(id + ".type", "1").trim());
			uf.mCustomClass = props.getProperty(id + ".customClass");
			uf.mCommentField = "true".equals(props.getProperty(id + ".comment"));
			uf.mCumulative = "true".equals(props.getProperty(id + ".cumulative"));
			if (props.getProperty(id + ".list") != null) {
				String[] options = Util.string2Array(props.getProperty(id + ".list"));
				uf.mList = new Hashtable();
				for (int i = 0; i < options.length; i++) {
					// Options are keyed by their position: "-,Low,High" gives "-" 0, Low 1 and
					// High 2.
					uf.mList.put(new Integer(i), options[i]);
				}
			}
			mFields.put(uf.mName, uf);
		}
	}

	private void loadBugs(Properties props) throws Exception {
		Hashtable priorities = ContextManager.mPriorities;
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = props.getProperty(key);
			int dot = key.indexOf('.');
			// The text before the first dot is the bug id: "42.h3.mStatus" gives bug 42 and member
			// "h3.mStatus". A key without a dot makes substring throw, which stops load.
			Long id = new Long(key.substring(0, dot));
			String member = key.substring(dot + 1);
			BugStruct bs = (BugStruct) mBugs.get(id);
			if (bs == null) {
				bs = new BugStruct();
				bs.mId = id.longValue();
				bs.mContextId = mContextId;
				mBugs.put(id, bs);
			}
			Object target = bs;
			Hashtable userFields = bs.mUserFields;
			// "h3.mStatus" targets history entry 3, member "mStatus". Entries are numbered from 1,
			// and the history is padded with empty entries so keys can arrive in any order.
			if (member.matches("h[0-9]+\\..*")) {
				dot = member.indexOf('.');
				int entry = Integer.parseInt(member.substring(1, dot));
				member = member.substring(dot + 1);
				while (bs.mBugHistory.size() < entry) {
					bs.mBugHistory.add(new BugEntry());
				}
				BugEntry be = (BugEntry) bs.mBugHistory.elementAt(entry - 1);
				target = be;
				userFields = be.mUserFields;
			}
			// "field7" stores the raw string under Integer 7 in the user fields of the bug or of
			// the history entry.
			if (member.matches("field[0-9]+")) {
				userFields.put(new Integer(member.substring(5)), value);
			} else {
				// Any other member is set by reflection on a public field. An unknown name throws
				// NoSuchFieldException, and only Date and String members may be set, so mId or
				// mBugHistory keys throw.
				Field f = target.getClass().getField(member);
				if (f.getType() == Date.class) {
					f.set(target, parseDate(value));
				} else if (f.getType() == String.class) {
					f.set(target, value);
				} else {
					throw new IllegalArgumentException("bug member cannot be set: " + key);
				}
			}
		}
		// Runs after all keys are read, so mPriority is final. With priorities "2=High", code "2"
		// shows as "High"; a code with no name shows as itself.
		e = mBugs.elements();
		while (e.hasMoreElements()) {
			BugStruct bs = (BugStruct) e.nextElement();
			Object name = bs.mPriority != null ? priorities.get(bs.mPriority) : null;
			bs.mPriorityStringForm = name != null ? name.toString() : bs.mPriority;
		}
	}

	static Date parseDate(String value) throws ParseException {
		value = value.trim();
		// A date-only value is exactly 10 characters and a date-time value is 16, so the length
		// picks the pattern. A new SimpleDateFormat is made on each call.
		String pattern = value.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
		return new SimpleDateFormat(pattern).parse(value);
	}

	private void loadSets(Properties props) {
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			int dot = key.indexOf('.');
			String setId = key.substring(0, dot);
			SetDefinition sd = (SetDefinition) mSavedSets.get(setId);
			if (sd == null) {
				sd = new SetDefinition();
				mSavedSets.put(setId, sd);
			}
			// The key "7.mCurrentStatus" with the value "Open" adds the filter mCurrentStatus =
			// Open to set "7"; the value is trimmed.
			sd.mFilters.put(key.substring(dot + 1), props.getProperty(key).trim());
		}
	}

	private void loadWorkflows(Properties props) {
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			// lastIndexOf lets status names contain dots: "In.Review.mAssignedTo" gives status
			// "In.Review" and member "mAssignedTo".
			int dot = key.lastIndexOf('.');
			String status = key.substring(0, dot);
			WorkflowStruct wf = (WorkflowStruct) mWorkflows.get(status);
			if (wf == null) {
				wf = new WorkflowStruct();
				wf.mStatus = status;
				mWorkflows.put(status, wf);
			}
			wf.mFlowSets.put(key.substring(dot + 1), Util.string2Vector(props.getProperty(key), ","));
		}
	}

	private void loadAttachments(File dir) {
		File[] bugDirs = dir.listFiles();
		if (bugDirs == null) {
			return;
		}
		// Sorting makes attachment numbers repeatable. They run from 1 across all bug folders in
		// pathname order, which is textual, so folder "10" comes before "9". Folder "5" holding
		// a.png and b.txt, then folder "7" holding c.pdf, gives ids 1, 2 and 3.
		Arrays.sort(bugDirs);
		int nextId = 1;
		for (int i = 0; i < bugDirs.length; i++) {
			File[] files = bugDirs[i].listFiles();
			// Entries that are not folders (listFiles gives null) and folders not named by a
			// number are skipped.
			if (files == null || !bugDirs[i].getName().matches("[0-9]+")) {
				continue;
			}
			Arrays.sort(files);
			Vector atts = new Vector();
			for (int j = 0; j < files.length; j++) {
				// Subfolders inside a bug folder get no descriptor and use no number.
				if (files[j].isFile()) {
					AttachmentDescriptor ad = new AttachmentDescriptor();
					ad.mBugId = Long.parseLong(bugDirs[i].getName());
					ad.mOriginalFilename = files[j].getName();
					ad.mAttachmentFilename = bugDirs[i].getName() + "/" + files[j].getName();
					ad.mAttachmentId = nextId++;
					ad.mFile = files[j];
					atts.add(ad);
				}
			}
			// A bug folder with no files maps to an empty Vector.
			mAttachments.put(new Long(bugDirs[i].getName()), atts);
		}
	}

	/**
	 * The bug with its history; null if there is no such bug.
	 */
	public BugStruct getFullBug(long id) throws AlceaDataAccessException {
		// Once load has failed, every read throws, even for bugs that were read.
		if (mDataAccessError != null) {
			throw new AlceaDataAccessException(mDataAccessError);
		}
		return (BugStruct) mBugs.get(new Long(id));
	}

	/**
	 * The bug; throws if it cannot be loaded.
	 */
	public BugStruct getBug(long id) throws AlceaDataAccessException {
		BugStruct bs = getFullBug(id);
		if (bs == null) {
			throw new AlceaDataAccessException("Bug " + id + " does not exist in context " + mContextId);
		}
		return bs;
	}

	public String getDataAccessError() {
		return mDataAccessError;
	}

	/**
	 * The bugs of the set that the request's user may see, by id.
	 */
	public Vector getBugList(SetDefinition sd, Request req) {
		Vector list = new Vector();
		Enumeration e = new SortedEnumeration(mBugs.keys());
		while (e.hasMoreElements()) {
			BugStruct bs = (BugStruct) mBugs.get(e.nextElement());
			// A bug is kept only if it matches the set and ViewBug lets the request's user view
			// it.
			if (sd.matches(bs) && ViewBug.mayView(req, bs)) {
				list.add(bs);
			}
		}
		return list;
	}

	/**
	 * All bugs of the context, id (Long) to bug.
	 */
	public Hashtable getBugList() {
		return mBugs;
	}

	/**
	 * The bug's attachments, or null if it has none.
	 */
	public Vector getAttachments(long id) {
		return (Vector) mAttachments.get(new Long(id));
	}

	AttachmentDescriptor getAttachment(String attachmentFilename) {
		Enumeration e = mAttachments.elements();
		while (e.hasMoreElements()) {
			Vector atts = (Vector) e.nextElement();
			for (int i = 0; i < atts.size(); i++) {
				AttachmentDescriptor ad = (AttachmentDescriptor) atts.elementAt(i);
				// Matches either the stored name ("5/a.png") or the attachment number as text
				// ("1"); the first match in table order is returned.
				if (ad.mAttachmentFilename.equals(attachmentFilename) ||
						("" + ad.mAttachmentId).equals(attachmentFilename)) {
					return ad;
				}
			}
		}
		return null;
	}

	/**
	 * The user fields, name to UserField.
	 */
	public Hashtable getFieldTable() {
		return mFields;
	}

	public UserField getField(int id) {
		Enumeration e = mFields.elements();
		while (e.hasMoreElements()) {
			UserField uf = (UserField) e.nextElement();
			if (uf.mId == id) {
				return uf;
			}
		}
		return null;
	}

	/**
	 * The label of a column; above 100 the name of user field col - 100.
	 */
	public String getFieldName(Integer col) {
		// Column 105 is user field 5; a missing field or title gives "".
		if (col.intValue() > 100) {
			UserField uf = getField(col.intValue() - 100);
			return uf != null ? uf.mName : "";
		}
		Object title = MainMenu.mTitleTable.get(col);
		return title != null ? title.toString() : "";
	}

	public UserProfile getUserProfile(String login) {
		return ContextManager.getUserProfile(login);
	}

	/**
	 * The given group names that some user belongs to.
	 */
	public Vector getGroups(Vector groupNames) {
		Vector groups = new Vector();
		Enumeration e = ContextManager.mUsers.elements();
		while (e.hasMoreElements()) {
			UserProfile up = (UserProfile) e.nextElement();
			// Each name is added once, in the order it is first found; a null groupNames gives an
			// empty result.
			for (int i = 0; groupNames != null && i < groupNames.size(); i++) {
				if (up.mGroups.contains(groupNames.elementAt(i)) && !groups.contains(groupNames.elementAt(i))) {
					groups.add(groupNames.elementAt(i));
				}
			}
		}
		return groups;
	}

	/**
	 * The logins of the users in any of the groups.
	 */
	public Vector getUsersForGroups(Vector groups) {
		Vector users = new Vector();
		Enumeration e = ContextManager.mUsers.elements();
		while (e.hasMoreElements()) {
			UserProfile up = (UserProfile) e.nextElement();
			for (int i = 0; i < groups.size(); i++) {
				if (up.mGroups.contains(groups.elementAt(i))) {
					users.add(up.mLogin);
					// break stops a user in several of the groups from being added twice.
					break;
				}
			}
		}
		return users;
	}
}
