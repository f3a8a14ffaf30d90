/*
 * Holds the status code and message text read from a registration JSON reply; both are fixed when
 * it is built.
 */
package com.dordalia.bean;

/**
 * A reply of register_url: {"status": int, "msg": text}.
 */
public class Messages {

	private int status;
	private String msg;

	public Messages(int status, String msg) {
		this.status = status;
		this.msg = msg;
	}

	public int getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}
}
