package com.pelderen.lib;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Scanner;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Static helpers for packing values into byte arrays and for text, hex, file and compression
 * conversions. Multi-byte values are little endian, lowest byte first. The Offset overloads read
 * or write at the current offset and then advance it by the field width; the int overloads leave
 * the position to the caller.
 */
public class Converter{

	public static String replaceEscapedUnicode(String s){
		String ret = s;
		
		if(s.contains("\\u")){
			int idx;
			while(true){
				idx = ret.indexOf("\\u");
				
				if(idx < 0)
					break;
				
				final String before = ret.substring(0, idx);
				// Every escape must be followed by four hex digits. Fewer characters throw
				// StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
				final String hex = ret.substring(idx + 2, idx + 6);
				final int n = Integer.parseInt(hex, 16);
				final String chr = String.format("%c", n);
				final String after = ret.substring(idx + 6);
				
				ret = before + chr + after;
			}
		}
		
		return ret;
	}
	
	/**
	 * Rounds up to the next multiple, so ceilToMultiple(7.2, 5) gives 10.0 and
	 * floorToMultiple(7.2, 5) gives 5.0. The multiple must be nonzero.
	 */
	public static double ceilToMultiple(double n, int multiple){
		
		return Math.ceil(n / multiple) * multiple;
	}
	
	
	
	public static double floorToMultiple(double n, int multiple){
		
		return Math.floor(n / multiple) * multiple;
	}

	
	
	/*
	 * Read a float from a byte array at offset 'off'
	 * Use little endian notation
	 */
	public static float getFloat(byte[] r, int off){
		return Float.intBitsToFloat(getS32(r, off));
	}
	
	
	
	/*
	 * Read a float from a byte array at offset 'off'
	 * Increments the value of off by the size of the floating point number (4 bytes)
	 * Use little endian notation
	 */
	public static float getFloat(byte[] r, Offset off){
		
		final float f = Float.intBitsToFloat(getS32(r, off.getValue()));
		
		off.increment(4);
		
		return f;
	}
	
	
	
	/*
	 * Read a float from a byte array at offset 'off'
	 * Use little endian notation
	 * specifies number of floating point digits
	 */
	public static float getFloat(byte[] r, final Offset off, final int decimal_places){
		float value = getFloat(r, off);
		
		// The pattern "#." plus one '#' per decimal place rounds the value through its text form.
		// For example, 3.14159 with 2 places gives "#.##" and then "3.14". The result is still a
		// float, so it is the nearest float to that decimal.
		String pattern = "#.";
		
		for(int i=0; i< decimal_places; i++)
			pattern += "#";
		
		// Locale.ROOT keeps '.' as the decimal separator so Float.valueOf can parse the formatted
		// text in any default locale.
		final DecimalFormat decimalFormat = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
		
		return Float.valueOf(decimalFormat.format(value));
	}
	
	
	
	/*
	 * Read a float from a byte array at offset 'off'
	 * Use little endian notation
	 * specifies number of floating point digits
	 */
	public static double getFloat(byte[] r, int off, final int decimal_places){
		// Returns the rounded float widened to double.
		return Converter.getFloat(r, new Offset(off), decimal_places);
	}
	
	
	
	/*
	 * Write a float 'value' into a byte array at offset 'off'
	 * Use little endian notation
	 */
	public static void setFloat(float value, byte[] r, int off){
		setS32(Float.floatToIntBits(value), r, off);
	}
	
	
	
	/*
	 * Write a float 'value' into a byte array at offset 'off'
	 * Increment off by 4 bytes
	 * Use little endian notation
	 */
	public static void setFloat(float value, byte[] r, Offset off){
		setS32(Float.floatToIntBits(value), r, off.getValue());
		
		off.increment(4);
	}

	
	
