/*
 * A binary JPBuffer that encodes each value as a one-byte type tag, a two-byte little-endian
 * index, and then the payload, all appended to a ByteArray. The Write methods produce this layout.
 * Parse walks it back, calling the callback once per element with the decoded value and the offset
 * of its payload, and it skips or recurses into struct, list, map and set bodies up to their end
 * tag. ParseException checks whether the first element is an error string. Save and Get keep a
 * separate in-memory list of objects that is never encoded.
 */
package com.calbetor.protocol.buffer;

import com.calbetor.protocol.handlers.JPDelegate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 二进制数据包缓冲区，通过按照指定的格式进行读写，完成pack/dismantle的功能
 */
public class JPBinaryBuffer extends JPBuffer {
	/**
	 * A side record for Save and Get; it lives only in mSaveDatas and is never written into mData.
	 */
	private class SaveData {
		public short index;
		public byte type;
		public Object obj;
	}

	private ByteArray mData;
	private List<SaveData> mSaveDatas = new ArrayList<SaveData>();

	/**
	 * 空包，可支持写
	 */
	public JPBinaryBuffer() {
		mData = new ByteArray();
	}

	@Override
	public void Clear() {
		// Resets only the encoded bytes; entries stored by Save stay in place.
		mData.clear();
	}

	@Override
	public void Save(short index, byte type, Object obj) {
		SaveData sd = new SaveData();
		sd.index = index;
		sd.type = type;
		sd.obj = obj;
		mSaveDatas.add(sd);
	}

	@Override
	public Object Get(short index, byte type) {
		// Takes the first entry, in Save order, that matches both index and type, and removes it,
		// so each saved object can be fetched only once. If nothing matches, it returns null.
		for (SaveData sd : mSaveDatas) {
			if (sd.index == index && sd.type == type) {
				Object ret = sd.obj;
				mSaveDatas.remove(sd);
				return ret;
			}
		}
		return null;
	}

	/**
	 * 常规包，可支持读/写
	 * 
	 * @param data
	 *            包的数据
	 * @param offset
	 *            数据包开始位置
	 * @param len
	 *            包长度
	 */
	public JPBinaryBuffer(byte[] data, int offset, int len) {
		mData = new ByteArray(data, offset, len);
	}

	@Override
	public byte[] GetBuffer() {
		return mData.getBuffer();
	}

	@Override
	public int GetLength() {
		return mData.length();
	}

	@Override
	public int OnParse(short index, byte type, int offset,
			JPDelegate.EventHandler<JPBufferParseArgs> callback, Object userData) {
		// Only container tags have a body to skip. Each one ends at its start tag with the TypeEnd
		// bit set; for example, TypeList 0x21 ends at 0x61. Every other type consumes 0 bytes.
		switch (type) {
		case BufferType.TypeList:
		case BufferType.TypeMap:
		case BufferType.TypeSet:
		case BufferType.TypeStruct:
			return Parse(offset, (byte) (type | BufferType.TypeEnd),
					callback, userData);
		default:
			return 0;
		}
	}

