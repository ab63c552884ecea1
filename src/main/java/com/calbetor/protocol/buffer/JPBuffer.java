package com.calbetor.protocol.buffer;

import com.calbetor.protocol.handlers.JPDelegate;

import java.util.Date;

/**
 * 通用缓冲区，提供了数据包的写/解析的接口，支持pack/dismantle过程，并且能够根据不同的类型存取数据
 */
public abstract class JPBuffer {
	/**
	 * 如果数据是单返回值的话，该数据的索引值即为ResponseIndex，如果是多返回值，ResponseIndex可以做为参数的值返回
	 */
	public static final short ResponseIndex = (short) 0x8000;
	/**
	 * 如果返回值为错误，字符串返回的索引值即为(ExceptionIndex | 错误码)
	 */
	public static final short ExceptionIndex = 0x7000;
	/**
	 * 列表项的索引值，列表中项数据的索引值都一样，为ListItemIndex
	 */
	public static final short ListItemIndex = 0x1000;
	/**
	 * 映射键的索引值，映射中所有键的索引值都一样，为MapKeyIndex
	 */
	public static final short MapKeyIndex = 0x2000;
	/**
	 * 映射值的索引值，映射中所有值的索引值都一样，为MapValueIndex
	 */
	public static final short MapValueIndex = 0x3000;
	/**
	 * 集合项的索引值，集合中所有项的索引值都一样，为SetItemIndex
	 */
	public static final short SetItemIndex = 0x4000;

	/**
	 * One instance per parsed field. Offset is where the payload starts, after the type, the index
	 * and any length prefix; for a container it is the first nested field. Value is null for
	 * containers.
	 */
	public class JPBufferParseArgs {
		/**
		 * 通过缓冲区分析出来的索引
		 */
		public short Index;
		/**
		 * 当前数据的类型 {@link com.calbetor.protocol.buffer.BufferType}
		 */
		public byte Type;
		/**
		 * 当前的字节数据
		 */
		public Object Value;
		/**
		 * 地址偏移的位置
		 */
		public int Offset;
		/**
		 * 当前数据处理完成后，需要缓冲区继续向下处理，需要的跳过的字节数
		 */
		public int Ret;

		/**
		 * Passed through unchanged from the Parse call that produced this field.
		 */
		public Object UserData;

		public JPBufferParseArgs(short index, byte type, Object obj, int offset, Object userData) {
			Index = index;
			Type = type;
			Value = obj;
			Offset = offset;
			UserData = userData;
			// Starts at 0, meaning nothing extra is skipped unless a container callback sets it.
			Ret = 0;
		}
	}

	/**
	 * 用户定义的临时数据存储方法
	 * 
	 * @param index
	 *            用户定义的索引
	 * @param type
	 *            用户定义的类型值
	 * @param obj
	 *            用户需要存储的数据，但是该数据不要发送到网络端
	 */
	public abstract void Save(short index, byte type, Object obj);

	/**
	 * 通过索引位置和类型读取数据，只有不为null的时候，才会成功读取
	 * 
	 * @param index
	 *            索引位置，用户定义的
	 * @param type
	 *            类型值，用户定义的
	 * @return 读取到的数据，需要配对的类型转换一下就可以
	 */
	public abstract Object Get(short index, byte type);

	/**
	 * 清空当前的包
	 */
	public abstract void Clear();

	/**
	 * 获取包的数据
	 * 
	 * @return
	 */
	public abstract byte[] GetBuffer();

	/**
	 * 获取包的长度
	 * 
	 * @return
	 */
	public abstract int GetLength();

	/**
	 * 解析一个新的结构体/列表/映射/集合
	 * 
	 * @param index
	 *            结构体/列表/映射/集合的索引值
	 * @param type
	 *            结构体/列表/映射/集合的类型 {@link com.calbetor.protocol.buffer.BufferType}
	 * @param offset
	 *            当前结构体/列表/映射/集合的开始地址值
	 * @param callback
	 *            回调，如果不为null，需要设置参数 Ret 的值
	 * @param userData
	 *            用户自定义数据
	 * @returns 处理了多少字节的数据
	 */
	public abstract int OnParse(short index, byte type, int offset,
			JPDelegate.EventHandler<JPBufferParseArgs> callback, Object userData);

	/**
	 * 解析缓冲区，获取到一个数据包
	 * 
	 * @param offset
	 *            当前结构体/列表/字典/集合的开始地址值
	 * @param typeEnd
	 *            {@link com.calbetor.protocol.buffer.BufferType}BufferType.Type***End
	 * @param callback
	 *            回调
	 * @param userData
	 *            用户自定义数据
	 * @returns 处理了多少字节的数据
	 */
	public abstract int Parse(int offset, byte typeEnd,
			JPDelegate.EventHandler<JPBufferParseArgs> callback, Object userData);

	/**
	 * 处理服务器端返回的异常
	 * 
	 * @param offset
	 *            当前结构体/列表/字典/集合的开始地址值
	 * @param typeEnd
	 *            {@link com.calbetor.protocol.buffer.BufferType}BufferType.Type***End
	 * @param callback
	 *            回调
	 * @param userData
	 *            用户自定义数据
	 * @returns 如果有异常，返回true
	 */
	public abstract boolean ParseException(int offset, byte typeEnd,
			JPDelegate.EventHandler<JPBufferParseArgs> callback, Object userData);