	/*
	 * Converts eight bytes from a byte array into a signed 64-bit integer
	 * Use little endian notation
	 */
	public static long getS64(byte[] r, int off){
		long value = 0;
		
		value  = r[off + 0]  & 0xFF;
		// Shifts up to 16 bits stay positive in int. From 24 bits on, the cast to long is needed.
		// Without it an int shifted into bit 31 turns negative and sign-extends when added to the
		// long.
		value += (r[off + 1] & 0xFF) << 8;
		value += (r[off + 2] & 0xFF) << 16;
		value += (long) (r[off + 3] & 0xFF) << 24;
		value += (long) (r[off + 4] & 0xFF) << 32;
		value += (long) (r[off + 5] & 0xFF) << 40;
		value += (long) (r[off + 6] & 0xFF) << 48;
		value += (long) (r[off + 7] & 0xFF) << 56;

		return value;
	}
	
	
	
	/*
	 * Converts eight bytes from a byte array into a signed 64-bit integer
	 * Increments the value of offset by 8
	 * Use little endian notation
	 */
	public static long getS64(byte[] r, final Offset off_obj){
		final int offset = off_obj.getValue();
		
		final long ret = Converter.getS64(r, offset);
		
		off_obj.increment(8);

		return ret;
	}
	
	
	
	/*
	 * Convert a 64bit integer into byte array and place the data 
	 * into 'r' at offset 'off'
	 * Use little endian notation
	 */
	public static void setS64(long s, byte[] r, int off){
		r[off]     = (byte) ((s >>  0) & 0xFF);
		r[off + 1] = (byte) ((s >>  8) & 0xFF);
		r[off + 2] = (byte) ((s >> 16) & 0xFF);
		r[off + 3] = (byte) ((s >> 24) & 0xFF);
		r[off + 4] = (byte) ((s >> 32) & 0xFF);
		r[off + 5] = (byte) ((s >> 40) & 0xFF);
		r[off + 6] = (byte) ((s >> 48) & 0xFF);
		r[off + 7] = (byte) ((s >> 56) & 0xFF);
	}
	
	
	
	/*
	 * Convert a 64bit integer into byte array and place the data 
	 * into 'r' at offset 'off'
	 * Use little endian notation
	 */
	public static void setS64(long s, byte[] r, Offset off_obj){
		final int offset = off_obj.getValue();
		
		Converter.setS64(s, r, offset);
		
		off_obj.increment(8);
	}

	
	
	/*
	 * Reads 4 bytes from a byte array at an offset 'off' and converts them into a long (32bit)
	 * Use little endian notation
	 */
	public static long getU32(byte[] r, int offset){
		long value = getU8(r[offset + 0]);
		value += getU8(r[offset + 1]) << 8;
		value += getU8(r[offset + 2]) << 16;
		// Cast before shifting so a top byte of 0x80 or more gives a value up to 0xFFFFFFFF
		// instead of a negative int.
		value += (long) getU8(r[offset + 3]) << 24;
		
		return value;
	}
	
	
	
	/*
	 * Reads 4 bytes from a byte array at an offset 'off' and converts them into a long (32bit)
	 * Use little endian notation
	 */
	public static long getU32(byte[] r, final Offset off_obj){
		final int offset = off_obj.getValue();
		
		final long value = Converter.getU32(r, offset);
		
		off_obj.increment(4);
		
		
		return value;
	}
	
	
	
	/*
	 * Converts a long (32bit) into an array of 4 bytes  
	 * Use little endian notation
	 */
	public static byte[] u32ToByteArray(long u32){
		byte[] ret = new byte[4];
		
		setU32(u32, ret, 0);
		
		return ret;
	}
	
	
	
	/*
	 * Write an unsigned 32 bit integer into a byte array at 'offset'
	 */
	public static void setU32(long value, byte[] buf, int offset){
		// Only the low 32 bits of value are stored.
		buf[offset + 0] = (byte) (value & 0xFF);
		buf[offset + 1] = (byte) ((value >> 8) & 0xFF);
		buf[offset + 2] = (byte) ((value >> 16) & 0xFF);
		buf[offset + 3] = (byte) ((value >> 24) & 0xFF);
	}
	
	
	
