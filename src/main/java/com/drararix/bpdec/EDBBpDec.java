/*
 * Decrypts prescription text and exposes its fields by key, group and item. EDB_CheckUser posts
 * credentials to a login service and caches them on success, and EDB_DecodeData refuses to run
 * until they are cached. EDB_DecodeData strips a link prefix, requires the "+ML" marker, decrypts
 * through PrsCryptUtil, starts a background usage report and compares the vendor code.
 * EDB_SearchData then runs parseData once, which splits the decoded text into 33 width-limited
 * common fields and a series of #B/#C records of 9 fields each. Every cache is per instance and is
 * cleared by each new decode.
 */
package com.drararix.bpdec;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EDBdeker 안드로이드 모듈 클래스.<br>
 * Class about EDBdeker android moudule.
 */
public class EDBBpDec {

	/**
	 * This is the number of common fields read after the 8-character header, and it must equal
	 * tagLengths.length.
	 */
	public static final int TAG_NUMBER = 33;
	/**
	 * Each value is the maximum width of one common field. A Hangul syllable counts 2 and any
	 * other character counts 1, and a '$' ends a field early.
	 */
	private static final int[] tagLengths = new int[] { 2, 1, 2, 2, 13, 15, 30, 20,
		20, 40, 20, 20, 20, 20, 13, 2, 20, 15, 40, 13, 20, 13, 60, 6, 20, 8, 2, 5, 5, 4, 8, 150, 200 };
	public static final int SYS_TAG_NUMBER = 4;
	/**
	 * This is the number of fields in each #B or #C record, and it must equal
	 * prsTagLengths.length.
	 */
	public static final int PRS_TAG_NUMBER = 9;
	/**
	 * Record field widths are counted the same way as tagLengths, and the first width of 2 holds
	 * the "#B" or "#C" marker itself.
	 */
	private static final int[] prsTagLengths = new int[] { 2, 1, 1, 9, 7, 3, 3, 6, 100 };
	private Context context;
	/**
	 * encodedData holds the input with any link prefix removed, and it is kept so that later calls
	 * can decode again.
	 */
	private String encodedData = null;
	/**
	 * decodedData and the three parsed caches below are cleared at the start of each decode, and
	 * parseData refills the caches.
	 */
	private String decodedData = null;
	private String[] tagValues = null;
	private List<String[]> prescriptionList = null;
	private List<String[]> detailList = null;
	/**
	 * userId, userPasswd and hospitalCode are set only by a successful EDB_CheckUser; a null
	 * hospitalCode skips the vendor check.
	 */
	private String userId;
	private String userPasswd;
	private String hospitalCode;
	
	public EDBBpDec(Context context) {
		this.context = context;
	}

