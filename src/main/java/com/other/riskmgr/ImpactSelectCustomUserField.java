package com.other.riskmgr;

/**
 * An impact list field; options[i] is the name of score i (0 = not set).
 */
public class ImpactSelectCustomUserField {
	public static String[] options = {"-", "Negligible", "Minor", "Moderate", "Major", "Severe"};
}
