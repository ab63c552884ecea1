/*
 * Unit tests for the binary JPBuffer and ByteArray. They write every value kind and parse it back
 * from a copy placed at an offset. They walk nested struct, list and map markers by calling
 * OnParse recursively. They also check error frames through WriteException and ParseException, the
 * one-shot Save/Get store, and ByteArray.InsertRange.
 */
package com.calbetor.protocol.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calbetor.protocol.ErrorCode;
import com.calbetor.protocol.handlers.JPDelegate;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JPBufferTest {
	private static JPBuffer NewBuffer() {
		return JPBufferFactory.CreateBuffer(JPBufferFactory.BinaryBuffer);
	}

	/** Dismantles a copy of the buffer's bytes placed at an offset, as a receiver gets them. */
	private static JPBuffer Received(JPBuffer b) {
		// Placing the bytes after three leading bytes makes Parse prove it honours the given
		// offset and length rather than the start of the array.
		byte[] data = new byte[b.GetLength() + 3];
		System.arraycopy(b.GetBuffer(), 0, data, 3, b.GetLength());
		return JPBufferFactory.CreateBuffer(JPBufferFactory.BinaryBuffer, data, 3, b.GetLength());
	}

	@Test
	public void PacksEveryKindAndParsesItBack() {
		JPBuffer b = NewBuffer();
		b.Write((short) 1, true);
		b.Write((short) 2, (byte) -7);
		b.Write((short) 3, (short) -300);
		b.Write((short) 4, 70000);
		b.Write((short) 5, 1L << 40);
		b.Write((short) 6, 1.5f);
		b.Write((short) 7, 2.25);
		b.Write((short) 8, "héllo");
		b.Write((short) 9, new Date(1234567890123L));
		b.Write((short) 10, new byte[] { 1, 2, 3 });
		b.Write((short) 11, Integer.valueOf(-1));
		// Fields 12 and 13 carry nulls, and the later size check of 11 shows that they produce no
		// parse callback.
		b.Write((short) 12, (Integer) null);
		b.Write((short) 13, (String) null);

		// each field: its type, its index (little-endian), then its value
		byte[] start = new byte[] { BufferType.TypeBool, 1, 0, 1, BufferType.TypeByte, 2, 0, -7 };
		for (int i = 0; i < start.length; i++)
			assertEquals(start[i], b.GetBuffer()[i]);

		final Map<Short, Object> fields = new LinkedHashMap<Short, Object>();
		final List<Byte> types = new ArrayList<Byte>();
		JPBuffer r = Received(b);
		// Parse returns the number of bytes it consumed, which must equal the written length.
		int n = r.Parse(0, (byte) 0, (sender, args) -> {
			fields.put(args.Index, args.Value);
			types.add(args.Type);
		}, null);

		assertEquals(b.GetLength(), n);
		assertEquals(11, fields.size());
		assertEquals(true, fields.get((short) 1));
		assertEquals((byte) -7, fields.get((short) 2));
		assertEquals((short) -300, fields.get((short) 3));
		assertEquals(70000, fields.get((short) 4));
		assertEquals(1L << 40, fields.get((short) 5));
		assertEquals(1.5f, fields.get((short) 6));
		assertEquals(2.25, fields.get((short) 7));
		assertEquals("héllo", fields.get((short) 8));
		assertEquals(new Date(1234567890123L), fields.get((short) 9));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) fields.get((short) 10));
		assertEquals(-1, fields.get((short) 11));
		// Callbacks arrive in write order, so types entries 8 and 9 belong to fields 9 (Date) and
		// 10 (byte array).
		assertEquals(BufferType.TypeDate, (byte) types.get(8));
		assertEquals(BufferType.TypeStream, (byte) types.get(9));

		b.Clear();
		assertEquals(0, b.GetLength());
	}

	@Test
	public void WalksStructListAndMapWithOnParse() {
		JPBuffer b = NewBuffer();
		b.WriteStructStart((short) 1);
		b.Write((short) 2, 5);
		b.WriteListStart((short) 3);
		b.Write(JPBuffer.ListItemIndex, "a");
		b.Write(JPBuffer.ListItemIndex, "b");
		b.WriteListEnd();
		b.WriteStructEnd();
		b.WriteMapStart((short) 4);
		b.Write(JPBuffer.MapKeyIndex, "k");
		b.Write(JPBuffer.MapValueIndex, 9L);
		b.WriteMapEnd();
		b.Write((short) 5, true);

		final List<String> seen = new ArrayList<String>();
		JPDelegate.EventHandler<JPBuffer.JPBufferParseArgs> walker = new JPDelegate.EventHandler<JPBuffer.JPBufferParseArgs>() {
			@Override
			public void OnEvent(Object sender, JPBuffer.JPBufferParseArgs args) {
				seen.add(Integer.toHexString(args.Index & 0xFFFF) + "=" + args.Value);
				// A null Value marks a container start. The handler parses its contents through
				// OnParse with itself and hands the result back in args.Ret, so the outer Parse
				// resumes after the container.
				if (args.Value == null)
					args.Ret = ((JPBuffer) sender).OnParse(args.Index, args.Type, args.Offset, this, args.UserData);
			}
		};
		int n = Received(b).Parse(0, (byte) 0, walker, null);

		assertEquals(b.GetLength(), n);
		// List items are reported with index 0x1000, map keys with 0x2000 and map values with
		// 0x3000. End markers add no entries.
		assertEquals("[1=null, 2=5, 3=null, 1000=a, 1000=b, 4=null, 2000=k, 3000=9, 5=true]", seen.toString());
	}

	@Test
	public void CarriesAnErrorOnlyWhenWritten() {
		final Object[] got = new Object[2];
		JPDelegate.EventHandler<JPBuffer.JPBufferParseArgs> onError = (sender, args) -> {
			// Clearing the ExceptionIndex bits from the field index recovers the error code.
			got[0] = (short) (args.Index & ~JPBuffer.ExceptionIndex);
			got[1] = args.Value;
		};

		JPBuffer error = NewBuffer();
		error.WriteException(ErrorCode.ErrorParameter, "bad value");
		assertTrue(Received(error).ParseException(0, (byte) 0, onError, null));
		assertEquals(ErrorCode.ErrorParameter, got[0]);
		assertEquals("bad value", got[1]);

		JPBuffer normal = NewBuffer();
		normal.Write((short) 1, "not an error");
		got[1] = null;
		// A normal buffer and an empty one both make ParseException return false, and the handler
		// is not called, so got[1] stays null.
		assertFalse(Received(normal).ParseException(0, (byte) 0, onError, null));
		assertNull(got[1]);
		assertFalse(NewBuffer().ParseException(0, (byte) 0, onError, null));
	}

	@Test
	public void SavedDataIsGivenOnceByIndexAndType() {
		JPBuffer b = NewBuffer();
		Object local = new Object();
		b.Save((short) 1, (byte) 2, local);

		// A Get with the wrong type returns null and does not consume the entry. The matching Get
		// returns it once and then null, and Save writes no bytes.
		assertNull(b.Get((short) 1, (byte) 3));
		assertEquals(local, b.Get((short) 1, (byte) 2));
		assertNull(b.Get((short) 1, (byte) 2));
		assertEquals(0, b.GetLength());
	}

	@Test
	public void InsertRangeShiftsTheBytesAfterIt() {
		ByteArray a = new ByteArray(new byte[] { 1, 4 }, 0, 2);
		// Two bytes from source offset 1, namely 2 and 3, are inserted at position 1, turning {1,
		// 4} into {1, 2, 3, 4}.
		a.InsertRange(1, new byte[] { 9, 2, 3, 9 }, 1, 2);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, a.getStream(0, a.length()));
	}
}