	/*
	 * Write an unsigned 32 bit integer into a byte array at 'offset'
	 * Increments the value of 'offset' by 4 bytes
	 */
	public static void setU32(long value, byte[] buf, Offset off){
		setU32(value, buf, off.getValue());
		
		off.increment(4);
	}
	
	
	
	/*
	 * Converts four bytes from a byte array into a signed 32-bit integer
	 * Use little endian notation
	 */
	public static int getS32(byte[] r, int offset){
		// The top byte lands in bit 31 of the int, so the result is already signed without extra
		// handling.
		int value = getU8(r[offset + 0]);
		value |= getU8(r[offset + 1]) << 8;
		value |= getU8(r[offset + 2]) << 16;
		value |= getU8(r[offset + 3]) << 24;
		
		return value;
	}
	
	
	
	/*
	 * Converts 4 bytes from a byte array into a signed 32-bit integer
	 * Increment offset by 4
	 * Use little endian notation
	 */
	public static int getS32(byte[] r, final Offset off_obj){
		final int offset = off_obj.getValue();
		
		final int ret = Converter.getS32(r, offset);
		
		off_obj.increment(4);

		return ret;
	}
	
	
	
	/*
	 * Convert a 32bit integer into byte array and place the data 
	 * into 'r' at offset 'off'
	 * Use little endian notation
	 */
	public static void setS32(int s, byte[] r, int offset){
		r[offset] = (byte) (s & 0xFF);
		r[offset + 1] = (byte) ((s >> 8) & 0xFF);
		r[offset + 2] = (byte) ((s >> 16) & 0xFF);
		r[offset + 3] = (byte) ((s >> 24) & 0xFF);
	}
	
	
	
	/*
	 * Convert a 32bit integer into byte array and place the data
	 * into 'r' at offset 'off'
	 * Increment offset by 4
	 * Use little endian notation
	 */
	public static void setS32(int s, byte[] r, final Offset off_obj){
		final int offset = off_obj.getValue();
		
		Converter.setS32(s, r, offset);
		
		off_obj.increment(4);
	}
	
	
	
	/*
	 * Converts two bytes from a byte array into an unsigned 16-bit integer
	 * Use little endian notation
	 */
	public static int getU16(byte[] r, int off){
		int value = getU8(r[off + 0]);
		value |= getU8(r[off + 1]) << 8;
		
		return value;
	}
	
	
	
	/*
	 * Converts two bytes from a byte array into an unsigned 16-bit integer
	 * Increments the value of offset by 2
	 * Use little endian notation
	 */
	public static int getU16(byte[] r, Offset off){
		final int value = Converter.getU16(r, off.getValue());
		
		off.increment(2);
		
		return value;
	}
	
	
	
	/*
	 * Converts a 16bit integer into byte array and place the data 
	 * into 'r' at offset 'off'
	 * Use little endian notation
	 */
	public static void setU16(int s, byte[] r, int off){
		r[off] = (byte) (s & 0xFF);
		r[off + 1] = (byte) ((s >> 8) & 0xFF);
	}
	
	
	
	/*
	 * Converts a 16bit integer into byte array and place the data
	 * into 'r' at offset 'off'
	 * increment 'off' by 2 (16 bits)
	 * Use little endian notation
	 */
	public static void setU16(int s, byte[] r, Offset off){
		
		setU16(s, r, off.getValue());
		
		off.increment(2);
	}
	
	
	
	/*
	 * Converts two bytes from a byte array into an signed 16-bit integer
	 * Use little endian notation
	 */
	public static int getS16(byte[] r, int off){
		int value = getU8(r[off + 0]);
		value |= getU8(r[off + 1]) << 8;
		
		// A negative high byte means the 16-bit value is negative, so the upper bits are filled.
		// For example, bytes 0xFE 0xFF give 0xFFFE and then -2.
		if(r[off + 1] < 0){
			value |= 0xFFFF0000;
		}
		
		return value;
	}
	
	
	
