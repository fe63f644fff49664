/*
 * Pairs a numeric result code with a string. The one-argument constructor looks the string up in a
 * fixed table of Korean messages, and the two-argument constructor lets callers put payload text
 * such as decoded data in sRet.
 */
package com.drararix.bpdec;

import java.util.HashMap;

/**
 * 실행 결과값에 대한 클래스.<br>
 * Class about result value.
 */
public class CResult {
		
	/**
	 * Zero means success, and any other value is an error code.
	 */
	public int nRet;
	public String sRet;
	/**
	 * The table is filled once by an instance initializer. A code missing from it leaves sRet
	 * null, because HashMap.get returns null for absent keys.
	 */
	private static final HashMap<Integer, String> codeMessages = new HashMap<Integer, String>() {
		{
			put(0, "성공");
			put(10, "데이터 오버플로우");
			put(20, "처방전데이터를 찾을 수 없습니다.");
			put(21, "마지막 구분자(#E)를 찾을 수 없습니다.");
			put(22, "첫번째 구분자(#EDB)를 찾을 수 없습니다.");
			put(23, "데이터가 규격에 맞지 않습니다.(1)");
			put(24, "데이터가 규격에 맞지 않습니다.(2)");
			put(25, "데이터가 규격에 맞지 않습니다.(3)");
			put(26, "데이터가 규격에 맞지 않습니다.(4)");
			put(27, "약품데이터 구조가 잘못되었습니다.");
			put(30, "배열의 인덱스값이 잘못되었습니다.");
			put(40, "약국 요양기관번호, 약국 전산코드 오류");
			put(50, "병원 요양기관번호가 올바르지 않습니다.");
			put(108, "7일이상 인터넷에 연결할 수 없었습니다.");
			put(200, "등록된 사용자가 아닙니다.");
			put(201, "인증받은 사용자가 아닙니다.");
			put(202, "사용이 금지되었습니다.");
			put(203, "사용료 연체중입니다.");
			put(204, "데모 사용기간이 만료되었습니다.");
			put(206, "삭제된 라이센스 정보입니다. 전산업체에 연락바랍니다.");
			put(207, "오프라인 인증에 실패했습니다.");
			put(208, "업체코드가 존재 하지 않습니다.");
			put(209, "업체코드가 올바르지 않습니다.");
			put(210, "처방전 업체코드와 동일하지 않습니다.");
			put(231, "서버에서 사용자 정보를 찾을 수 없습니다.");
			put(232, "인터넷에 접속할 수 없어서 인증정보를 찾을 수 없습니다.");
			put(300, "알 수 없는 암호코드입니다.");
			put(1000, "잘못된 키코드값입니다.");
			put(2000, "EDBdeker에서 알 수 없는 오류가 발생했습니다.");
			put(2100, "모듈이 초기화 또는 복호화되지 않았습니다.");
			put(2200, "스캔 카운팅 오류");
		}
	};
	
	public CResult() {
		
	}

	public CResult(int nRet) {
		this.nRet = nRet;
		this.sRet = codeMessages.get(nRet);
	}
	
	public CResult(int nRet, String sRet) {
		this.nRet = nRet;
		this.sRet = sRet;
	}

}
