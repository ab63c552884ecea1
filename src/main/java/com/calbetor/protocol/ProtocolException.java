/*
 * A checked exception that carries a short error code; the message-only constructor sets the code
 * to ErrorCode.ErrorLogic.
 */
package com.calbetor.protocol;

/**
 * 协议异常
 */
public class ProtocolException extends Exception {
	private static final long serialVersionUID = 2168692823165257762L;

	public short ErrorCode;

	public ProtocolException(short errorCode, String msg) {
		super(msg);
		ErrorCode = errorCode;
	}

	public ProtocolException(String msg) {
		super(msg);
		ErrorCode = com.calbetor.protocol.ErrorCode.ErrorLogic;
	}
}
