package com.other;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The registry of contexts (separate bug databases, numbered; 0 is the default) and of what they
 * share, loaded from the data folder:
 * global.properties (settings), strings.properties (texts), priorities.properties (code=name),
 * users.properties (login.groups, login.secfilter, login.dateFormat, login.dateTimeFormat),
 * templates/ (page templates, style sheets) and one folder ctx&lt;N&gt; per context (see BugManager).
 */
public class ContextManager {
	static File mDataDir;
	static Properties mGlobalProperties = new Properties();
	static Hashtable mStrings = new Hashtable();
	static Hashtable mPriorities = new Hashtable();
	static Hashtable mUsers = new Hashtable();
	static Hashtable mContexts = new Hashtable();

	public static synchronized void load(File dataDir) throws IOException {
		mDataDir = dataDir;
		mGlobalProperties = readProperties(new File(dataDir, "global.properties"));
		mStrings = readProperties(new File(dataDir, "strings.properties"));
		mPriorities = readProperties(new File(dataDir, "priorities.properties"));
		mUsers = readUsers(readProperties(new File(dataDir, "users.properties")));
		mContexts = new Hashtable();
		File[] dirs = dataDir.listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			String name = dirs[i].getName();
			if (dirs[i].isDirectory() && name.matches("ctx[0-9]+")) {
				BugManager bm = new BugManager(Integer.parseInt(name.substring(3)));
				bm.load(dirs[i]);
				mContexts.put(new Integer(bm.mContextId), bm);
			}
		}
	}

	/**
	 * A properties file read as UTF-8; empty if the file does not exist.
	 */
	static Properties readProperties(File f) throws IOException {
		Properties props = new Properties();
		if (f.exists()) {
			Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8);
			try {
				props.load(r);
			} finally {
				r.close();
			}
		}
		return props;
	}

	private static Hashtable readUsers(Properties props) {
		Hashtable users = new Hashtable();
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			int dot = key.lastIndexOf('.');
			if (dot <= 0) {
				continue;
			}
			String login = key.substring(0, dot);
			String attr = key.substring(dot + 1);
			String value = props.getProperty(key).trim();
			UserProfile up = (UserProfile) users.get(login);
			if (up == null) {
				up = new UserProfile();
				up.mLogin = login;
				users.put(login, up);
			}
			if (attr.equals("groups")) {
				up.mGroups = Util.string2Vector(value, ",");
			} else if (attr.equals("secfilter")) {
				// column=value;column=value
				up.mSecurityFilters = new java.util.Vector();
				String[] conditions = Util.string2Array(value, ";");
				for (int i = 0; i < conditions.length; i++) {
					int eq = conditions[i].indexOf('=');
					if (eq > 0) {
						up.mSecurityFilters.add(new FilterStruct(conditions[i].substring(0, eq).trim(),
								conditions[i].substring(eq + 1).trim()));
					}
				}
			} else if (attr.equals("dateFormat")) {
				up.mDateFormat = value;
			} else if (attr.equals("dateTimeFormat")) {
				up.mDateTimeFormat = value;
			}
		}
		return users;
	}

	/**
	 * The request's context: "contextId" in the request, else in the session, else 0.
	 */
	public static int getContextId(Request req) {
		Object ctx = req.mCurrent.get("contextId");
		if (ctx == null) {
			ctx = req.mLongTerm.get("contextId");
		}
		try {
			return ctx == null ? 0 : Integer.parseInt(ctx.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static BugManager getBugManager(Request req) {
		return getBugManager(getContextId(req));
	}

	/**
	 * The context's bug manager; a context without a folder has no bugs and no fields.
	 */
	public static synchronized BugManager getBugManager(int ctx) {
		BugManager bm = (BugManager) mContexts.get(new Integer(ctx));
		if (bm == null) {
			bm = new BugManager(ctx);
			mContexts.put(new Integer(ctx), bm);
		}
		return bm;
	}

	public static ConfigInfo getConfigInfo(Request req) {
		return getConfigInfo(getContextId(req));
	}

	public static ConfigInfo getConfigInfo(int ctx) {
		BugManager bm = getBugManager(ctx);
		ConfigInfo ci = new ConfigInfo();
		Hashtable fields = new Hashtable();
		Enumeration e = bm.getFieldTable().keys();
		while (e.hasMoreElements()) {
			Object name = e.nextElement();
			fields.put(name, name);
		}
		ci.setHashtable(ConfigInfo.FIELDS, fields);
		ci.setHashtable(ConfigInfo.STRINGS, mStrings);
		ci.setHashtable(ConfigInfo.PRIORITY, mPriorities);
		return ci;
	}

	/**
	 * The global settings; all contexts share them.
	 */
	public static Properties getGlobalProperties(int ctx) {
		return mGlobalProperties;
	}

	public static Properties getGlobalProperties(Request req) {
		return getGlobalProperties(getContextId(req));
	}

	static UserProfile getUserProfile(String login) {
		return login == null ? null : (UserProfile) mUsers.get(login);
	}

	/**
	 * A file of the templates folder, or null if it does not exist.
	 */
	static String getTemplate(String fileName) {
		if (mDataDir == null) {
			return null;
		}
		File f = new File(new File(mDataDir, "templates"), fileName);
		try {
			return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			ExceptionHandler.handleException(e);
			return null;
		}
	}
}
