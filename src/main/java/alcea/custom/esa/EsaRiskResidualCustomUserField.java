package alcea.custom.esa;

/**
 * The residual risk field of the plan-track context: the user fields holding its residual impact
 * and likelihood scores.
 */
public class EsaRiskResidualCustomUserField {
	public static int R_LIKELIHOODSCOREFIELD = 9;
	public static int R_IMPACTSCOREFIELD = 10;
}