	/**
	 * 写入本地产生的异常
	 * 
	 * @param errorCode
	 *            错误码
	 * @param msg
	 *            描述信息
	 */
	public abstract void WriteException(short errorCode, String msg);

	// ///////////////////////////////////////
	// 数据包创建/写入
	// ///////////////////////////////////////
	/**
	 * 向数据包中写入布尔值
	 * 
	 * @param index
	 *            布尔值对应的索引
	 * @param val
	 *            布尔值
	 */
	public abstract void Write(short index, Boolean val);

	/**
	 * 向数据包中写入布尔值
	 * 
	 * @param index
	 *            布尔值对应的索引
	 * @param val
	 *            数据值
	 */
	public abstract void Write(short index, boolean val);

	/**
	 * 向数据包中写入byte值
	 * 
	 * @param index
	 *            字节对应的索引
	 * @param val
	 *            字节值
	 */
	public abstract void Write(short index, Byte val);

	/**
	 * 向数据包中写入byte值
	 * 
	 * @param index
	 *            字节对应的索引
	 * @param val
	 *            数据值
	 */
	public abstract void Write(short index, byte val);

	/**
	 * 向数据包中写入整数值
	 * 
	 * @param index
	 *            整数值对应的索引
	 * @param val
	 *            整数值
	 */
	public abstract void Write(short index, Short val);

	/**
	 * 向数据包中写入整数值
	 * 
	 * @param index
	 *            整数值对应的索引
	 * @param val
	 *            数据值
	 */
	public abstract void Write(short index, short val);

	/**
	 * 向数据包中写入整数值
	 * 
	 * @param index
	 *            整数值对应的索引
	 * @param val
	 *            整数值
	 */
	public abstract void Write(short index, Integer val);

	/**
	 * 向数据包中写入整数值
	 * 
	 * @param index
	 *            整数值对应的索引
	 * @param val
	 *            数据值
	 */
	public abstract void Write(short index, int val);

	/**
	 * 向数据包中写入长整数值值
	 * 
	 * @param index
	 *            长整数值对应的索引
	 * @param val
	 *            长整数值
	 */
	public abstract void Write(short index, Long val);

	/**
	 * 向数据包中写入长整数值值
	 * 
	 * @param index
	 *            长整数值对应的索引
	 * @param val
	 *            长整数值
	 */
	public abstract void Write(short index, long val);

	/**
	 * 向数据包中写入4字节的浮点数值
	 * 
	 * @param index
	 *            浮点数值对应的索引
	 * @param val
	 *            浮点数值
	 */
	public abstract void Write(short index, Float val);

	/**
	 * 向数据包中写入4字节的浮点数值
	 * 
	 * @param index
	 *            浮点数值对应的索引
	 * @param val
	 *            浮点数值
	 */
	public abstract void Write(short index, float val);

	/**
	 * 向数据包中写入8字节的浮点数值
	 * 
	 * @param index
	 *            浮点数值对应的索引
	 * @param val
	 *            浮点数值
	 */
	public abstract void Write(short index, Double val);

	/**
	 * 向数据包中写入8字节的浮点数值
	 * 
	 * @param index
	 *            浮点数值对应的索引
	 * @param val
	 *            浮点数值
	 */
	public abstract void Write(short index, double val);

	/**
	 * 向数据包中写入UTF8格式的字符串数据
	 * 
	 * @param index
	 *            字符串值对应的索引
	 * @param val
	 *            字符串数值
	 */
	public abstract void Write(short index, String val);

	/**
	 * 向数据包中写入日期数值
	 * 
	 * @param index
	 *            日期值对应的索引
	 * @param val
	 *            日期数值
	 */
	public abstract void Write(short index, Date val);

	/**
	 * 向数据包中写入二进制流
	 * 
	 * @param index
	 *            二进制流对应的索引
	 * @param val
	 *            二进制流的字节
	 */
	public abstract void Write(short index, byte[] val);

	/**
	 * 向数据包中写入列表的头，列表中的项的索引应该是JPBuffer.ListItemIndex
	 * 
	 * @param index
	 *            列表对应的索引
	 */
	public abstract void WriteListStart(short index);

	/**
	 * 向数据包中写入列表的尾巴
	 */
	public abstract void WriteListEnd();

	/**
	 * 向数据包中写入映射的头，键的索引应该是JPBuffer.MapKeyIndex，值的索引应该是JPBuffer.MapValueIndex
	 * 
	 * @param index
	 *            映射对应的索引
	 */
	public abstract void WriteMapStart(short index);

	/**
	 * 向数据包中写入映射的尾巴
	 */
	public abstract void WriteMapEnd();

	/**
	 * 向数据包中写入结构体的头
	 * 
	 * @param index
	 *            结构体对应的索引
	 */
	public abstract void WriteStructStart(short index);

	/**
	 * 向数据包中写入结构体的尾巴
	 */
	public abstract void WriteStructEnd();

}
