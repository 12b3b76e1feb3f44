/*
 * Parses S-record text from a stream line by line, checking each record's checksum and collecting
 * the data of S3 records into blocks of contiguous bytes. The constructor does all the parsing and
 * closes the stream, and getBlocks then returns the blocks in the order they were built. Other
 * record types are checksummed but add no data.
 */
package com.pelderen.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ParserS19 {

	List<DataBlock> mBlocks = new ArrayList<DataBlock>();

	public ParserS19(InputStream ins) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(ins));
		String s;
		while (true) {
			s = br.readLine();
			if (s == null) {
				break;
			}
			{
				if (s.length() > 0) {

					RecordType type = RecordType.getFromString(s.substring(0, 2));
					// The count covers the address, data and checksum bytes, so the bytes read
					// below start with the address and end with the checksum.
					int byteCount = Integer.parseInt(s.substring(2, 4), 16);
					byte[] array = new byte[byteCount];
					int sum = 0;
					sum += byteCount;
					for (int i = 0; i < byteCount; i++) {
						String valueByteString = s.substring(2 + 2 + i * 2, 2 + 2 + i * 2 + 2);
						int valueByteInt = Integer.parseInt(valueByteString, 16);
						array[i] = (byte) valueByteInt;
						sum += (valueByteInt & 0xFF);
					}
					// The count plus every byte, checksum included, must total 0xFF in its low
					// byte; for example, count 0x05 with bytes summing to 0xFA passes.
					if ((sum & 0xFF) != 0xFF) {
						throw new IOException("Checksum error");
					}
					switch (type) {

					case DATA_SEQUENCE_32:
						long add = 0;
						add = Converter.getU8(array[3]);
						add += (Converter.getU8(array[2]) << 8);
						add += (Converter.getU8(array[1])) << 16;
						// The four address bytes are big-endian, so 00 00 10 20 gives 0x1020.
						add += (long) Converter.getU8(array[0]) << 24;
						// create or find an array for data
						DataBlock block = null;
						if (mBlocks.size() <= 0) {
							block = new DataBlock();
							block.mStartAddress = add;
							mBlocks.add(block);
						} else {
							block = mBlocks.get(mBlocks.size() - 1);
						}
						// A record extends the last block only when it starts exactly at that
						// block's end: a block at 0x1000 holding 16 bytes takes a record at
						// 0x1010, while a record at 0x2000 opens a new block.
						if ((block.mStartAddress + block.mArray.size()) != add) {
							block = new DataBlock();
							block.mStartAddress = add;
							mBlocks.add(block);
						}
						// Skips the four address bytes and stops before the trailing checksum
						// byte.
						for (int i = 4; i < byteCount - 1; i++) {
							block.mArray.add(array[i]);
						}
						break;
					case DATA_SEQUENCE_24:
						break;
					case DATA_SEQUENCE_16:
						break;
					case BLOCK_HEADER:
						break;
					case RECORD_COUNT_2B:
						break;
					case RECORD_COUNT_3B:
						break;
					case END_OF_BLOCK_1:
						break;
					case END_OF_BLOCK_2:
						break;
					case END_OF_BLOCK_3:
						break;
					case UNDEFINED:
						break;
					default:
						break;

					}
				}
			}

		}

		// Closes the caller's stream as well, so it cannot be read after parsing.
		br.close();
		ins.close();

	}

	public List<DataBlock> getBlocks() {
		return mBlocks;
	}

	public class DataBlock {
		long mStartAddress = -1;
		long mCurrentAddress = -1;
		List<Byte> mArray = new ArrayList<Byte>();

		public long getStartAddress() {
			return mStartAddress;
		}

		public List<Byte> getArray() {
			return mArray;
		}

		/**
		 * Unboxes the list into a new array on each call.
		 */
		public byte[] getByteArray() {
			byte[] ret = new byte[mArray.size()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = mArray.get(i);
			}
			return ret;
		}

		public int getLength() {
			return mArray.size();
		}
	}

	private enum RecordType {
		BLOCK_HEADER("S0"), //
		DATA_SEQUENCE_16("S1"), //
		DATA_SEQUENCE_24("S2"), //
		DATA_SEQUENCE_32("S3"), //
		RECORD_COUNT_2B("S5"), //
		RECORD_COUNT_3B("S6"), //
		END_OF_BLOCK_1("S7"), //
		END_OF_BLOCK_2("S8"), //
		END_OF_BLOCK_3("S9"),//
		UNDEFINED("");//

		private String mString;

		private RecordType(String s) {
			mString = s;
		}

		/**
		 * Matching ignores case, and an unknown prefix falls back to UNDEFINED.
		 */
		public static RecordType getFromString(String ss) {
			for (RecordType s : values()) {
				if (s.mString.compareToIgnoreCase(ss) == 0) {
					return s;
				}
			}
			return UNDEFINED;
		}
	}
}
