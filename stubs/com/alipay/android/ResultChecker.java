/*
 * Stand-in for the Alipay secure-pay SDK's answer reader (a billing service, not rebuilt here).
 * An answer is "resultStatus={..};memo={..};result={..}"; 9000 alone means paid. Without Alipay's
 * public key this stand-in can verify no signed result: checkSign gives 0 for an answer with no
 * result and 1 (check failed) for any other.
 */
package com.alipay.android;

public class ResultChecker {
	private String mContent;

	public ResultChecker(String content) {
		mContent = content;
	}

	private String field(String name) {
		int start = mContent.indexOf(name + "={");
		if (start < 0)
			return "";
		start += name.length() + 2;
		int end = mContent.indexOf('}', start);
		return end < 0 ? "" : mContent.substring(start, end);
	}

	public boolean isPayOk() {
		return "9000".equals(field("resultStatus"));
	}

	public int checkSign() {
		return field("result").length() == 0 ? 0 : 1;
	}
}
