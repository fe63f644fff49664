/*
 * Tests EDBBpDec under Robolectric against a local server that refuses every HTTPS login on port
 * 443 and records scan reports sent over HTTP on port 80. Each test builds input as "+ML" plus the
 * Base64 of the text's KSC5601 bytes, signs in by writing private fields, then checks the codes
 * and strings in the returned CResult. One server serves the whole class, so a test that stops it
 * must start a new one before it finishes.
 */
package com.drararix.bpdec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.net.ConnectivityManager;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;

import stubs.MobileServiceStub;

// SunJSSE on both ends, so that the stand-in's TLS server and the client share one provider list.
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EDBBpDecTest {

	// header (#EDB, vendor code VC), 33 #A tags ('한' fills tag 1 alone: Hangul counts twice), two #B, one #C, #E
	private static final String TEXT = "#EDBVC01" + "한$$$202612161234$H1234$홍길동$" + "$".repeat(26)
			+ "#B$$DRUG1$$$$$note1$" + "#B$$DRUG2$$$$$note2$" + "#C$$DRUG3$$$$$note3$" + "#E";
	/**
	 * Shared by all tests and replaced by checkUserWithoutServerAnswers232, so stopServer stops
	 * whichever instance is current.
	 */
	private static MobileServiceStub server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new MobileServiceStub();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static String qr(String text) {
		// With KSC5601 each Hangul character takes two bytes; for example qr("A") gives "+ML" plus
		// "QQ==".
		return "+ML" + Base64.getEncoder().encodeToString(text.getBytes(Charset.forName("KSC5601")));
	}

	// The licence stand-in always refuses, so a test that decodes sets the signed-in state itself.
	private static EDBBpDec signedIn(String hospitalCode) throws Exception {
		EDBBpDec dec = new EDBBpDec(RuntimeEnvironment.getApplication());
		String[][] values = { { "userId", "user" }, { "userPasswd", "pw" }, { "hospitalCode", hospitalCode } };
		for (String[] value : values) {
			// A renamed field makes getDeclaredField throw NoSuchFieldException and fails every
			// decoding test; a null hospitalCode leaves that field null.
			Field field = EDBBpDec.class.getDeclaredField(value[0]);
			field.setAccessible(true);
			field.set(dec, value[1]);
		}
		return dec;
	}

	@Test
	public void checkUserIsRefusedByLicenceServer() {
		EDBBpDec dec = new EDBBpDec(RuntimeEnvironment.getApplication());
		assertEquals(200, dec.EDB_CheckUser("user", "pw", "VC").nRet);
		assertEquals(200, dec.EDB_CheckUser("user", "pw").nRet);
		assertEquals(200, dec.EDB_DecodeData(qr(TEXT)).nRet);
	}

	@Test
	public void checkUserWithoutServerAnswers232() throws Exception {
		// With the port closed the login call cannot connect, and the finally block restarts the
		// server even when an assertion fails.
		server.stop();
		try {
			EDBBpDec dec = new EDBBpDec(RuntimeEnvironment.getApplication());
			assertEquals(232, dec.EDB_CheckUser("user", "pw", "VC").nRet);
			assertEquals(232, dec.EDB_CheckUser("user", "pw").nRet);
		} finally {
			server = new MobileServiceStub();
		}
	}

	@Test
	public void decodeReturnsTextAndReportsScan() throws Exception {
		// Emptied first so the poll below can only see the report from this decode.
		MobileServiceStub.SCANS.clear();
		// The payload after a URL's "?" is accepted, and sRet holds the decoded text unchanged.
		CResult result = signedIn(null).EDB_DecodeData("http://www.rx-service.example/m.htm?" + qr(TEXT));
		assertEquals(0, result.nRet);
		assertEquals(TEXT, result.sRet);
		// The report can arrive after the decode returns, so this waits up to 20 seconds; a null
		// result means no report came.
		Map<String, String> scan = MobileServiceStub.SCANS.poll(20, TimeUnit.SECONDS);
		assertNotNull(scan);
		assertEquals("user", scan.get("pPtnId"));
		// The header field 202612161234 is split into the date 20261216 and the number 1234.
		assertEquals("20261216", scan.get("pPrsDate"));
		assertEquals("1234", scan.get("pPrsNum"));
		assertEquals("H1234", scan.get("pHospCode"));
	}

	@Test
	public void decodeRejectsBadInput() throws Exception {
		assertEquals(200, new EDBBpDec(RuntimeEnvironment.getApplication()).EDB_DecodeData(qr(TEXT)).nRet);
		// Text without the "+ML" prefix gives 300, and an unreadable Base64 body gives 2000.
		assertEquals(300, signedIn(null).EDB_DecodeData(TEXT).nRet);
		assertEquals(2000, signedIn(null).EDB_DecodeData("+ML#not-base64#").nRet);
		// Hospital code "VC" matches the vendor code in the header and decodes, while "XX" gives
		// 210.
		assertEquals(0, signedIn("VC").EDB_DecodeData(qr(TEXT)).nRet);
		assertEquals(210, signedIn("XX").EDB_DecodeData(qr(TEXT)).nRet);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Having no active network gives the same 232 as an unreachable server.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(232, signedIn(null).EDB_DecodeData(qr(TEXT)).nRet);
	}

	@Test
	public void searchDataReadsFields() throws Exception {
		EDBBpDec dec = signedIn(null);
		dec.EDB_DecodeData(qr(TEXT));
		// Section index and field index both start at 1.
		assertEquals("한", dec.EDB_SearchData("#A", 1, 1).sRet);
		assertEquals("홍길동", dec.EDB_SearchData("#A", 1, 7).sRet);
		assertEquals("DRUG2", dec.EDB_SearchData("#B", 2, 4).sRet);
		assertEquals("note3", dec.EDB_SearchData("#C", 1, 9).sRet);
		assertEquals(1000, dec.EDB_SearchData("#D", 1, 1).nRet);
		// An index past the last section or field gives 30: TEXT has one #A section with 33 fields
		// and one #C section with 9.
		assertEquals(30, dec.EDB_SearchData("#A", 2, 1).nRet);
		assertEquals(30, dec.EDB_SearchData("#A", 1, 34).nRet);
		assertEquals(30, dec.EDB_SearchData("#B", 3, 1).nRet);
		assertEquals(30, dec.EDB_SearchData("#C", 1, 10).nRet);
		dec.EDB_DecodeData(qr("#EDBVC01#B"));
		// A #B tag with no fields after it gives 23 instead of 30.
		assertEquals(23, dec.EDB_SearchData("#B", 1, 1).nRet);
	}

	@Test
	public void getPrescriptionCountCountsSections() throws Exception {
		EDBBpDec dec = signedIn(null);
		// Counting before any decode gives 2100.
		assertEquals(2100, dec.EDB_GetPrescriptionCount("#B").nRet);
		dec.EDB_DecodeData(qr(TEXT));
		assertEquals("2", dec.EDB_GetPrescriptionCount("#B").sRet);
		assertEquals("1", dec.EDB_GetPrescriptionCount("#C").sRet);
		// #A is not counted as a prescription section and gives 1000, the same code as an unknown
		// tag.
		assertEquals(1000, dec.EDB_GetPrescriptionCount("#A").nRet);
	}
}
