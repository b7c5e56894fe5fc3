package com.other.riskmgr;

/**
 * The residual risk user field: the score left after mitigation, from its own likelihood and
 * impact user fields.
 */
public class ResidualRiskCustomUserField {
	public static int RISKSCOREFIELD = 8;
	public static int PROBABILITYSCOREFIELD = 9;
	public static int IMPACTSCOREFIELD = 10;
}
