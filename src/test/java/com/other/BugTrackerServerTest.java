/*
 * Exercises the bug tracker over real HTTP. Before each test a fresh temporary folder is filled
 * with properties files and templates, and a Server is started on it; after each test the server
 * is stopped. All requests go through get, which keeps the first session cookie it receives so
 * later requests in the same test share one session, and records each response's content type.
 * Tests cover paging of the all-bugs list, its Word export, the single-bug REST JSON page and its
 * error messages, and the risk matrix report, whose cell links are followed back into the filtered
 * list.
 */
package com.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The bug tracker's pages through its server, over HTTP on a free loopback port, on a data folder
 * written here: five bugs with a Likelihood/Impact user field pair, three users.
 */
public class BugTrackerServerTest {
	/**
	 * JUnit gives each test a new empty root folder and deletes it afterwards, so no data carries
	 * over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Server server;
	/**
	 * Holds only the name=value part of the session cookie. It is null until a response sets one,
	 * so the first request starts a session.
	 */
	private String cookie;
	private String contentType;

	@Before
	public void start() throws Exception {
		File data = tmp.getRoot();
		// With a group size of 2 over five bugs, the tests expect the groups 1-2, 3-4 and 5.
		write(data, "global.properties", "viewAllGroupSize=2\ndefaultLogin=alice\n");
		write(data, "strings.properties", "sWarnNoPermission=No permission.\nsViewAllBugsReportTypeclrlandman=<SUB BUGDETAILS>\n");
		write(data, "templates/Response.html", "<SUB RESPONSE>");
		// carol's filter admits only Web bugs. restErrors expects bug 2 (Server) to be refused and
		// bug 3 (Web) to be allowed.
		write(data, "users.properties", "alice.groups=dev\nbob.groups=dev\ncarol.groups=support\ncarol.secfilter=mCategory=Web\n");
		write(data, "templates/ViewAllBugs.html", "<SUB VAB_INDEX>|<SUB BUGDETAILS>");
		write(data, "templates/Report.html", "<SUB REPORT>");
		// Both fields are lists whose index 0 is "-". So High is index 4 and Very High is index 5,
		// which are the values the risk matrix links carry.
		write(data, "ctx0/fields.properties", "1.name=Likelihood\n1.type=2\n1.list=-,Very Low,Low,Medium,High,Very High\n" +
				"2.name=Impact\n2.type=2\n2.list=-,Very Low,Low,Medium,High,Very High\n");
		StringBuffer bugs = new StringBuffer();
		// Each row gives Likelihood, Impact and category for bugs 1 to 5 in order.
		String[][] rows = {{"High", "Very High", "Web"}, {"High", "Very High", "Server"}, {"Low", "Medium", "Web"},
				{"Medium", "Medium", "Server"}, {"Very Low", "High", "Web"}};
		for (int i = 0; i < rows.length; i++) {
			int id = i + 1;
			// The day in the entered date is the bug id, so it stays a single digit only because
			// there are five rows.
			bugs.append(id + ".mTitle=Bug number " + id + "\n" + id + ".mCurrentStatus=Open\n" + id +
					".mEnteredBy=bob\n" + id + ".mCurrentAssignedTo=bob\n" + id + ".mEnteredDate=2026-11-0" + id + " 10:00\n" +
					id + ".field1=" + rows[i][0] + "\n" + id + ".field2=" + rows[i][1] + "\n" + id + ".mCategory=" + rows[i][2] + "\n");
		}
		// The single-bug REST test expects these escapes decoded into a quote, a backslash and a
		// newline.
		bugs.append("1.mDescription=Say \\\"hi\\\" \\\\ then\\nleave\n");
		bugs.append("1.h1.mWho=alice\n1.h1.mStatus=New\n1.h1.field1=Medium\n1.h2.mWho=bob\n1.h2.mStatus=Open\n");
		write(data, "ctx0/bugs.properties", bugs.toString());
		// Port 0 asks for any free port. get reads the real port back through getPort.
		server = new Server(data, 0);
	}

	@After
	public void stop() {
		server.stop();
	}

