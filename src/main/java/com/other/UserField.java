package com.other;

import java.util.Hashtable;

/**
 * A user-defined field of a context: bugs hold its value under "field" + mId, reports address it
 * as column 100 + mId. mType 5 is a date (kept as epoch milliseconds), 11 a field rendered by
 * mCustomClass with a score. mList holds the options of a list field, position (Integer) to name.
 */
public class UserField {
	public int mId;
	public String mName;
	public int mType = 1;
	public String mCustomClass;
	public Hashtable mList;
	public boolean mCommentField;
	public boolean mCumulative;

	/**
	 * The option names in score order (position 0 is the "-" placeholder), or null if the field
	 * has none.
	 */
	String[] getOptions() {
		if (com.other.riskmgr.LikelihoodSelectCustomUserField.class.getName().equals(mCustomClass)) {
			return com.other.riskmgr.LikelihoodSelectCustomUserField.options;
		}
		if (com.other.riskmgr.ImpactSelectCustomUserField.class.getName().equals(mCustomClass)) {
			return com.other.riskmgr.ImpactSelectCustomUserField.options;
		}
		return mList != null ? Util.string2Array(Util.hash2String(mList)) : null;
	}

	/**
	 * The field's label in the strings ("sUserField" + id), else its name.
	 */
	public static String getNameTranslation(Request req, UserField uf) {
		Hashtable strings = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.STRINGS);
		Object label = strings.get("sUserField" + uf.mId);
		return label != null ? label.toString() : uf.mName;
	}
}