	@Override
	public int Parse(int offset, byte typeEnd,
			JPDelegate.EventHandler<JPBufferParseArgs> callback, Object userData) {
		if (offset >= GetLength())
			return 0;
		int i = offset;
		boolean ok = true;
		while (ok && i < GetLength()) {
			// End tags carry no index, so the end check must come before the two index bytes are
			// read.
			byte type = mData.getByte(i++);
			if (type == typeEnd) {
				// 正常结束
				break;
			}
			short index = mData.getShort(i);
			i += 2;
			// The 0x7F mask clears the top bit of the tag before it is matched.
			switch (type & 0x7F) {
			case BufferType.TypeBool:
				if (callback != null)
					callback.OnEvent(this,
							new JPBufferParseArgs(index, type, mData
									.getByte(i) != 0, i,
									userData));
				i++;
				break;
			case BufferType.TypeByte:
			case BufferType.TypeSByte:
				if (callback != null)
					callback.OnEvent(this, new JPBufferParseArgs(index, type,
							mData.getByte(i), i, userData));
				i++;
				break;
			case BufferType.TypeShort:
			case BufferType.TypeUShort:
				if (callback != null)
					callback.OnEvent(this, new JPBufferParseArgs(index, type,
							mData.getShort(i), i, userData));
				i += 2;
				break;
			case BufferType.TypeInt:
			case BufferType.TypeUInt:
				if (callback != null)
					callback.OnEvent(this, new JPBufferParseArgs(index, type,
							mData.getInt(i), i, userData));
				i += 4;
				// Each fixed-size case advances i by exactly the payload width it read (1, 2, 4 or
				// 8 bytes), so the next tag is found at the right place.
				break;
			case BufferType.TypeLong:
			case BufferType.TypeULong:
				if (callback != null)
					callback.OnEvent(this, new JPBufferParseArgs(index, type,
							mData.getLong(i), i, userData));
				i += 8;
				break;
			case BufferType.TypeFloat:
				if (callback != null)
					callback.OnEvent(this, new JPBufferParseArgs(index, type,
							mData.getFloat(i), i, userData));
				i += 4;
				break;
			case BufferType.TypeDouble:
				if (callback != null)
					callback.OnEvent(this, new JPBufferParseArgs(index, type,
							mData.getDouble(i), i, userData));
				i += 8;
				break;
			case BufferType.TypeDate:
				if (callback != null)
					callback.OnEvent(this, new JPBufferParseArgs(index, type,
							mData.getDate(i), i, userData));
				i += 8;
				break;
			case BufferType.TypeStream:
			case BufferType.TypeString:
				// Strings and streams carry a four-byte length before the payload. The callback
				// gets the payload offset, and i then skips len bytes.
				int len = mData.getInt(i);
				i += 4;
				if (callback != null)
					callback.OnEvent(this, new JPBufferParseArgs(index, type, ((type & 0x7F) == BufferType.TypeString) ? mData
							.getString(i, len) : mData.getStream(i, len), i, userData));
				i += len;
				break;
			case BufferType.TypeStruct:
			case BufferType.TypeList:
			case BufferType.TypeMap:
			case BufferType.TypeSet:
				// 没有合适的方法返回数据
				if (callback != null) {
					// A container value cannot be decoded here, so the callback is expected to set
					// args.Ret to the size of the body, including its end tag, for example by
					// calling OnParse. If Ret stays 0, i is not moved past the body.
					JPBufferParseArgs args = new JPBufferParseArgs(index, type,
							null, i, userData);
					callback.OnEvent(this, args);
					i += args.Ret;
				} else {
					// With no callback, the body is skipped by recursing with the matching end
					// tag.
					i += OnParse(index, type, i, null, userData);
				}
				break;
			default:
				// An unknown tag stops the loop; its tag and index bytes are still counted in the
				// result.
				ok = false;
				break;
			}
		}
		// The count includes the end tag. For example, a struct body holding one bool is tag,
		// index, value and end (1+2+1+1), so Parse returns 5.
		return i - offset;
	}

	@Override
	public boolean ParseException(int offset, byte typeEnd,
			JPDelegate.EventHandler<JPBufferParseArgs> callback, Object userData) {
		if (offset >= GetLength())
			return false;
		int i = offset;
		if (i < GetLength()) {
			byte type = mData.getByte(i++);
			if (type == typeEnd) {
				// 正常结束
				return false;
			}
			short index = mData.getShort(i);
			i += 2;

			// Only the element at offset is checked. It counts as an exception when its index has
			// all the 0x7000 bits set and its tag is TypeString, as with index 0x7007 written by
			// WriteException for ErrorParameter 7.
			if ((index & JPBuffer.ExceptionIndex) == JPBuffer.ExceptionIndex
					&& type == BufferType.TypeString) {
				int len = mData.getInt(i);
				i += 4;
				if (callback != null)
					callback.OnEvent(this, new JPBufferParseArgs(index, type,
							mData.getString(i, len), i, userData));
				// The error code travels in the low bits of the index passed to the callback.
				return true;
			}
		}
		return false;
	}

	@Override
	public void WriteException(short errorCode, String msg) {
		// Tags the message with ExceptionIndex OR-ed with the code, for example 0x7000 | 5 =
		// 0x7005, which ParseException recognises.
		Write((short) (JPBuffer.ExceptionIndex | errorCode), msg);
	}