	private static void write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		// Creates the templates and ctx0 subfolders before writing into them.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** GET /?query in this test's session; returns the body. */
	private String get(String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/?" + query).openConnection();
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		// The status is checked before the body is read, so a failed request ends the test here.
		assertEquals(200, c.getResponseCode());
		if (c.getHeaderField("Set-Cookie") != null) {
			// Cuts at the first ';' to drop cookie attributes. The value is resent unchanged in
			// the Cookie header.
			cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		}
		contentType = c.getContentType();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private JsonObject getJson(String query) throws Exception {
		// Every REST call goes to the RestApiGetId page, with the caller's parameters appended.
		return JsonParser.parseString(get("page=com.other.RestApiGetId&" + query)).getAsJsonObject();
	}

	@Test
	public void viewAllBugsShowsOneGroupWithLinksToTheOthers() throws Exception {
		ContextManager.getGlobalProperties(0).put("viewAllBugsLrtDisabled", "1");
		String page = get("page=com.other.ViewAllBugs&vaboffset=2");
		// The offset is zero-based: offset 2 shows bugs 3-4. The links lead to offsets 0 and 4,
		// the other two groups.
		assertTrue(page, page.contains("<b>3-4 of 5</b>"));
		assertTrue(page.contains("&page=com.other.ViewAllBugs&vaboffset=0\">1-</a>"));
		assertTrue(page.contains("&vaboffset=4\">5-</a>"));
		assertTrue(page.contains("Bug number 3") && page.contains("Bug number 4"));
		assertFalse(page.contains("Bug number 2") || page.contains("Bug number 5"));
		// the clrlandman report takes the same group of bugs in its sorted order
		String report = get("page=com.other.ViewAllBugs&reportType=clrlandman&vaboffset=2");
		assertTrue(report, report.contains("<a id='clrSection3'>") && report.contains("<a id='clrSection4'>"));
		assertFalse(report, report.contains("<a id='clrSection1'>") || report.contains("<a id='clrSection2'>"));
	}

	@Test
	public void offsetIsClampedAndKeptInTheSessionByTheBackgroundThread() throws Exception {
		// An offset of 99 is clamped to 5 - 2 = 3, which shows 4-5. The next request omits the
		// offset yet still shows 4-5, so the value was kept in the session.
		assertTrue(get("vaboffset=99").contains("<b>4-5 of 5</b>"));
		assertTrue(get("page=com.other.ViewAllBugs").contains("<b>4-5 of 5</b>"));
		// Negative and non-numeric offsets both fall back to the first group.
		assertTrue(get("vaboffset=-7").contains("<b>1-2 of 5</b>"));
		assertTrue(get("vaboffset=x").contains("<b>1-2 of 5</b>"));
	}

	@Test
	public void wordExportHoldsTheBugDetails() throws Exception {
		String doc = get("page=com.other.ViewAllBugs&exportAllDetailsToWord=1");
		assertEquals("application/msword", contentType);
		assertTrue(doc.contains("Bug number 1") && doc.contains("Bug number 2"));
	}

	@Test
	public void restReturnsOneBugAsJson() throws Exception {
		// A unique id string such as BUG-1 is accepted here, while other tests pass the plain
		// integer.
		JsonObject json = getJson("mId=BUG-1");
		assertEquals("OK", json.get("status").getAsString());
		JsonObject bs = json.getAsJsonObject("bugStruct");
		assertEquals("Bug number 1", bs.get("mTitle").getAsString());
		assertEquals("Say \"hi\" \\ then\nleave", bs.get("mDescription").getAsString());
		assertEquals("High", bs.get("field1").getAsString());
		assertEquals("2026-11-01 10:00", bs.get("mEnteredDate").getAsString());
		// Without showHistory the JSON has no history array.
		assertFalse(bs.has("mBugHistory"));
	}

	@Test
	public void restColumnsDetailsAndHistory() throws Exception {
		JsonObject bs = getJson("mId=1&mColumn=mTitle,101,mStatus&mHideColumn=mTitle&fullFieldDetails=1&showHistory=1")
				.getAsJsonObject("bugStruct");
		JsonArray details = bs.getAsJsonArray("fullFieldDetails");
		assertEquals(2, details.size());
		assertEquals("Attachments", details.get(0).getAsJsonObject().get("fieldTag").getAsString());
		assertEquals("field1", details.get(1).getAsJsonObject().get("fieldTag").getAsString());
		assertEquals("Likelihood", details.get(1).getAsJsonObject().get("fieldLabel").getAsString());
		JsonArray history = bs.getAsJsonArray("mBugHistory");
		assertEquals(2, history.size());
		assertEquals("New", history.get(0).getAsJsonObject().get("mStatus").getAsString());
		// an entry that leaves a field unchanged repeats the earlier value
		assertEquals("Medium", history.get(1).getAsJsonObject().get("field1").getAsString());
		assertFalse(history.get(1).getAsJsonObject().has("mWho"));
	}

	@Test
	public void restErrors() throws Exception {
		assertEquals("Bug does not exist.", getJson("mId=42").get("message").getAsString());
		assertEquals("GetId requires an integer Id or a unique Id string.", getJson("mId=x1").get("message").getAsString());
		assertEquals("No permission.", getJson("mId=2&login=carol").get("message").getAsString());
		assertEquals("OK", getJson("mId=3&login=carol").get("status").getAsString());
		// The flag stays set for the rest of this test, so it is changed only after the other
		// checks.
		ContextManager.getGlobalProperties(0).put("restApiEnabled", "false");
		assertEquals("API Disabled", getJson("mId=1").get("message").getAsString());
	}

	@Test
	public void riskMatrixCountsColoursAndLinksToTheFilteredList() throws Exception {
		String report = get("page=com.other.Report&reportClass=com.other.reports.RiskMatrixReport&rmField1=101&rmField2=102");
		String cell = "background-color: red; border-top: 1px solid black; border-right: 1px solid black;\">" +
				"<a style=\"color:black;\" href=\"?sid=";
		// Bugs 1 and 2 are both High/Very High, which are indices 4 and 5, so this cell counts 2.
		int at = report.indexOf("&page=com.other.FilterBugs&useCurrent=1&&field1=4&field2=5\">2</a>");
		assertTrue(report, at > 0);
		// substring(4) drops the cookie's first four characters, so the session id in the link
		// must equal the cookie value after that prefix.
		assertTrue(report.substring(0, at).endsWith(cell + cookie.substring(4)));
		// Bug 5 is Very Low/High, indices 1 and 4, which gives a count of 1.
		assertTrue(report.contains("&field1=1&field2=4\">1</a>"));
		assertTrue(report.contains("background-color: limeGreen; border-top: 1px solid black; border-right: 1px solid black;\">0</td>"));
		// Takes the text from just after the '?' up to the match and appends the link's tail,
		// building the query that clicking the red cell would send.
		String link = report.substring(report.lastIndexOf("?sid=", at) + 1, at) + "&page=com.other.FilterBugs&useCurrent=1&&field1=4&field2=5";
		String list = get(link);
		// In the same session, the filter selects exactly the two bugs that were counted in the
		// cell.
		assertTrue(list, list.contains("<b>1-2 of 2</b>") && list.contains("Bug number 1") && list.contains("Bug number 2"));
	}
}