	/*
	 * Converts two bytes from a byte array into an signed 16-bit integer
	 * Increments offset by 2
	 * Use little endian notation
	 */
	public static int getS16(byte[] r, Offset off_obj){
		final int offset = off_obj.getValue();
		
		final int ret = Converter.getS16(r, offset);
		
		off_obj.increment(2);
		
		return ret;
	}
	
	
	
	/*
	 * Convert a signed 16bit integer (16bits) into a byte array and place the data
	 * into 'b' at offset 'off'
	 * Use little endian notation
	 */
	public static void setS16(int s, byte[] b, int off){
		b[off] = (byte)(s & 0xFF);
		b[off + 1] = (byte)((s >> 8) & 0xFF);
	}
	
	
	
	/*
	 * Convert a signed 16bit integer (16bits) into a byte array and place the data
	 * into 'b' at offset 'off'
	 * Increment 'off' by 2 bytes (16 bits)
	 * Use little endian notation
	 */
	public static void setS16(int s, byte[] b, Offset off){
		Converter.setS16(s, b, off.getValue());
		
		off.increment(2);
	}
	
	
	
	/*
	 * Returns a single byte as an unsigned 8bit integer
	 */
	public static int getU8(byte n){
		return n & 0xFF;
	}
	
	
	
	/*
	 * Converts a byte into an unsigned 8bit integer (==> a Java byte is usually a signed 8bit)
	 */
	public static int getU8(byte[] r, int offset){
		return r[offset] & 0xFF;
	}
	
	
	
	/*
	 * Converts a byte into an unsigned 8bit integer cast to an int
	 * Increment offset by 1
	 */
	public static int getU8(byte[] r, Offset off_obj){
		int offset = off_obj.getValue();
		
		int ret = Converter.getU8(r[offset]);
		
		off_obj.increment(1);
		
		return ret;
	}
	
	
	
	/*
	 * Returns a byte as a signed 8bit integer
	 */
	public static int getS8(byte n){
		return n;
	}
	
	

	/*
	 * Reads a byte as a signed 8bit integer
	 * Increment offset by 1
	 */
	public static int getS8(byte[] r, Offset off_obj){
		int offset = off_obj.getValue();
		
		int ret = Converter.getS8(r[offset]);
		
		off_obj.increment(1);
		
		return ret;
	}	
	
	
	
	/*
	 * Write the lower 8 bits of 'value' into 'r' at 'offset'
	 */
	public static void setU8(int value, byte[] r, int offset){
		r[offset] = (byte)(value & 0xFF);
	}
	
	
	
	/*
	 * Write the lower 8 bits of 's' into 'b' at 'off'
	 * Increment offset by 1
	 */
	public static void setU8(int s, byte[] b, Offset off){
		Converter.setU8(s, b, off.getValue());
		
		off.increment(1);
	}
	
	
	
	/*
	 * Converts a boolean into a single byte and write to 'r' at 'offset'
	 */
	public static void setU8(boolean value, byte[] r, int offset){
		if(value)
			r[offset] = (byte)1;
		else
			r[offset] = (byte)0;
	}
	
	
	
	/*
	 * Write an 8bit integer 'value' into a byte array 'r' at offset 'offset'
	 */
	public static void setS8(int value, byte[] r, int offset){
		r[offset] = (byte)value;
	}
	
	
	
	/*
	 * Write an 8bit integer 'value' into a byte array 'r' at offset 'offset'
	 * Increments 'offset' by 1 byte (8 bit)
	 */
	public static void setS8(int value, byte[] b, Offset off){
		Converter.setS8(value, b, off.getValue());
		
		off.increment(1);
	}


	/*
	 * Read a string from a byte array at an offset
	 */
	public static String getString(byte[] r, Offset off_obj, int maxlength){
		// Reads a fixed-width field of maxlength bytes. Reading stops at the first byte below 10
		// or above 126 (a 0 terminator, tab or non-ASCII). The offset still always advances by the
		// full maxlength.
		String s = "";
		int ch;
		
		for(int i=0; i < maxlength; i++){
			ch = r[off_obj.getValue() + i] & 0xFF;
			
			if(ch < 10 || ch > 126){
				break;
			}else{
				s += (char)ch;
			}
		}
		
		off_obj.increment(maxlength);
		
		return s;
	}
	
	
	
