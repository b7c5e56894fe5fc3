package com.other.riskmgr;

/**
 * A likelihood list field; options[i] is the name of score i (0 = not set).
 */
public class LikelihoodSelectCustomUserField {
	public static String[] options = {"-", "Rare", "Unlikely", "Possible", "Likely", "Almost Certain"};
}