	@Override
	public void Write(short index, Boolean val) {
		// The boxed overloads write nothing for null, so an absent value leaves no element at all.
		if (val != null)
			Write(index, val.booleanValue());
	}

	@Override
	public void Write(short index, boolean val) {
		mData.Add(BufferType.TypeBool);
		mData.Add(index);
		// A boolean takes one payload byte, 1 or 0; Parse treats any nonzero byte as true.
		mData.Add(val ? (byte) 1 : (byte) 0);
	}

	@Override
	public void Write(short index, Byte val) {
		if (val != null)
			Write(index, val.byteValue());
	}

	@Override
	public void Write(short index, byte val) {
		mData.Add(BufferType.TypeByte);
		mData.Add(index);
		mData.Add(val);
	}

	@Override
	public void Write(short index, Short val) {
		if (val != null)
			Write(index, val.shortValue());
	}

	@Override
	public void Write(short index, short val) {
		mData.Add(BufferType.TypeShort);
		mData.Add(index);
		mData.Add(val);
	}

	@Override
	public void Write(short index, Integer val) {
		if (val != null)
			Write(index, val.intValue());
	}

	@Override
	public void Write(short index, int val) {
		mData.Add(BufferType.TypeInt);
		mData.Add(index);
		mData.Add(val);
	}

	@Override
	public void Write(short index, Long val) {
		if (val != null)
			Write(index, val.longValue());
	}

	@Override
	public void Write(short index, long val) {
		mData.Add(BufferType.TypeLong);
		mData.Add(index);
		mData.Add(val);
	}

	@Override
	public void Write(short index, Float val) {
		if (val != null)
			Write(index, val.floatValue());
	}

	@Override
	public void Write(short index, float val) {
		mData.Add(BufferType.TypeFloat);
		mData.Add(index);
		mData.Add(val);
	}

	@Override
	public void Write(short index, Double val) {
		if (val != null)
			Write(index, val.doubleValue());
	}

	@Override
	public void Write(short index, double val) {
		mData.Add(BufferType.TypeDouble);
		mData.Add(index);
		mData.Add(val);
	}

	@Override
	public void Write(short index, String val) {
		if (val == null)
			return;
		try {
			// The string is encoded before anything is appended, so the length prefix is the UTF-8
			// byte count, not the character count, and an encoding error adds nothing.
			byte[] bts = val.getBytes(ByteArray.utf8.name());
			mData.Add(BufferType.TypeString);
			mData.Add(index);
			mData.Add(bts.length);
			mData.Add(bts);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void Write(short index, Date val) {
		if (val == null)
			return;
		mData.Add(BufferType.TypeDate);
		mData.Add(index);
		// Stored as the 8-byte millisecond value from Date.getTime, in little-endian order.
		mData.Add(val);
	}

	@Override
	public void Write(short index, byte[] val) {
		if (val == null)
			return;
		mData.Add(BufferType.TypeStream);
		mData.Add(index);
		// The four-byte length prefix is followed by the raw bytes.
		mData.Add(val.length);
		mData.Add(val);
	}

	@Override
	public void WriteListStart(short index) {
		// A container start tag carries an index, but its end tag is a single byte with no index.
		// Each Start needs its matching End, or Parse reads on to the end of the buffer.
		mData.Add(BufferType.TypeList);
		mData.Add(index);
	}

	@Override
	public void WriteListEnd() {
		mData.Add(BufferType.TypeListEnd);
	}

	@Override
	public void WriteMapStart(short index) {
		mData.Add(BufferType.TypeMap);
		mData.Add(index);
	}

	@Override
	public void WriteMapEnd() {
		mData.Add(BufferType.TypeMapEnd);
	}

	@Override
	public void WriteStructStart(short index) {
		// The members written next belong to this struct until WriteStructEnd closes it.
		mData.Add(BufferType.TypeStruct);
		mData.Add(index);
	}

	@Override
	public void WriteStructEnd() {
		mData.Add(BufferType.TypeStructEnd);
	}
}
