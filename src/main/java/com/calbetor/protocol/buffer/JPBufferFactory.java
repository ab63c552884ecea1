package com.calbetor.protocol.buffer;

/**
 * 该类专门用来创建缓冲区对象
 */
public class JPBufferFactory {
	/** 以二进制格式为传输的数据，原生数据类型 */
	public static final byte BinaryBuffer = 0;
	/** 以字符串格式编码 */
	public static final byte JsonBuffer = 1;

	/**
	 * 创建一个空包
	 * 
	 * @param bufferType
	 *            包类型
	 * @returns 新的包实例
	 */
	public static JPBuffer CreateBuffer(byte bufferType) {
		// A null buf selects the empty writable buffer; offset and len are then ignored.
		return CreateBuffer(bufferType, null, 0, 0);
	}

	/**
	 * 创建一个包
	 * 
	 * @param bufferType
	 *            包类型
	 * @param buf
	 *            包的数据
	 * @param offset
	 *            数据包开始位置
	 * @param len
	 *            包长度
	 * @returns 新的包实例，不支持的类型返回null
	 */
	public static JPBuffer CreateBuffer(byte bufferType, byte[] buf, int offset, int len) {
		// Only BinaryBuffer is built. JsonBuffer and any other value return null.
		switch (bufferType) {
		case BinaryBuffer:
			return buf == null ? new JPBinaryBuffer()
					: new JPBinaryBuffer(buf, offset, len);
		default:
			return null;
		}
	}
}