	/**
	 * 처방전 데이터를 복호화 한다.<br>
	 * Decode prescription data.
	 *
	 * @param encodedData       암호화된 처방전 데이터<br>
	 *                          encrypted prescription data.
	 * @return
	 *      CResult
	 *      <pre>
	 *          nRet : 0=normal, n>0=error code
	 *          sRet : decoded data
	 *      </pre>
	 */
	public CResult EDB_DecodeData(String encodedData) {
		// The network check comes first, so an offline device gets 232 even before the credential
		// check.
		if(!isNetworkAvailable(context)) {
			return new CResult(232);
		}
		if(userId==null || userPasswd==null) {
			return new CResult(200);
		}

		// The caches are reset before the input is validated, so a failed decode never leaves
		// fields from a previous prescription.
		this.encodedData = encodedData;
		decodedData = null;
		tagValues = null;
		prescriptionList = null;
		detailList = null;

		if(this.encodedData==null) {
			return new CResult(2100);
		}

		// Removing the prefix lets a scanned link and a raw payload both reach the "+ML" check.
		if(this.encodedData.startsWith("http://www.rx-service.example/m.htm?")) {
			this.encodedData = this.encodedData.replace("http://www.rx-service.example/m.htm?", "");
		}

		if(!this.encodedData.startsWith("+ML")) {
			return new CResult(300);
		}

		// Mode 0 is passed to the native routine, and a null result from any decryption or charset
		// failure becomes 2000.
		decodedData = PrsCryptUtil.decryptPrs(this.encodedData, 0);
		if (decodedData == null) {
			return new CResult(2000);
		}
		
		// The report runs before the vendor check, and its EDB_SearchData lookups make parseData
		// fill the tag caches from decodedData.
		sendPrsCountRequest();
		
		//업체코드 체크하는 부분이다. 업체코드가 전달되었고 업체코드와 처방전에 표시되어 있는 업체코드가 다르면 에러를 반환.
		if(this.hospitalCode != null) {
			// The vendor code is characters 4 and 5 of the header that parseData skips. For
			// example, a header "ABCDxy12" gives "xy", which is compared with the trimmed
			// hospitalCode.
			String code = decodedData.substring(4, 6);
			if(hospitalCode.trim().equals(code) == false) {
				decodedData = null;
				return new CResult(210);
			}
		}
		
		// On success sRet carries the whole decoded text instead of a message.
		return new CResult(0, decodedData);
		
	}
	
