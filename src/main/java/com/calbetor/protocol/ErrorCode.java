package com.calbetor.protocol;

/**
 * 错误码
 */
public class ErrorCode {
	// 0 - 操作成功
	public static final short ErrorOk = 0;
	// 超时
	public static final short ErrorTimeout = 1;
	// 未实现
	public static final short ErrorNotImplement = 2;
	// 无效的包
	public static final short ErrorProtocol = 3;
	// 内部错误
	public static final short ErrorInternal = 4;
	// 常规错误
	public static final short ErrorGeneral = 5;
	// 连接错误
	public static final short ErrorConnection = 6;
	// 参数错误
	public static final short ErrorParameter = 7;
	// 用户已经登录
	public static final short ErrorUserAlreadyLogin = 8;
	// 逻辑错误
	public static final short ErrorLogic = 9;
}
