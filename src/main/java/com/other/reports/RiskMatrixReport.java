/*
 * Builds an HTML risk matrix that counts each listed bug by the scores of two chosen fields on a
 * 5x5 grid and renders it as a colored table. Each cell with bugs links to a filtered bug list.
 * populateReportStruct saves the two field choices into the report's attributes, and
 * populateRequest and populateRequestForSelect copy them back into the request before runReport
 * reads them. Cell colors come from riskScore and riskColor, which choose a scheme from global
 * properties. The color arrays are static state, built once by initializeRiskColors and shared by
 * every caller until resetColors rebuilds them.
 */
package com.other.reports;

import alcea.custom.esa.EsaRiskResidualCustomUserField;

import com.other.AdminChart;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.MainMenu;
import com.other.Report;
import com.other.ReportAction;
import com.other.ReportStruct;
import com.other.Request;
import com.other.SetDefinition;
import com.other.UserField;
import com.other.UserProfile;
import com.other.Util;
import com.other.riskmgr.ImpactSelectCustomUserField;
import com.other.riskmgr.LikelihoodSelectCustomUserField;
import com.other.riskmgr.ResidualRiskCustomUserField;
import com.other.riskmgr.RiskCustomUserField;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class RiskMatrixReport implements ReportAction {
	/**
	 * Context ids compared against BugStruct.mContextId; colorByField checks only the plan track
	 * value.
	 */
	public static int RISKMGR_RISK_TRACK = 0;
	public static int RISKMGR_PLAN_TRACK = 1;
	public static int RISKMGR_ACTION_TRACK = 2;
	
	/**
	 * A key that is missing from the stored attributes leaves the request untouched rather than
	 * blanking it.
	 */
	public void populateRequest(Request req, ReportStruct rs) {
		String rmField1 = "";
		if(rs.mAttributes != null && rs.mAttributes.get("rmField1") != null) {
			rmField1 = (String)rs.mAttributes.get("rmField1");
			req.mCurrent.put("rmField1", rmField1);
		}
		String rmField2 = "";
		if(rs.mAttributes != null && rs.mAttributes.get("rmField2") != null) {
			rmField2 = (String)rs.mAttributes.get("rmField2");
			req.mCurrent.put("rmField2", rmField2);
		}	
	}

	/**
	 * With no stored choice, the empty string is passed as the selected value, so each select list
	 * is built with nothing preselected.
	 */
	public void populateRequestForSelect(Request req, ReportStruct rs) {
		req.mCurrent.put("activeCustomReportPanel", "customRiskMatrixPanel");

		String rmField1 = "";
		if(rs.mAttributes != null && rs.mAttributes.get("rmField1") != null) {
			rmField1 = (String)rs.mAttributes.get("rmField1");
			req.mCurrent.put("rmField1", rmField1);
		}
		req.mCurrent.put("rmField1_fieldsForSelect", AdminChart.getFieldsForSelect(req, rmField1, true));

		String rmField2 = "";
		if(rs.mAttributes != null && rs.mAttributes.get("rmField2") != null) {
			rmField2 = (String)rs.mAttributes.get("rmField2");
			req.mCurrent.put("rmField2", rmField2);
		}
		req.mCurrent.put("rmField2_fieldsForSelect", AdminChart.getFieldsForSelect(req, rmField2, true));	
	}

	/**
	 * Empty or missing request values never overwrite stored attributes, so a choice saved earlier
	 * survives a blank submission.
	 */
	public void populateReportStruct(Request req, ReportStruct rs) {
		if(rs.mAttributes == null) {
			rs.mAttributes = new Hashtable();
		}
		String rmField1 = (String)req.mCurrent.get("rmField1");
		if(rmField1 != null && rmField1.length() > 0) {
			rs.mAttributes.put("rmField1", rmField1);
		}
		String rmField2 = (String)req.mCurrent.get("rmField2");
		if(rmField2 != null && rmField2.length() > 0) {
			rs.mAttributes.put("rmField2", rmField2);
		}
	}

	public void reportCustomSave(Request req) {
	}

	public void setDefaults(Request req) {
	}
	
	/**
	 * riskNames and riskValues run in parallel, so the name at index i scores riskValues[i]. Index
	 * 0 is a placeholder that scores -1, which runReport never counts. The real levels occupy
	 * indices 1 to 5.
	 */
	public static String[] riskNames = {"-", "Very Low", "Low", "Medium", "High", "Very High"};
	public static int[] riskValues = {-1, 1, 2, 3, 4, 5};
	
	/**
	 * Field numbers above 100 denote user field fieldNum-100, so 105 means user field 5. The
	 * likelihood custom class comes first, then the field's own list, then the ESARISKMGR
	 * property; built-in fields keep riskNames. runReport reads entries 1 to 5, so any array
	 * returned here needs at least six entries.
	 */
	public String[] probOptions(BugManager bm, Integer fieldNum) {
		String options[] = riskNames;
		if(fieldNum.intValue() > 100) {
			UserField uf = bm.getField(fieldNum.intValue() -100);
			if(LikelihoodSelectCustomUserField.class.getName().equals(uf.mCustomClass)) {
				options = LikelihoodSelectCustomUserField.options;
			} else if(uf.mList != null) {
				options = Util.string2Array(Util.hash2String(uf.mList));
			} else {
				Properties props = ContextManager.getGlobalProperties(0);
		        if(props.get("ESARISKMGR") != null) {
					options = LikelihoodSelectCustomUserField.options;
				}
			}
		}
		return options;
	}
	
	/**
	 * Mirrors probOptions for the impact axis, using the impact custom class and its options
	 * instead.
	 */
	public String[] impactOptions(BugManager bm, Integer fieldNum) {
		String options[] = riskNames;
		if(fieldNum.intValue() > 100) {
			UserField uf = bm.getField(fieldNum.intValue() -100);
			if(ImpactSelectCustomUserField.class.getName().equals(uf.mCustomClass)) {
				options = ImpactSelectCustomUserField.options;
			} else if(uf.mList != null) {
				options = Util.string2Array(Util.hash2String(uf.mList));
			} else {
				Properties props = ContextManager.getGlobalProperties(0);
		        if(props.get("ESARISKMGR") != null) {
					options = ImpactSelectCustomUserField.options;
				}
			}
		}
		return options;
	}
	
	/**
	 * A matching option name yields riskValues at the same index, and then the name is parsed as
	 * an integer. "High" in riskNames gives 4, and its failed parse keeps the 4. "3" gives 3. An
	 * unknown word or a null name ends at RiskCustomUserField.defaultScore, because equals(null)
	 * is false and the parse throws.
	 */
	public static int riskNameToNum(String options[], String name) {
		int num = RiskCustomUserField.defaultScore;
		boolean found = false;
		// match the name against the option names
		for(int i = 0; i < options.length; i++) {
			if(options[i].equals(name)) {
				num = riskValues[i];
				break; 
			}
		}
		if(!found) {
			try {
				num = Integer.parseInt(name);
			} catch(Exception e) {
				// not a number, keep the current score
			}
		}
		return num;
	}
	
	/**
	 * Reads the report's bug set, tallies each bug into the grid by its two scores, then writes
	 * the table row by row from highest likelihood down.
	 */
	public String runReport(Request req, StringBuffer reportVariables) {
		ConfigInfo ci = ContextManager.getConfigInfo(req);
		BugManager bm = ContextManager.getBugManager(req);
		SetDefinition sd = Report.getReportSetDefinition(req);		
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		Util.getSimpleDateFormat("MMM dd yyyy");
		Hashtable pri = ci.getHashtable(ConfigInfo.PRIORITY);
		Properties props = ContextManager.getGlobalProperties(0);

		Vector buglist = ContextManager.getBugManager(req).getBugList(sd, req); 
		
		String RepDDSDparm = "";
	      // The set id is appended to every cell link, so drilling down filters the same report
	      // set.
	      if ( req.mCurrent.get("RepDDSD_id") != null )
	         RepDDSDparm = "&RepDDSD_id=" + req.mCurrent.get("RepDDSD_id");

		// matrix[prob-1][impact-1] holds the bug count for likelihood prob and impact impact, both
		// from 1 to 5.
		int[][] matrix = new int[5][5];
		
		String fieldId1 = req.getAttribute("rmField1");
		// Throws NumberFormatException, which is not caught here, if rmField1 is missing or not
		// numeric. For 105 the score filter name becomes "mCustomUF5_Score".
		Integer fieldNum1 = new Integer(fieldId1);
		Field  field1 = (Field)MainMenu.mFieldTable.get( fieldNum1 );
		String field1Name =  "mCustomUF" + (fieldNum1.intValue() - 100) + "_Score";
		String field1Label = bm.getFieldName(fieldNum1);

		String fieldId2 = req.getAttribute("rmField2");
		Integer fieldNum2 = new Integer(fieldId2);
		Field  field2 = (Field)MainMenu.mFieldTable.get( fieldNum2 );
		String field2Name =  "mCustomUF" + (fieldNum2.intValue() - 100) + "_Score";
		String field2Label = bm.getFieldName(fieldNum2);
		
		String probs[] = probOptions(bm, fieldNum1);
		String imps[] = impactOptions(bm, fieldNum2);
		
		for( int idx=0; idx<buglist.size(); idx++ )
        {
           BugStruct bs = (BugStruct)buglist.elementAt(idx);
    	   try {
    		   
    		   int prob = RiskCustomUserField.defaultScore;
    		   int impact = RiskCustomUserField.defaultScore;
   			   // If reading or mapping either value fails and skipZeroRiskScores is set, the bug
   			   // is skipped. Otherwise both scores stay at the default and are counted only if
   			   // that default is positive.
   			   try {
	   				String field1Val = (String)Report.getFieldValue(req, bm, up, pri, field1, fieldNum1.intValue(), false, bs);
	   				String field2Val = (String)Report.getFieldValue(req, bm, up, pri, field2, fieldNum2.intValue(), false, bs);
	   				prob = riskNameToNum(probs, field1Val);
	   				impact = riskNameToNum(imps, field2Val);
   			   } catch (Exception e) {
   					if(props.get("skipZeroRiskScores") != null) {
   						continue;
   					}
   				}
	    	   	// Scores of zero or below, such as -1 for "-", are not counted. A score above 5
	    	   	// throws in the array access, and the outer catch drops that bug.
	    	   	if(prob > 0 && impact > 0) {
	    	   		matrix[prob-1][impact-1]++;
	       	}
    	   } catch(Exception e) {
    		   // Do nothing
    	   }
        }
		
		String padding = "20";
		String verticalCss = "";
		String tableWidth = "";
		String tableStyle = "xborder: 1px solid black;";
		// The dashboard embeds the matrix in a narrow panel, so it gets smaller padding, full
		// width and no table border.
		if("com.other.DashboardObjectList".equals(req.mCurrent.get("page"))) {
			padding = "4";
			tableWidth = "width: 100%;";
			tableStyle = "";
		}
		
		StringBuffer matrixTable = new StringBuffer();
		StringBuffer legend = new StringBuffer();
		String labelfont = "1";
		matrixTable.append("<style>table.riskMatrix { Xborder: 2px solid black; padding:2px; table-layout: fixed; width: 50%; } ");
		matrixTable.append("       .riskMatrix td {  font-size: "+labelfont+"em; color: black; padding:10px; font-weight:bold;text-align:center; } ");
		matrixTable.append("       .riskMatrix a { font-size: 1em; xtext-decoration: none; padding:0px; }");
		matrixTable.append("       td.tdInfo { color: #aaa; font-size: .8em; }");
		matrixTable.append("</style>");
		
		matrixTable.append("<center><table class=riskMatrix cellspacing=0 cellpadding="+padding+" style=\"border-collapse: separate;"+tableWidth+"\">\n");
		// Rows run from p=5 down so the highest likelihood is drawn at the top. The first row adds
		// the field title cell, which spans all five rows.
		for(int p = 5; p > 0; p--) {
			matrixTable.append("<tr>");
			if(p == 5) {
				matrixTable.append("<td class=tdTitle rowspan='5' style='"+verticalCss+"valign: middle;'><b>"+field1Label+"</b></td>");
			}
			matrixTable.append("<td class=tdInfo style=\"text-align:center; border-right: 1px solid black;\">"+probs[p]+"<br>"+p+"</td>");
			for(int i = 1; i <= 5; i++) {
				// In the default scheme, p=4 and i=3 give 12, which is not above 12, so the cell
				// is yellow.
				int score = riskScore(p, i);
					String text = "0";
					if(matrix[p-1][i-1] > 0) {
						String filterOps = "&";
						if(fieldNum1.intValue() > 100) {
							UserField uf1 = bm.getField(fieldNum1.intValue() -100);
							// type 11 fields are filtered by their score
							if(uf1.mType == 11) {
								// For user field 5 at p=4 this appends
								// "&mCustomUF5_Score_Op=3&mCustomUF5_Score=4".
								filterOps += "&"+field1Name + "_Op=3&"+field1Name + "=" + p;
							} else {
								filterOps += "&field" + uf1.mId + "=" + p;
							}
						}
						
						if(fieldNum2.intValue() > 100) {
							UserField uf2 = bm.getField(fieldNum2.intValue() -100);
							if(uf2.mType == 11) {
								filterOps += "&"+field2Name + "_Op=3&"+field2Name + "=" + i;
							} else {
								filterOps += "&field" + uf2.mId + "=" + i;
							}
						}
						// The link opens FilterBugs with the current filter kept (useCurrent=1)
						// plus the set id and the cell's field filters. The visible text is the
						// count.
						text = "<a style=\"color:black;\" href=\"<SUB URLADD>&page=com.other.FilterBugs&useCurrent=1"+RepDDSDparm+filterOps+"\">" + matrix[p-1][i-1] + "</a>";
					}
					matrixTable.append("<td style=\"color: black; text-align:center; background-color: "+riskColor(p, i, score)+"; border-top: 1px solid black; border-right: 1px solid black;\">" 
						+ text+"</td>");
			}
			matrixTable.append("</tr>");
		}
		// The bottom row labels each impact column with its option name and number, under a spacer
		// spanning the title and label columns.
		matrixTable.append("<tr><td colspan=2>&nbsp;</td>");
		for(int i = 1; i <= 5; i++){
			matrixTable.append("<td class=tdInfo style=\"text-align:center; border-top: 1px solid black;\">"+imps[i]+"<br>"+i+"</td>");
		}
		matrixTable.append("</tr>");
		matrixTable.append("<tr><td class=tdTitle colspan=2>&nbsp;</td><td colspan=5 align=center><b>"+field2Label+"</b></td></tr>");

		matrixTable.append("</table>");
		return matrixTable.toString();
	}
	
	/**
	 * Default colors. initializeRiskColors overwrites them from properties, and the new values
	 * remain after resetColors, even if the property is later removed.
	 */
	public static String ORANGE = "#ff8000";
	public static String RED = "red";
	public static String YELLOW = "#ffef00";
	public static String GREEN = "limeGreen";
	public static String LIGHTRED = "#FF456D";
	public static String LIGHTGREEN = "limegreen";
	
	public static String NoirLabCol4 = "#c00000"; 	
	public static String NoirLabCol3 = "#ff0000";  
	public static String NoirLabCol2 = "#ffc000";  
	public static String NoirLabCol1 = "#ffff00";  
	public static String NoirLabCol0 = "#00b050";
	
	/**
	 * These stay null until initializeRiskColors runs; riskColorArray and riskColorNamesArray
	 * trigger it first.
	 */
	public static String colorArray[];
	public static String colorArray3[];
	public static String colorArray5[];
	public static String colorNamesArray[];
	public static String colorNamesArray3[];
	public static String colorNamesArray5[];
	
	public static String colorNamesArray5Legend[];
	
	public static boolean colorsInitialized = false;
	
	/**
	 * Runs once, guarded by colorsInitialized. The default is the three-color scheme.
	 * numRiskMatrixColors=5 switches to the five NoirLab colors. OTTAWARISK set to any value
	 * enables the light colors, but only "1" builds and selects the five-step green-to-red scheme.
	 */
	public static void initializeRiskColors() {
		if(colorsInitialized) {
			return;
		}
		Properties props = ContextManager.getGlobalProperties(0);
		if(props.get("RiskMgrColorRed") != null) {
			RED = (String)props.get("RiskMgrColorRed");
		}
		if(props.get("RiskMgrColorYellow") != null) {
			YELLOW = (String)props.get("RiskMgrColorYellow");
		}
		if(props.get("RiskMgrColorGreen") != null) {
			GREEN = (String)props.get("RiskMgrColorGreen");
		}
		
		if( props.get("OTTAWARISK") != null ) {
			LIGHTRED = "rgba(255,0,0,0.5);";
			LIGHTGREEN = "rgba(0,255,0,0.5);";
			if(props.get("RiskMgrColorLightRed") != null) {
				LIGHTRED = (String)props.get("RiskMgrColorLightRed");
			}
			if(props.get("RiskMgrColorLightGreen") != null) {
				LIGHTGREEN = (String)props.get("RiskMgrColorLightGreen");
			}
		}
		
		colorArray3 =  new String[]{GREEN, YELLOW, RED};
		colorNamesArray3 = new String[]{"Low", "Medium", "High"};
		
		colorArray5 = new String[]{NoirLabCol0, NoirLabCol1, NoirLabCol2, NoirLabCol3, NoirLabCol4};
		colorNamesArray5 = new String[]{"Very Low", "Low", "Medium", "High", "Very High"};
		colorNamesArray5Legend = new String[]{"1-9", "10-15", "16-19", "20-22", "23-25"};
		
		colorArray = colorArray3;
		colorNamesArray = colorNamesArray3;
		// set5Color only points the shared arrays at colorArray5, so colorArray5 must be built
		// before this call.
		if("5".equals(props.get("numRiskMatrixColors"))) {
			set5Color();
		} 
		
		// This runs after the numRiskMatrixColors check, so with OTTAWARISK=1 its palette replaces
		// the NoirLab one.
		if("1".equals(props.get("OTTAWARISK"))) { 
			colorArray5 = new String[]{GREEN, LIGHTGREEN, YELLOW, LIGHTRED, RED};
			colorNamesArray5 = new String[]{"Very Low", "Low", "Medium", "High", "Very High"};
			set5Color();
		}
		
		colorsInitialized = true;
	}
	public static void set5Color() {
		colorArray = colorArray5;
		colorNamesArray = colorNamesArray5;
	}
	/**
	 * Rebuilds the arrays so property changes take effect.
	 */
	public static void resetColors() {
		colorsInitialized = false;
		initializeRiskColors();
	}
	/**
	 * "#ff8000" becomes "ff8000".
	 */
	public static String noHash(String value) {
		return value.replace("#", "");
	}
	
	/*
	 * Columns listed in ESARISKCOLORCOLS, separated by commas or spaces; defaults to 105.
	 * example: ESARISKCOLORCOLS=104,105
	 */
	public static String[] getRiskColorCols() {
		// A comma counts as the separator only at index 1 or later. "104,105" splits into 104 and
		// 105, and "104 105" splits on the space.
		Properties props = ContextManager.getGlobalProperties(0);
		String colString = (String)props.get("ESARISKCOLORCOLS");
		String[] cols = new String[]{"105"};
		if(colString != null && colString.length() > 0) {
			String tok = " ";
			if(colString.indexOf(",") > 0) {
				tok = ",";
			}
			cols = Util.string2Array(colString, tok);
		}
		return cols;
	}
	
	/**
	 * Plan-track records delegate to the residual scores. Otherwise the scores are read as doubles
	 * and truncated, so 3.7 becomes 3. Under ESANOIRLAB, passing 100 plus the residual risk score
	 * field switches to the residual fields. A score of zero or below gives the empty string.
	 */
	public static String colorByField(BugStruct risk, double fieldId) {
		if( risk.mContextId == RISKMGR_PLAN_TRACK ) {
			return planColorByField(risk);
		}
		double riskImpactScore = risk.getUserFieldAsDouble(RiskCustomUserField.IMPACTSCOREFIELD);
		double riskLikelihoodScore = risk.getUserFieldAsDouble(RiskCustomUserField.PROBABILITYSCOREFIELD);
		
		Properties props = ContextManager.getGlobalProperties(0);
		if(props.get("ESANOIRLAB") != null && fieldId-100 == ResidualRiskCustomUserField.RISKSCOREFIELD) {
			riskImpactScore =  risk.getUserFieldAsDouble(ResidualRiskCustomUserField.IMPACTSCOREFIELD);
			riskLikelihoodScore =  risk.getUserFieldAsDouble(ResidualRiskCustomUserField.PROBABILITYSCOREFIELD);
		}
		
		double riskScore = riskScore((int)riskLikelihoodScore, (int)riskImpactScore);
		if( riskScore > 0 ) {
			return RiskMatrixReport.riskColor((int)riskImpactScore, (int)riskLikelihoodScore, (int)riskScore);
		} else {
			return "";
		}
	}
	
	public static String planColorByField(BugStruct plan) {
		double resImpactScore = plan.getUserFieldAsDouble(EsaRiskResidualCustomUserField.R_IMPACTSCOREFIELD);
		double resLikelihoodScore = plan.getUserFieldAsDouble(EsaRiskResidualCustomUserField.R_LIKELIHOODSCOREFIELD);
		
		double resScore = riskScore((int)resLikelihoodScore, (int)resImpactScore);
		if( resScore > 0 ) {
			return RiskMatrixReport.riskColor((int)resImpactScore, (int)resLikelihoodScore, (int)resScore);
		} else {
			return "";
		}
	}
	
	/**
	 * Both accessors initialize first, so callers never see the null arrays.
	 */
	public static String[] riskColorArray() { initializeRiskColors(); return colorArray ; }
	public static String[] riskColorNamesArray() { initializeRiskColors(); return colorNamesArray ; }
	
	/**
	 * Schemes are tried in order: ESANOIRLAB, then ESARISKMGR, then OTTAWARISK with five colors.
	 * The default bands are 13 and above red, 5 to 12 yellow and 1 to 4 green: 3x5=15 is red and
	 * 1x5=5 is yellow.
	 */
	public static String riskColor(int prob, int impact, int risk) {
		initializeRiskColors();
		Properties props = ContextManager.getGlobalProperties(0);
		if(props.get("ESANOIRLAB") != null) {
			if(colorArray.length == 5) {
				return riskColorEsaNoirLab5x5(prob, impact, risk);
			} else {
				return riskColorEsaNoirLab(prob, impact, risk);
			}
		} else if(props.get("ESARISKMGR") != null) {
			return riskColorESA(prob, impact, risk);
		} else if(props.get("OTTAWARISK") != null && colorArray.length == 5) {
			return riskColorOttawaRisk(prob, impact, risk);
		} else {
			if(risk > 12) {
				return RED;
			} else if(risk >= 5) {
				return YELLOW;
			} else if(risk > 0) {
				return GREEN;
			} else  {
				return "";
			}
		}
	}
	/**
	 * This differs from the default only in its middle band. 1x4=4 is yellow, while 2x2=4 stays
	 * green.
	 */
	public static String riskColorESA(int prob, int impact, int risk) {
		if(risk > 12) {
			return RED;
		// lowest case 2x2
		} else if(risk >= 4 && !(impact == 2 && prob == 2)) {
			return YELLOW;
		} else if(risk > 0) {
			return GREEN;
		} else  {
			return "";
		}
	}
	/**
	 * Bands: 20 to 25 red, 10 to 19 yellow, 1 to 9 green.
	 */
	public static String riskColorEsaNoirLab(int prob, int impact, int risk) {
		if(risk > 19) {
			return RED;
		} else if(risk > 9) {
			return YELLOW;
		} else if(risk > 0) {
			return GREEN;
		} else  {
			return "";
		}
	}
	
	/**
	 * The bands match colorNamesArray5Legend: 1-9, 10-15, 16-19, 20-22 and 23-25.
	 */
	public static String riskColorEsaNoirLab5x5(int prob, int impact, int risk) {
		if(risk > 22){
			return colorArray[4];
		} else if(risk > 19){
			return colorArray[3];
		} else if(risk > 15){
			return colorArray[2];
		} else if(risk > 9){
			return colorArray[1];
		}  else if(risk > 0){
			return colorArray[0];
		} else{
			return "";
		}
	}
	
	/**
	 * Bands: 1-4, 5-9, 10-14, 15-19 and 20-25, indexing colorArray from 0 to 4.
	 */
	public static String riskColorOttawaRisk(int prob, int impact, int risk) {
		if(risk > 19){
			return colorArray[4];
		} else if(risk > 14){
			return colorArray[3];
		} else if(risk > 9){
			return colorArray[2];
		} else if(risk > 4){
			return colorArray[1];
		}  else if(risk > 0){
			return colorArray[0];
		} else{
			return "";
		}
	}
	
	/**
	 * A ranking table with row 0 for likelihood 5 and column 0 for impact 1. Each value from 1 to
	 * 25 appears exactly once.
	 */
	public static int noirlabScores[][] = {{10, 16, 20, 23, 25},
		   {7, 13, 18, 22, 24},
		   {4, 9, 15, 19, 21},
		   {2, 6, 11, 14, 17},
		   {1, 3, 5, 8, 12}};
	
	/**
	 * With ESANOIRLAB set, likelihood 5 and impact 5 give noirlabScores[0][4]=25, and likelihood 3
	 * and impact 2 give [2][1]=9. Without it, 3x2=6. Under the table, both inputs must lie from 1
	 * to 5.
	 */
	public static int riskScore(int prob, int impact) {
		Properties props = ContextManager.getGlobalProperties(0);
		if(props.get("ESANOIRLAB") != null && prob > 0 && impact > 0) {
			// rows run from highest probability down, columns are zero based
			return noirlabScores[5-prob][impact-1];
		} 
		return prob*impact;
	}

}
