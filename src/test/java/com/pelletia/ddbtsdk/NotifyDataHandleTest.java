/*
 * Calls NotifyDataHandle directly and checks bytes. Request frames carry their numbers low byte
 * first. An upgrade is a start frame, one frame per 16 image bytes and an end frame, then null.
 * getImgVer needs the DDFW header and two version bytes. getJsonWithNotifyData gives null for
 * packets that are too short or of unknown type.
 */
package com.pelletia.ddbtsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** libddiaper through NotifyDataHandle: the frames it builds and the packets it refuses. */
@RunWith(RobolectricTestRunner.class)
public class NotifyDataHandleTest {
	private final NotifyDataHandle handle = NotifyDataHandle.getInstance();

	@Test
	public void requestFramesCarryTheirValues() {
		// 300 is 0x012C, sent as 2C 01, and 0x1234 is sent as 34 12; the 5 goes last.
		assertArrayEquals(Page.bytes(0x11, 0x01, 0x2C, 0x01, 0x34, 0x12, 5), handle.getDiaperDataPacket(300, 0x1234, 5));
		assertArrayEquals(Page.bytes(0x15), handle.getDiaperStatePacket());
		assertArrayEquals(Page.bytes(0x11, 0x00), handle.getDiaperStopNotifyPacket());
	}

	@Test
	public void upgradeFramesCarryTheImageAndItsLength() {
		byte[] image = new byte[40];
		for (int i = 0; i < image.length; i++) {
			image[i] = (byte) (i + 1);
		}
		// 40 bytes make three data frames, plus the start and end frames, 5 in all.
		assertEquals(5, handle.setUpgradeInitData(image, 40, 0));
		assertArrayEquals(Page.bytes(0x13, 0, 0, 0), handle.setUpgradeSendData());
		byte[] first = handle.setUpgradeSendData();
		// Each frame reads 0x13, a kind (0 start, 1 data, 2 end), a byte count, a frame index,
		// then the bytes.
		assertArrayEquals(Page.bytes(0x13, 1, 16, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16), first);
		assertEquals(20, handle.setUpgradeSendData().length);
		// The last data frame, index 2, holds the 8 bytes that remain, 33 to 40.
		assertArrayEquals(Page.bytes(0x13, 1, 8, 2, 33, 34, 35, 36, 37, 38, 39, 40), handle.setUpgradeSendData());
		// The end frame has index 3 and four bytes that carry the length 40, high byte first.
		assertArrayEquals(Page.bytes(0x13, 2, 4, 3, 0, 0, 0, 40), handle.setUpgradeSendData());
		assertNull(handle.setUpgradeSendData());

		// Starting at data frame 2 leaves the start frame, the last data frame and the end frame.
		assertEquals(3, handle.setUpgradeInitData(image, 40, 2));
		handle.setUpgradeSendData();
		// Byte 3 is the index, so the first data frame sent here is frame 2.
		assertEquals(2, handle.setUpgradeSendData()[3]);
		// An empty image gives no frames at all, not even the start frame.
		assertEquals(0, handle.setUpgradeInitData(image, 0, 0));
		assertNull(handle.setUpgradeSendData());
	}

	@Test
	public void imageVersionNeedsTheHeader() {
		// After DDFW, bytes 3 and 2 read as 0x0203, with the second byte as the high one.
		assertEquals(0x0203, handle.getImgVer(Page.bytes('D', 'D', 'F', 'W', 3, 2, 0, 0, 0, 0)));
		assertEquals(-1, handle.getImgVer(Page.bytes('X', 'D', 'F', 'W', 3, 2, 0, 0, 0, 0)));
		assertEquals(-1, handle.getImgVer(Page.bytes('D', 'D', 'F', 'W', 3)));
	}

	@Test
	public void shortAndUnknownPacketsGiveNoJson() {
		// 6C 39 read low byte first is 0x396C, which is 14700.
		assertEquals("{\"type\":33,\"battery\":14700}", handle.getJsonWithNotifyData(Page.bytes(0x21, 0x6C, 0x39)));
		assertNull(handle.getJsonWithNotifyData(Page.bytes(0x21, 0x6C)));
		// A 15-byte 0x19 packet and a 0x30 packet both give null.
		assertNull(handle.getJsonWithNotifyData(Page.bytes(0x19, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)));
		assertNull(handle.getJsonWithNotifyData(Page.bytes(0x30, 1, 2, 3)));
	}
}
