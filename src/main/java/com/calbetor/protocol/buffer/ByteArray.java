/*
 * A growable byte buffer that writes and reads primitives in little-endian order, plus UTF-8
 * strings and raw byte runs. Every write goes through EnsureCapacity, which may replace the
 * backing array with a larger one. _size marks how many leading bytes are valid, so reads are
 * checked against _size, not against the capacity.
 */
package com.calbetor.protocol.buffer;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * 高效的字节数组
 */
public class ByteArray
{
	private static final byte[] _emptyArray = new byte[0];
	/**
	 * This is the backing store, and it may be longer than _size; bytes past _size have no
	 * meaning.
	 */
	private byte[] _items;
	private int _size;
	public static final Charset utf8 = Charset.forName("utf-8");

	/**
	 * 空字节数组
	 */
	public ByteArray() {
		_items = _emptyArray;
	}

	/**
	 * 字节数组
	 * 
	 * @param data
	 *            内容
	 * @param offset
	 *            偏移量
	 * @param len
	 *            长度
	 */
	public ByteArray(byte[] data, int offset, int len) {
		// The given range is copied into a new array, so later changes to data do not reach this
		// buffer; the capacity is exactly len.
		_items = new byte[len];
		System.arraycopy(data, offset, _items, 0, len);
		_size = len;
	}

	/**
	 * 于尾部添加一组字节
	 * 
	 * @param array
	 *            数据
	 */
	public void AddRange(byte[] array) {
		InsertRange(_size, array, 0, array.length);
	}

	/**
	 * 于尾部添加一组字节
	 * 
	 * @param array
	 *            数据
	 * @param offset
	 *            偏移量
	 * @param len
	 *            长度
	 */
	public void AddRange(byte[] array, int offset, int len) {
		InsertRange(_size, array, offset, len);
	}

	/**
	 * 在指定位置插入一组字节
	 * 
	 * @param index
	 *            地址值
	 * @param array
	 *            数据
	 * @param offset
	 *            偏移量
	 * @param len
	 *            长度
	 */
	public void InsertRange(int index, byte[] array, int offset, int len) {
		if (array == null)
			throw new NullPointerException();
		if (len > 0) {
			EnsureCapacity(_size + len);
			// When inserting before the end, the tail [index, _size) is first shifted right by
			// len, so the new bytes do not overwrite it.
			if (index < _size)
				System.arraycopy(_items, index, _items, index + len, _size - index);
			System.arraycopy(array, offset, _items, index, len);
			_size += len;
		}

	}

	private void EnsureCapacity(int min) {
		if (_items.length < min) {
			// The capacity starts at 1024 bytes and then doubles; if doubling is still too small,
			// the exact need is used. For example, capacity 1024 needing 3000 grows to 3000, not
			// 2048.
			int num = (_items.length == 0) ? 1024 : (_items.length * 2);
			if (num < min) {
				num = min;
			}
			setCapacity(num);
		}
	}

	public int getCapacity() {
		return _items.length;
	}

	public void setCapacity(int value)
			throws ArrayIndexOutOfBoundsException {
		// Shrinking below the valid length would lose data, so this throws with _size as the
		// index. A value of 0 switches back to the shared empty array.
		if (value < _size) {
			throw new ArrayIndexOutOfBoundsException(_size);
		}
		if (value != _items.length) {
			if (value > 0) {
				byte[] destArray = new byte[value];
				if (_size > 0) {
					System.arraycopy(_items, 0, destArray, 0, _size);
				}
				_items = destArray;
			} else {
				_items = _emptyArray;
			}
		}
	}

	public byte getByte(int index) {
		if (index < 0 || index >= _size)
			throw new ArrayIndexOutOfBoundsException();
		return _items[index];
	}

	public int getInt(int index) {
		// The bytes are little-endian, so 0x78,0x56,0x34,0x12 read as 0x12345678. Each mask clears
		// the sign bits that a negative byte brings when it is promoted to int.
		if (index > (_size - 4))
			throw new ArrayIndexOutOfBoundsException();
		else
			return (_items[index] & 0xFF)
					| (_items[index + 1] << 8) & 0x0000FF00
					| (_items[index + 2] << 16) & 0x00FF0000
					| (_items[index + 3] << 24) & 0xFF000000;
	}

	public short getShort(int index) {
		if (index > (_size - 2))
			throw new ArrayIndexOutOfBoundsException();
		else
			return (short) ((_items[index] & 0xFF) | (_items[index + 1] << 8) & 0xFF00);
	}

