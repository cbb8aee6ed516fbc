/*
 * Stand-in for the outside signing SDK's result type (see MMClientSDK_ForPad in stubs/): the
 * result code of a request and the SDK's message.
 */
package com.ccit.mmwlan.vo;

public class SignView {

	private final int result;

	private final String errMsg;

	public SignView(int result, String errMsg) {
		this.result = result;
		this.errMsg = errMsg;
	}

	public int getResult() {
		return result;
	}

	public String getErrMsg() {
		return errMsg;
	}
}