	/*
	 * Read a string from a byte array at an offset
	 */
	public static String getString(byte[] r, int offset, int maxlength){
		return Converter.getString(r, new Offset(offset), maxlength);
	}
	
	
	
	/*
	 * Write a string into a byte array at an offset
	 */
	public static void setString(String str, byte[] bytearray, Offset off_obj, int maxlength){
		// Writes at most maxlength - 1 bytes followed by a 0 terminator. Bytes after the
		// terminator are left as they were, and the offset advances by maxlength. For example,
		// "ABC" with maxlength 3 stores 'A', 'B', 0. The terminator is always written, so
		// maxlength must be at least 1.
		int i = 0;
		int len = str.length();
		
		while((i < (len)) && (i < (maxlength-1))){
			bytearray[off_obj.getValue() + i] = str.getBytes()[i];
			i++;
		}
		
		bytearray[off_obj.getValue() + i] = 0;
		
		off_obj.increment(maxlength);
	}
	
	
	
	/*
	 * Write a string into a byte array at an offset
	 */
	public static void setString(String str, byte[] bytearray, int offset, int maxlength){
		Converter.setString(str, bytearray, new Offset(offset), maxlength);
	}
	
	
	
	/**
	 * Any nonzero byte is true.
	 */
	public static boolean getBool(byte b){
		boolean ret;
		
		if(b == 0)
			ret = false;
		else
			ret = true;
		
		return ret;
	}
	
	
	
	/*
	 * Read a boolean byte at an offset
	 */
	public static boolean getBool(byte[] r, Offset off){
		boolean ret;
		
		if(Converter.getU8(r, off) == 0)
			ret = false;
		else
			ret = true;
		
		return ret;
	}
	
	
	
	/*
	 * write boolean value into a boolean byte at an offset
	 */
	public static void setBool(boolean value, byte[] r, Offset off){
		Converter.setU8(value ? 1 : 0, r, off);
	}
	
	
	
	/*
	 * write boolean value into a boolean byte at an offset
	 */
	public static void setBool(boolean value, byte[] r, int off){
		Converter.setU8(value ? 1 : 0, r, off);
	}
	
	
	
	/*
	 * Convert an unsigned, 16bit integer into an array of 2 bytes 
	 */
	public static byte[] getU16Bytes(int n){
		byte[] ret = new byte[2];
		
		ret[0] = (byte)(n & 0xFF);
		ret[1] = (byte)((n >> 8) & 0xFF);
		
		return ret;
	}
	
	
	
	/*
	 * Read an unsigned 32bit integer from a file
	 */
	public static long getU32FromFile(FileInputStream reader){
		// At end of stream read() returns -1, which the mask turns into 0xFF. On an IOException
		// the value built so far is returned.
		long value = 0;
		
		try{
	        value  = reader.read() & 0xff;
	        value += (reader.read() & 0xff) << 8;
	        value += (reader.read() & 0xff) << 16;
	        value += (long)(reader.read() & 0xff) << 24;
		}catch (IOException e){
		}
		
		return value;
	}
	
	
	
	/*
	 * Read an signed 64bit integer from a file
	 */
	public static long getS64FromFile(FileInputStream reader){
		long value = 0;
		
		try{
			value = reader.read() & 0xFF;
			value += (reader.read() & 0xFF) << 8;
			value += (reader.read() & 0xFF) << 16;
			value += (long)(reader.read() & 0xFF) << 24;
			value += (long)(reader.read() & 0xFF) << 32;
			value += (long)(reader.read() & 0xFF) << 40;
			value += (long)(reader.read() & 0xFF) << 48;
			value += (long)(reader.read() & 0xFF) << 56;
		}catch(IOException e){
		}
		
		return value;
	}
	
	
	