	public long getLong(int index) {
		if (index > (_size - 8))
			throw new ArrayIndexOutOfBoundsException();
		else {
			// Each byte is widened to long and masked to its own 8-bit lane, so a negative byte's
			// sign extension cannot spill into the higher bytes.
			long l = (long) _items[index] & 0xFF;
			l |= ((long) _items[index + 1] << 8) & 0x000000000000FF00L;
			l &= 0x000000000000FFFFL;
			l |= ((long) _items[index + 2] << 16) & 0x0000000000FF0000L;
			l &= 0x0000000000FFFFFFL;
			l |= ((long) _items[index + 3] << 24) & 0x00000000FF000000L;
			l &= 0x00000000FFFFFFFFL;
			l |= ((long) _items[index + 4] << 32) & 0x000000FF00000000L;
			l &= 0x000000FFFFFFFFFFL;
			l |= ((long) _items[index + 5] << 40) & 0x0000FF0000000000L;
			l &= 0x0000FFFFFFFFFFFFL;
			l |= ((long) _items[index + 6] << 48) & 0x00FF000000000000L;
			l &= 0x00FFFFFFFFFFFFFFL;
			l |= ((long) _items[index + 7] << 56) & 0xFF00000000000000L;
			return l;
		}
	}

	public float getFloat(int index) {
		return Float.intBitsToFloat(getInt(index));
	}

	public double getDouble(int index) {
		return Double.longBitsToDouble(getLong(index));
	}

	public Date getDate(int index) {
		return new Date(getLong(index));
	}

	public String getString(int index, int len) {
		checkRange(index, len);
		try {
			// Decodes len bytes starting at index as UTF-8; if the encoding fails, the error is
			// printed and an empty string is returned.
			return new String(_items, index, len, utf8.name());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	public byte[] getStream(int index, int len) {
		checkRange(index, len);
		byte[] ret = new byte[len];
		System.arraycopy(_items, index, ret, 0, len);
		return ret;
	}

	private void checkRange(int index, int len) {
		// The test len > _size - index rejects ranges that run past _size without computing index
		// + len, so a huge len cannot overflow int.
		if (index < 0 || len < 0 || index > _size || len > _size - index)
			throw new ArrayIndexOutOfBoundsException();
	}

	public void Add(byte item) {
		EnsureCapacity(_size + 1);
		_items[_size++] = item;
	}

	public void Add(short item) {
		EnsureCapacity(_size + 2);
		// The low byte is written first, matching getShort, so the value 0x1234 is stored as 0x34,
		// 0x12.
		_items[_size++] = (byte) (item);
		_items[_size++] = (byte) (item >> 8);
	}

	public void Add(int item) {
		EnsureCapacity(_size + 4);
		_items[_size++] = (byte) (item);
		_items[_size++] = (byte) (item >> 8);
		_items[_size++] = (byte) (item >> 16);
		_items[_size++] = (byte) (item >> 24);
	}

	public void Add(long item) {
		EnsureCapacity(_size + 8);
		_items[_size++] = (byte) (item);
		_items[_size++] = (byte) (item >> 8);
		_items[_size++] = (byte) (item >> 16);
		_items[_size++] = (byte) (item >> 24);
		_items[_size++] = (byte) (item >> 32);
		_items[_size++] = (byte) (item >> 40);
		_items[_size++] = (byte) (item >> 48);
		_items[_size++] = (byte) (item >> 56);
	}

	public void Add(float ft) {
		Add(Float.floatToIntBits(ft));
	}

	public void Add(double db) {
		Add(Double.doubleToLongBits(db));
	}

	public void Add(Date dt) {
		// A null date writes nothing, so no 8-byte slot is reserved for it.
		if (dt != null)
			Add(dt.getTime());
	}

	public void Add(String str) {
		try {
			AddRange(str.getBytes(utf8.name()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void Add(byte[] array) {
		AddRange(array);
	}

	/**
	 * 清空内容
	 */
	public void clear() {
		// Only the length is reset; the capacity and old bytes stay, and later writes reuse the
		// array.
		if (_size > 0) {
			_size = 0;
		}
	}

	/**
	 * 缓存
	 * 
	 * @return
	 */
	public byte[] getBuffer() {
		// Returns the live backing array, not a copy. Only the first length() bytes are
		// meaningful, and a later write that grows the buffer may replace the array.
		return _items;
	}

	/**
	 * 长度
	 * 
	 * @return
	 */
	public int length() {
		return _size;
	}
}
