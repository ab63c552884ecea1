package com.calbetor.protocol.buffer;

/**
 * 缓冲区的类型
 */
public class BufferType {
	/**
	 * Primitive type bytes start here, and TypeNull shares the value 0x00. JPBinaryBuffer.Parse
	 * has no case for 0x00, so a TypeNull entry makes it stop.
	 */
	public static final byte TypeBaseStart = 0x00;
	/** 空 */
	public static final byte TypeNull = 0x00;
	/** 1 byte 的整数值(0/1)，0代表bool为false，1代表bool为true */
	public static final byte TypeBool = 0x01;
	/** 1 byte 的整数值，带符号，因为有符号和无符号长度不变，无法精确的区分，所以认为有符号 */
	public static final byte TypeSByte = 0x02;
	/** 1 byte 的整数值，无符号 */
	public static final byte TypeByte = 0x03;
	/** 2 byte 的整数值，带符号，因为有符号和无符号长度不变，无法精确的区分，所以认为有符号 */
	public static final byte TypeShort = 0x04;
	/** 2 byte 的整数值，无符号 */
	public static final byte TypeUShort = 0x05;
	/** Character，Java中用2字节，用来编码utf16 */
	public static final byte TypeChar = 0x05;
	/** 4 byte 的整数值，带符号，因为有符号和无符号长度不变，无法精确的区分，所以认为有符号 */
	public static final byte TypeInt = 0x06;
	/** 4 byte 的整数值，无符号 */
	public static final byte TypeUInt = 0x07;
	/** 8 byte 的整数值，带符号，因为有符号和无符号长度不变，无法精确的区分，所以认为有符号 */
	public static final byte TypeLong = 0x08;
	/** 8 byte 的整数值，无符号 */
	public static final byte TypeULong = 0x09;
	/** 4 byte 的浮点值 */
	public static final byte TypeFloat = 0x0A;
	/** 8 byte 的浮点值 */
	public static final byte TypeDouble = 0x0B;
	/**
	 * 日期，8 byte 的毫秒数
	 */
	public static final byte TypeDate = 0x0C;
	/** 4 byte 的字符长度值 n 和长度为 n 的 UTF-8格式的字符串值 */
	public static final byte TypeString = 0x0D;
	/**
	 * 4 byte 的数据长度 n 和长度为 n 的二进制字节流
	 */
	public static final byte TypeStream = 0x0E;

	/**
	 * Container headers are 0x20 to 0x23. In JPBinaryBuffer every container header, not only the
	 * struct one, is followed by a 2-byte index.
	 */
	public static final byte TypeComplex = 0x20;
	/**
	 * 结构体的头，后面跟着2个字节的索引，再后面是一个结构体内所有的成员，以TypeStructEnd结束
	 */
	public static final byte TypeStruct = TypeComplex;
	/**
	 * List/叠加数组的头，列表中的项没有索引，以TypeListEnd结束
	 */
	public static final byte TypeList = 0x21;
	/**
	 * Map/键值对的头，映射的key和value没有索引，先key后value，以TypeMapEnd结束
	 */
	public static final byte TypeMap = 0x22;
	/**
	 * Set/集合的头，集合中的项没有索引，以TypeSetEnd结束
	 */
	public static final byte TypeSet = 0x23;

	/**
	 * An end marker is its header ORed with TypeEnd, e.g. TypeList 0x21 | 0x40 = 0x61. End markers
	 * carry no index, and OnParse rebuilds them with (type | TypeEnd).
	 */
	public static final byte TypeEnd = 0x40;
	/**
	 * Struct的结束，与TypeStruct配套
	 */
	public static final byte TypeStructEnd = (TypeStruct | TypeEnd);
	/**
	 * List的结束，与TypeList配套
	 */
	public static final byte TypeListEnd = (TypeList | TypeEnd);
	/**
	 * Map的结束，与TypeMap配套
	 */
	public static final byte TypeMapEnd = (TypeMap | TypeEnd);
	/**
	 * Set的结束，与TypeSet配套
	 */
	public static final byte TypeSetEnd = (TypeSet | TypeEnd);
}
