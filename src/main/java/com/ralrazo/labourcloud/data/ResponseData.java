/*
 * Mutable bean for a reply: success defaults to false and msg to null until set.
 */
package com.ralrazo.labourcloud.data;

/**
 * A reply's success flag and message.
 */
public class ResponseData {
	private boolean success;
	private String msg;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