	/*
	 * Convert seconds into format 
	 *   d days h hours m minutes s seconds
	 */
	public static String getStringTimeFromSeconds(long seconds){
		// For example, 90061 seconds gives "1d 1h 1m 1s ", with a trailing space.
		long sec, min, hours, days;
		
		sec   = seconds % 60;
		min   = (seconds / 60) % 60;
		hours = (seconds / (60*60)) % 24;
		days  = (seconds / (60*60*24));
		
		return days + "d " + hours + "h " + min + "m " + sec + "s ";
	}		
	
	
	
	/*
	 * Convert Celsius to Fahrenheit value
	 */
	public static double celsiusToFahreneit(double d){
		// 1.8 is 9/5, so 100 gives 212 and fahreneitToCelsius(212) gives 100.
		return 1.8 * d + 32;
	}
	
	
	
	/*
	 * Convert Fahrenheit to Celsius value
	 */
	public static double fahreneitToCelsius(double d){
		return (d - 32) / 1.8;
	}
	
	
	
	/*
	 * Converts a byte array at offset for len bytes into a hex string
	 * '0x...'
	 */
	public static String u8ArrayToHexString(byte[] s, int off, int len){
		
		// The result starts and ends with a space, and a null or empty array or an offset past the
		// end gives just " ". For example, {0x01, 0xAB} gives " 0x01, 0xAB ".
		String ret = " ";
		
		if((s == null) || (s.length == 0) || (off >= s.length))
			return ret;
		
		// The checks above cover these conditions too.
		if(s.length == 0)
			return ret;
		
		if(off >= s.length)
			return ret;
		
		// the first element is always printed
		for(int i=0; ; ){
			ret += String.format("0x%02X", s[i + off]);
			i++;
			
			// Stops at len elements or at the end of the array, whichever comes first. The first
			// element is printed even when len is 0 or less.
			if((i >= (s.length - off)) || (i >= len))
				break;
			
			ret += ", ";
		}
		ret += " ";
		
		return ret;
	}
	
	
	
	/*
	 * Converts a byte array into a string
	 * '0x..'
	 */
	public static String u8ArrayToHexString(byte[] s, int off){
		return u8ArrayToHexString(s, off, s.length - off);
	}
	
	
	
	/*
	 * Converts an array of unsigned 16bit integers into a hex string
	 * '0x...'
	 */
	public static String u16ArrayToHexString(int[] s, int off, int len){
		String ret = " ";
		
		if((s == null) || (s.length == 0) || (off >= s.length))
			return ret;
		
		if(s.length == 0)
			return ret;
		
		if(off >= s.length)
			return ret;
		
		// the first element is always printed
		for(int i=0; ; ){
			ret += String.format("0x%04X", s[i + off]);
			i++;
			
			if((i >= (s.length - off)) || (i >= len))
				break;
			
			ret += ", ";
		}
		ret += " ";
		
		return ret;
	}
	
	
	/*
	 * Converts an array of unsigned 16bit integers into a hex string
	 * '0x...'
	 */
	public static String u16ArrayToHexString(int[] s, int off){
		return u16ArrayToHexString(s, off, s.length - off);
	}
	
	
	
	/*
	 * Reads a file and returns an array of bytes
	 */
	public static byte[] getByteArrayFromFile(File file){
		// Returns null when the file cannot be opened.
		InputStream in;
		
		try{
			in = new FileInputStream(file);
			
			return getByteArrayFromStream(in);
		}catch(FileNotFoundException e){
			return null;
		}
	}
	
	
	
	/*
	 * Read from an inputstream and convert to a byte array
	 */
	public static byte[] getByteArrayFromStream(InputStream inputStream){
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		byte[] buffer = new byte[16384];
		int nRead;
		
		try{
			while ((nRead = inputStream.read(buffer, 0, buffer.length)) != -1){
				out.write(buffer, 0, nRead);
			}
			out.flush();
			
			inputStream.close();
		}catch(IOException e){
			return null;
		}
		
		return out.toByteArray();
	}
	
	
	
