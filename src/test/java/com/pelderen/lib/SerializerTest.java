package com.pelderen.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SerializerTest {

	enum Mode { OFF, AUTO }

	static class Item {
		int mId;
		String mName = "";
	}

	static class Settings {
		int mCount;
		long mSerial;
		double mGain;
		boolean mEnabled;
		String mLabel = "";
		Mode mMode = Mode.OFF;
		Item mMain = new Item();
		List<Item> mItems = new ArrayList<Item>();
	}

	/** What an older reader knows of Settings. */
	static class Labelled {
		String mLabel = "";
		Mode mMode = Mode.OFF;
	}

	private static Item item(int id, String name) {
		Item item = new Item();
		item.mId = id;
		item.mName = name;
		return item;
	}

	@Test
	void readsBackWhatItWrote() {
		Settings out = new Settings();
		out.mCount = -7;
		out.mSerial = 12345678901L;
		out.mGain = 0.25;
		out.mEnabled = true;
		out.mLabel = "two words";
		out.mMode = Mode.AUTO;
		out.mMain = item(1, "main");
		out.mItems.add(item(2, "a"));
		out.mItems.add(item(3, "b"));

		Settings in = new Settings();
		assertTrue(new Serializer().fromByteArray(in, new Serializer().toByteArray(out)));

		assertEquals(List.of(-7, 12345678901L, 0.25, true, "two words", Mode.AUTO, 1, "main", 2, "a", 3, "b"),
				List.of(in.mCount, in.mSerial, in.mGain, in.mEnabled, in.mLabel, in.mMode, in.mMain.mId, in.mMain.mName,
						in.mItems.get(0).mId, in.mItems.get(0).mName, in.mItems.get(1).mId, in.mItems.get(1).mName));
	}

	@Test
	void skipsFieldsItLacksKeepsStringsWholeAndLeavesOutNullFields() {
		Settings out = new Settings();
		out.mCount = -7;
		out.mEnabled = true;
		out.mLabel = "a, [b] {c}";
		out.mMode = Mode.AUTO;
		out.mMain = null;

		Labelled in = new Labelled();
		assertTrue(new Serializer().fromByteArray(in, new Serializer().toByteArray(out)));
		assertEquals(List.of("a, [b] {c}", Mode.AUTO), List.of(in.mLabel, in.mMode));
	}

	@Test
	void zippedDataCutOffIsRefused() {
		byte[] zipped = new Serializer().toZippedByteArray(new Settings());
		assertTrue(new Serializer().fromZippedByteArray(new Settings(), zipped, 0, zipped.length));
		assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> new Serializer().fromZippedByteArray(new Settings(), Arrays.copyOf(zipped, zipped.length / 2), 0, zipped.length / 2)));
	}
}
