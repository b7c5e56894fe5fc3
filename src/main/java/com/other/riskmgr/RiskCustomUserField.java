package com.other.riskmgr;

/**
 * The risk user field: the score of a risk, computed from its likelihood and impact user fields.
 * defaultScore is the score of a value that cannot be read (0: not counted).
 */
public class RiskCustomUserField {
	public static int defaultScore = 0;
	public static int RISKSCOREFIELD = 5;
	public static int PROBABILITYSCOREFIELD = 6;
	public static int IMPACTSCOREFIELD = 7;
}