	/*
	 * Converts intel hex into an array of bytes (binary)
	 * startAddr to endAddr
	 */
	public static byte[] intelHexToByteArray(InputStream in, long start_addr, long end_addr){
		// Each line must be a record laid out as start character, two hex digits of length, four
		// of address, two of type, then two hex digits per data byte. Other record types are
		// ignored.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		Vector<Byte> data = new Vector<Byte>();
		String record;
		int len, addr, atype;
		int addr_high = 0;
		int addr_seg = 0;
		
		try{
			while((record = reader.readLine()) != null){
				addr  = Integer.parseInt(record.substring(3, 7), 16);
				len   = Integer.parseInt(record.substring(1, 3), 16);
				atype = Integer.parseInt(record.substring(7, 9), 16);
				
				switch(atype){
				
				case 00: /* Data record */
					// Extended segment (type 02) and linear (type 04) bases are both added to the
					// 16-bit record address.
					addr = addr + addr_high + addr_seg;
					
					// A positive start_addr rebases output so that start_addr becomes index 0. For
					// example, a record at 0x8010 with start 0x8000 is written at index 0x10.
					if(start_addr > 0)
						addr = (int)(addr - start_addr);
					
					for(int i=0; i<len; i++){
						// addr is already rebased, so the limit is also relative. With start
						// 0x8000 and end 0x9000, at most 0x1000 bytes are kept, and bytes at or
						// past end_addr are dropped.
						if((end_addr > 0) && (addr + i >= end_addr - Math.max(start_addr, 0)))
							break;
						
						// The Vector grows to fit out-of-order records. Slots never written stay
						// null.
						if(data.size() < (addr + i + 1))
							data.setSize((addr + i + 1));
						
						data.set(addr + i, (byte)(Integer.parseInt(record.substring(
								9 + i * 2, 11 + i * 2), 16)));
					}
					break;
					
				case 02: /* Extended Segment Address Record */
					addr_seg = Integer.parseInt(record.substring(9, 13), 16);
					addr_seg = addr_seg << 4;
					break;
					
				case 04: /* Extended Linear Address Record */
					addr_high = Integer.parseInt(record.substring(9, 13), 16);
					addr_high = addr_high << 16;
					break;
				}
			}
		}catch(IOException e){
			// On a read error the bytes gathered so far are still returned.
			e.printStackTrace();
		}
		
		byte[] buf = new byte[data.size()];
		Byte b;
		
		for(int i=0; i<buf.length; i++){
			b = data.get(i);
			
			// Gaps between records become 0xFF.
			if(b == null)
				buf[i] = (byte)0xFF;
			else
				buf[i] = b;
		}
		
		return buf;
	}
	
	
	
	public static byte[] compress(byte[] s){
		return compress(s, 0, s.length);
	}
	
	
	