	/**
	 * Builds a GET query from the user id, common field 5 split into an 8-character first part and
	 * a remainder, and common field 6, then sends it off the calling thread. If field 5 has 8 or
	 * fewer characters, params[1] and params[2] stay null, so encoding throws and no request is
	 * sent.
	 */
	private void sendPrsCountRequest() {
		String baseURL = "http://mobile.rx-service.example/mobile_service/quick_drug_calc/mobile_prs_count.asp?";
		String[] params = new String[4];
		String requestURL;
		if(userId == null) {
			return;
		}
		params[0] = userId;	//pPtnId
		try {
			String prsInfo = EDB_SearchData("#A", 1, 5).sRet;	//pPrsDate, pPrsNum
			if(prsInfo != null && prsInfo.length() > 8) {
				// For example, a field value "12345678901" gives pPrsDate "12345678" and pPrsNum
				// "901".
				params[1] = prsInfo.substring(0, 8);
				params[2] = prsInfo.substring(8, prsInfo.length());
			}
			params[3] = EDB_SearchData("#A", 1, 6).sRet;	//pHospCode
			requestURL = baseURL + 
				"pPtnId=" + URLEncoder.encode(params[0], "euc-kr") +
				"&pPrsDate=" + URLEncoder.encode(params[1], "euc-kr") +
				"&pPrsNum=" + URLEncoder.encode(params[2], "euc-kr") +
				"&pHospCode=" + URLEncoder.encode(params[3], "euc-kr");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// AsyncTask runs doInBackground on a worker thread, and its Boolean result is not read by
		// any caller.
		AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				// There are up to 3 attempts, but only an exception leads to another one; any HTTP
				// response, OK or not, ends the loop at once.
				int retryCnt = 3;
				while(retryCnt > 0) {
					try {
						URL url = new URL(params[0]);
						HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
						// The 3-second connect and read timeouts limit how long each attempt can
						// wait.
						httpConn.setConnectTimeout(3000);
						httpConn.setReadTimeout(3000);
						httpConn.setRequestMethod("GET");
						httpConn.setDoInput(true);
						httpConn.setDoOutput(true);
						int responseCode = httpConn.getResponseCode();
						if(responseCode == HttpURLConnection.HTTP_OK) {
							return true;
						} else {
							return false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					retryCnt--;
				}
				return false;
			}
			
		};
		task.execute(requestURL);
	}

	/**
	 * 복호화된 데이터 임의의 위치에 있는 데이터를 빼오도록 한다.<br>
	 * Split decoded data by any key code.
	 *
	 * @param keyCode           키코드("#A", "#B", "#C").<br>
	 *                          key code ("#A", "#B", "#C").
	 * @param nGroupIndex       그룹 인덱스 번호.<br>
	 *                          Index no.
	 * @param nItemIndex        아이템 인덱스 번호.<br>
	 *                          item index no.
	 * @return
	 *      CResult
	 *      <pre>
     *          nRet : 0=normal, n>0=error code
     *          sRet : splited data
     *      </pre>
	 * */
	public CResult EDB_SearchData(String keyCode, int nGroupIndex, int nItemIndex) {
		// Indexes are 1-based. Each key parses on first use, and because parseData fills all three
		// caches at once, a later key reuses that parse.
		CResult result;

		// Only "#A", "#B" and "#C" are accepted, and a null keyCode throws NullPointerException
		// from equals.
		if(!keyCode.equals("#A") && !keyCode.equals("#B") && !keyCode.equals("#C")) {
			return new CResult(1000);
		}
		if(keyCode.equals("#A")) {
			if(tagValues==null) {
				try {
					// Exceptions thrown while parsing, such as reading past the end of the text,
					// are reported as 23.
					result = parseData();
				} catch(Exception e) {
					return new CResult(23);
				}
				
				if(result.nRet != 0) {
					return result;
				}
			}

			// "#A" has a single group, so group 1 and item 1 to 33 are valid. For example, item 5
			// returns tagValues[4], which is null when that field was empty.
			if(nGroupIndex != 1) {
				return new CResult(30);
			}

			if(nItemIndex < 1 || nItemIndex > tagValues.length) {
				return new CResult(30);
			}

			return new CResult(0, tagValues[nItemIndex-1]);

		} else if(keyCode.equals("#B")) {
			if(prescriptionList==null) {
				try {
					result = parseData();
				} catch(Exception e) {
					return new CResult(23);
				}
				
				if(result.nRet != 0) {
					return result;
				}
			}

			// Group n selects the nth "#B" record in text order, and item 1 to 9 selects its
			// field.
			if(nGroupIndex < 1 || nGroupIndex > prescriptionList.size()) {
				return new CResult(30);
			}
			if(nItemIndex < 1 || nItemIndex > prescriptionList.get(nGroupIndex-1).length) {
				return new CResult(30);
			}
			return new CResult(0, prescriptionList.get(nGroupIndex-1)[nItemIndex-1]);
		} else if(keyCode.equals("#C")) {
			if(detailList==null) {
				try {
					result = parseData();
				} catch(Exception e) {
					return new CResult(23);
				}
				
				if(result.nRet != 0) {
					return result;
				}
			}

			// Group n selects the nth record in detailList. This list holds every record that does
			// not start with "#B", not only "#C" ones.
			if(nGroupIndex < 1 || nGroupIndex > detailList.size()) {
				return new CResult(30);
			}
			if(nItemIndex < 1 || nItemIndex > detailList.get(nGroupIndex-1).length) {
				return new CResult(30);
			}
			return new CResult(0, detailList.get(nGroupIndex-1)[nItemIndex-1]);
		}

		return new CResult(0, "data");
	}

	/**
	 * 처방전 수를 반환한다.(#B 또는 #C 가져오기 가능함)<br>
	 * Get prescription count.(with #B or #C)
	 *
	 * @param keyCode           처방전 종류.<br>
	 *                          prescription type.
	 * @return
	 *      CResult
	 *      <pre>
     *          nRet : 0=normal, n>0=error code
     *          sRet : count of prescription
     *      </pre>
	 */
	public CResult EDB_GetPrescriptionCount(String keyCode) {
		// A prior EDB_DecodeData call must have stored encodedData. The text is decoded again if
		// decodedData was cleared, for example after a vendor mismatch.
		if(encodedData==null) {
			return new CResult(2100);
		}
		
		CResult result;
		if(decodedData==null) {
			result = EDB_DecodeData(encodedData);
			if(result.nRet != 0) {
				return result;
			}
		}

		if(!keyCode.equals("#B") && !keyCode.equals("#C")) {
			return new CResult(1000);
		}

		int nResult = 0;
		String crtStr;
		crtStr = decodedData;

		int nIndex;
		// Counts non-overlapping occurrences of keyCode anywhere in the decoded text, including
		// any inside field data. For example, "#Bxx#Byy#C" gives 2 for "#B".
		nIndex = crtStr.indexOf(keyCode);
		while(nIndex != -1) {
			nResult++;
			// Cutting past the match makes each occurrence count exactly once.
			crtStr = crtStr.substring(nIndex+keyCode.length());
			nIndex = crtStr.indexOf(keyCode);
		}

		return new CResult(0, String.valueOf(nResult));
	}

	/**
	 * 사용자 아이디, 패스워드 인증<br>
	 * Certify user id and password.
	 *
	 * @param userId            사용자 아이디.<br>
	 *                          User id.
	 * @param userPasswd        사용자 패스워드.<br>
	 *                          User password.
	 * @param hospitalCode      업체코드.<br>
	 *                          Vendor code.
	 *
	 * @return
	 *      CResult
	 *      <pre>
     *          nRet : 0=normal, n>0=error code
     *          sRet : certification result code
     *      </pre>
	 */
	public CResult EDB_CheckUser(String userId, String userPasswd, String hospitalCode) {
		// When the cached id and password match, the method returns "ok" without a request. The
		// hospitalCode argument is not compared here.
		if(this.userId != null && this.userPasswd != null && this.hospitalCode != null) {
			if(this.userId.equals(userId) && this.userPasswd.equals(userPasswd)) {
				return new CResult(0, "ok");
			} else {
				// A mismatch clears the cache first, so a failed login leaves no user accepted by
				// EDB_DecodeData.
				this.userId = null;
				this.userPasswd = null;
				this.hospitalCode = null;
			}
		}
		try {
			URL url = new URL("https://mobile.rx-service.example/mobile_service/intra/login_partner.php");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			int resultCode;
			connection.setDefaultUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");

			connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");

			StringBuffer str = new StringBuffer();
			// Form values are URL-encoded in EUC-KR, and String.valueOf turns a null argument into
			// the text "null".
			str.append("id").append("=").append(URLEncoder.encode(String.valueOf(userId), "EUC-KR")).append("&");
			str.append("passwd").append("=").append(URLEncoder.encode(String.valueOf(userPasswd), "EUC-KR")).append("&");
			str.append("rhcode").append("=").append(URLEncoder.encode(String.valueOf(hospitalCode), "EUC-KR"));

			OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream(), "EUC-KR");
			PrintWriter pw = new PrintWriter(osw);
			pw.write(str.toString());
			pw.flush();
			// Reading the input stream completes the request, and the body lines are joined with
			// newline characters.
			InputStreamReader isr = new InputStreamReader(connection.getInputStream(), "EUC-KR");
			BufferedReader br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line;
			while((line = br.readLine()) != null){
				sb.append(line);
				sb.append("\n");
			}

			String body = sb.toString();
			br.close();
			pw.close();
			connection.disconnect();

			try {
				JSONObject json = new JSONObject(body);
				resultCode = json.getInt("resultCode");
				// Server code 1 caches the credentials. -12 and -13 map to 200, -14 to 208, -15 to
				// 209 and -16 to 204, and any other code or invalid JSON maps to 231.
				switch(resultCode) {
				case 1:
					this.userId = userId;
					this.userPasswd = userPasswd;
					this.hospitalCode = hospitalCode;
					return new CResult(0, "ok");
				case -12:
					return new CResult(200);
				case -13:
					return new CResult(200);
				case -14:
					return new CResult(208);
				case -15:
					return new CResult(209);
				case -16:
					return new CResult(204);
				default:
					return new CResult(231);
				}
			} catch (JSONException e) {
				return new CResult(231);
			}
		} catch (MalformedURLException e) {
			return new CResult(231);
		} catch (IOException e) {
			return new CResult(232);
		} catch (Exception e) {
			return new CResult(2000);
		}
		
	}

	/**
	 * Uses the same login exchange without the rhcode field. It never sets hospitalCode, so the
	 * vendor check in EDB_DecodeData uses whatever an earlier three-argument call stored.
	 */
	public CResult EDB_CheckUser(String userId, String userPasswd) {
		if(this.userId != null && this.userPasswd != null) {
			if(this.userId.equals(userId) && this.userPasswd.equals(userPasswd)) {
				return new CResult(0, "ok");
			} else {
				this.userId = null;
				this.userPasswd = null;
			}
		}
		try {
			URL url = new URL("https://mobile.rx-service.example/mobile_service/intra/login_partner.php");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			int resultCode;
			connection.setDefaultUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
	
			connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
	
			StringBuffer str = new StringBuffer();
			str.append("id").append("=").append(URLEncoder.encode(String.valueOf(userId), "EUC-KR")).append("&");
			str.append("passwd").append("=").append(URLEncoder.encode(String.valueOf(userPasswd), "EUC-KR"));
	
			OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream(), "EUC-KR");
			PrintWriter pw = new PrintWriter(osw);
			pw.write(str.toString());
			pw.flush();
			InputStreamReader isr = new InputStreamReader(connection.getInputStream(), "EUC-KR");
			BufferedReader br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line;
			while((line = br.readLine()) != null){
				sb.append(line);
				sb.append("\n");
			}
	
			String body = sb.toString();
			br.close();
			pw.close();
			connection.disconnect();
	
			try {
				JSONObject json = new JSONObject(body);
				resultCode = json.getInt("resultCode");
				switch(resultCode) {
				case 1:
					this.userId = userId;
					this.userPasswd = userPasswd;
					return new CResult(0, "ok");
				case -12:
					return new CResult(200);
				case -13:
					return new CResult(200);
				case -14:
					return new CResult(208);
				case -15:
					return new CResult(209);
				case -16:
					return new CResult(204);
				default:
					return new CResult(231);
				}
			} catch (JSONException e) {
				return new CResult(231);
			}
		} catch (MalformedURLException e) {
			return new CResult(231);
		} catch (IOException e) {
			return new CResult(232);
		} catch (Exception e) {
			return new CResult(2000);
		}
	}
	
	/**
	 * Decodes first if needed, then reads the common fields and records into temporaries.
	 */
	private CResult parseData() {
			if(encodedData == null) {
				return new CResult(2100);
			}
			
			CResult result;
			if(decodedData == null) {
				result = EDB_DecodeData(encodedData);
				if(result.nRet != 0) {
					return result;
				}
			}
	
			// The results are built in locals and assigned only at the end, so an exception leaves
			// the caches null and the next search parses again.
			String[] tmpTagValue = new String[TAG_NUMBER];
			List<String[]> tmpPrescriptionList = new ArrayList<String[]>();
			List<String[]> tmpDetailList = new ArrayList<String[]>();
	
			int nCurrentPos = 0;
	
			// skip header
			nCurrentPos += 8;
	
			int nCurrentTagLength = 0;
	
			StringBuffer sb;
	
			// 공통 태그 영역 해석 (한글은 2자리로 계산, '$'는 필드 종료)
			for(int i=0; i<TAG_NUMBER; i++) {
				tmpTagValue[i] = null;
				sb = new StringBuffer();
				nCurrentTagLength = 0;
				// For example, a field of width 2 holding "가" consumes one character counted as 2.
				// A '$' is consumed and ends the field, while a full field ends without a
				// separator.
				while(nCurrentTagLength < tagLengths[i]) {
					if(decodedData.charAt(nCurrentPos) == '$') {
						nCurrentPos++;
						break;
					}
	
					sb.append(decodedData.charAt(nCurrentPos));
					if(decodedData.charAt(nCurrentPos) >= '\uAC00' && decodedData.charAt(nCurrentPos) <= '\uD7A3') {
						nCurrentTagLength++;
					}
	
					nCurrentTagLength++;
					nCurrentPos++;
				}
	
				// An empty field, one that starts directly with '$', is stored as null rather than
				// "".
				if(nCurrentTagLength == 0) {
					tmpTagValue[i] = null;
				} else {
					tmpTagValue[i] = sb.toString();
				}
			}
	
			// 처방전 섹션 해석
			String tmpStr = decodedData.substring(nCurrentPos);
			int nIndexB;
			int nIndexC;
			int nIndexE;
			int nIndexMin;
			int nLen;
			String[] tmpStrArray;
			// Each record runs from its marker to the next "#B", "#C" or "#E" found after its
			// first character; the +1 converts the index back. For example, "#Baaa#Cbb#E" yields
			// "#Baaa" first. If no "#E" remains, nLen is 0 and splitFields throws.
			while(!tmpStr.startsWith("#E")) {
				nIndexB = tmpStr.substring(1).indexOf("#B");
				nIndexC = tmpStr.substring(1).indexOf("#C");
				nIndexE = tmpStr.substring(1).indexOf("#E");
				if(nIndexB == -1) nIndexB = Integer.MAX_VALUE;
				if(nIndexC == -1) nIndexC = Integer.MAX_VALUE;
	
				nIndexMin = Math.min(nIndexB, nIndexC);
				nIndexMin = Math.min(nIndexMin, nIndexE);
	
				nLen = nIndexMin + 1;
				tmpStrArray = splitFields(tmpStr.substring(0, nLen));
				// A record starting with "#B" is a prescription, and any other record goes to the
				// detail list.
				if(tmpStr.startsWith("#B")) tmpPrescriptionList.add(tmpStrArray);
				else tmpDetailList.add(tmpStrArray);
	
				tmpStr = tmpStr.substring(nLen);
			}
	
			tagValues = tmpTagValue;
			prescriptionList = tmpPrescriptionList;
			detailList = tmpDetailList;
	
			return new CResult(0);
	}

	/**
	 * Reads PRS_TAG_NUMBER fields using prsTagLengths and the same width, '$' and null rules as
	 * the common fields. A string that ends before all fields are read throws
	 * StringIndexOutOfBoundsException.
	 */
	private String[] splitFields(String str) {
		String[] result = new String[PRS_TAG_NUMBER];
		int nCurrentPos = 0;
		int nCurrentTagLength;
		StringBuffer sb;
		for(int i=0; i<PRS_TAG_NUMBER; i++) {
			result[i] = null;
			sb = new StringBuffer();
			nCurrentTagLength = 0;
			while(nCurrentTagLength < prsTagLengths[i]) {
				if(str.charAt(nCurrentPos) == '$') {
					nCurrentPos++;
					break;
				}

				sb.append(str.charAt(nCurrentPos));
				if(str.charAt(nCurrentPos) >= '\uAC00' && str.charAt(nCurrentPos) <= '\uD7A3') {
					nCurrentTagLength++;
				}

				nCurrentTagLength++;
				nCurrentPos++;
			}

			if(nCurrentTagLength == 0) {
				result[i] = null;
			} else {
				result[i] = sb.toString();
			}
		}

		return result;
	}
	
	/**
	 * Returns true whenever an active network exists, whatever its type, and false for a null
	 * context or no active network.
	 */
	private boolean isNetworkAvailable(Context context) {
		
	    if (context == null){
	        return false;
	    } else {
	    	ConnectivityManager cManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	if (cManager != null && cManager.getActiveNetworkInfo() != null ) {
	            NetworkInfo nInfo = cManager.getActiveNetworkInfo();
	            if (nInfo == null) {
	            	return false;
	            }
	            switch(nInfo.getType()){
	            	default :
	            		return true;
	            	}
	    		}
	    	}
	    return false;
	}

}