	/*
	 * Compresses a byte array
	 */
	public static byte[] compress(byte[] s, int offset, int s_len){
		// Produces zlib-format output at the highest compression level, which decompress reads
		// back.
		final Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
		d.setInput(s, offset, s_len);
		
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(s_len);
		
		try{
			// finish() must come before the loop, or finished() never turns true and deflate keeps
			// returning without draining all input.
			d.finish();
			final byte[] buffer = new byte[1024];
			
			while(!d.finished()){
				final int count = d.deflate(buffer);
				outputStream.write(buffer, 0, count);
			}
			
			outputStream.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		
		return outputStream.toByteArray();
	}
	
	
	
	public static byte[] decompress(byte[] s){
		return decompress(s, 0, s.length);
	}
	
	
	
	/*
	 * Decompress a deflated byte array
	 * null when the data is cut off or corrupt
	 */
	public static byte[] decompress(byte[] s, int offset, int s_len){
		final Inflater d = new Inflater();
		d.setInput(s, offset, s_len);
		
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(s_len);
		
		try{
			final byte[] buffer = new byte[1024];
			
			while(!d.finished()){
				final int count = d.inflate(buffer);
				// No output with all input consumed means the stream ended before its end marker.
				// Without this check the loop would never end.
				if((count == 0) && d.needsInput())
					throw new DataFormatException("Compressed data cut off");
				outputStream.write(buffer, 0, count);
			}
			
			outputStream.close();
		}catch(IOException | DataFormatException e){
			e.printStackTrace();
			return null;
		}
		
		return outputStream.toByteArray();
	}
	
	
	
	/*
	 * Convert 32bit integer into a hex value string
	 * 0x...
	 */
	public static String u32ToHexString(long value){
		return String.format("0x%08X", value);
	}
	
	
	
	/*
	 * Convert 16bit integer into a hex value string
	 * 0x..
	 */
	public static String u16ToHexString(int value){
		return String.format("0x%04X", value);
	}
	
	
	
	/*
	 * Convert 8bit integer into a hex value string
	 * 0x..
	 */
	public static String u8ToHexString(int value){
		return String.format("0x%02X", value);
	}
	
	
	
	/*
	 * Read a bit-field of boolean values from a byte array at an offset
	 */
	public static void getBoolBitfield(boolean[] b, byte[] r, Offset offset){
		// Bit i is read from byte i / 8 at bit i % 8, lowest bit first. The offset advances by one
		// per started byte, so 10 booleans use 2 bytes and an empty array uses none.
		for(int i=0; i<b.length; i++){
			int bit_idx = i % 8;
			
			b[i] = (r[offset.getValue()] & (1 << bit_idx)) != 0;
			
			if(bit_idx == 7)
				offset.increment(1);
		}
		
		// Advances past the last, partly filled byte, which the loop only skips after bit 7.
		if((b.length % 8) != 0)
			offset.increment(1);
	}
	
	
	
	/*
	 * Write a bit-field of boolean values to a byte array offset 'offset'
	 */
	public static void setBoolBitfield(boolean[] b, byte[] r, Offset offset){
		for(int i=0; i<b.length; i++){
			int bit_idx = i % 8;
			
			// Each byte is cleared when its first bit is written, so unused high bits of the last
			// byte end up 0.
			if(bit_idx == 0)
				r[offset.getValue()] = 0;
			
			if(b[i])
				r[offset.getValue()] |= 1 << bit_idx;
			
			if(bit_idx == 7)
				offset.increment(1);
		}
		
		if((b.length % 8) != 0)
			offset.increment(1);
		
	}



	public static String inputStreamToString(InputStream is){
		if(is == null)
			return "";
		
		// "\\A" matches only at the start of input, so the one token is the whole stream. An empty
		// stream gives "". Closing the Scanner also closes the stream.
		Scanner s = new Scanner(is).useDelimiter("\\A");
		
		String ret =  s.hasNext() ? s.next() : "";
		
		s.close();
		
		return ret;

	}



	public static String getFileNameFromPath(String file_path){
		int idx = file_path.lastIndexOf('/');

		// Backslash is only looked for when the path has no '/'.
		if(idx < 0)
			idx = file_path.lastIndexOf('\\');

		// idx > 0 leaves a path whose only separator is at index 0 unchanged, so "/a" stays "/a".
		// For example, "dir/file.txt" gives "file.txt".
		if(idx > 0)
			file_path = file_path.substring(idx + 1);

		return file_path;
	}



	/**
	 * Fills size bytes starting at the offset, then advances the offset past them.
	 */
	public static void fillBuffer(byte b_val, byte[] buffer, Offset offset, int size){
		Arrays.fill(buffer, offset.getValue(), offset.getValue() + size, b_val);

		offset.increment(size);
	}
	
	
	
	/*
	 * Returns a byte-array as base64-encoded string
	 */
	public static String toBase64(byte[] data){
		return Base64.getEncoder().encodeToString(data);
	}
	
	
	
	/*
	 * Returns a base64 encoded byte array as byte-array
	 */
	public static byte[] fromBase64(String str){
		return Base64.getDecoder().decode(str);
	}
}
