/*
 * Converts an object graph to indented, JSON-like text by reflection and reads such text back into
 * objects the caller already holds. Writing walks each non-final declared field, picks a writer by
 * field type and appends `"name": value,`, recursing into nested objects and collections and
 * dropping the trailing comma before each block closes. Reading first strips whitespace, then a
 * Reader cursor is moved forward by readObject, readArray and parseValue, which set matching
 * fields in place. mIndent is shared by all the recursive steps and reset at each top-level call.
 */
package com.pelderen.lib;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.logging.Logger;

/* ----------------NOTES--------------------
 * For arrays, if an object is T - getClass(), the array should have a public method by the name of "getGenericTypeString" such that:
 * "public String getGenericTypeString() {return T.class.getGenericSuperclass().toString();}"
 * where T is the generic type of the object. In other words, the method should include the generic type of the object.
 * For enums, there should be a public method called "getEnumClass" such that:
 * "public Class<?> getEnumClass() {return T.class;}"
 */

public class Serializer
{
	/**
	 * Grows by two spaces on entering an object or array and shrinks by two on leaving; reading
	 * keeps it in step but never outputs it.
	 */
	private String mIndent = "";
	private static final Logger LOGGER = Logger.getLogger("global");

	public byte[] toByteArray(Object obj)
	{
		mIndent = "";  		//reset indentation
		StringBuilder sb = new StringBuilder();
		// obj must be non-null because getClass is called on it; a top-level collection becomes a
		// bracketed list and anything else becomes a braced object.
		if (Collection.class.isAssignableFrom(obj.getClass()))
			writeArray(sb, obj, "");
		else
			writeObject(sb, obj, "");

		if (sb.charAt(sb.length()-1) == ',')
			sb.deleteCharAt(sb.length()-1); //erase last extra comma

		// Uses the platform default charset, while createTrimmedString maps each byte back to one
		// char when reading.
		return sb.toString().getBytes();
	}

	public byte[] toZippedByteArray(Object obj)
	{
		byte[] array = toByteArray(obj);
		return Converter.compress(array);
	}

	public String toMinimizedString(Object obj)
	{
		byte[] array = toByteArray(obj);
		// Keeps quotes but drops CR, LF and spaces outside quotes, e.g. `"a b": 1` becomes `"a
		// b":1`.
		return createTrimmedString(array, 0, array.length, true);
	}
	
	/**
	 * An empty objName marks a top-level object or list element: no key and no leading line break
	 * are written, because writeArray supplies the break itself.
	 */
	private void writeObject(StringBuilder sb, Object obj, String objName)
	{
		if (objName.length() > 0)
			sb.append("\r\n" + mIndent + "\"" + objName + "\": {");
		else
			sb.append(mIndent + "{");
		
		mIndent += "  ";
		Class<?> cls = obj.getClass();
		// Only fields declared on this class are visited, not inherited ones.
		for (Field field : cls.getDeclaredFields())
		{
			// readObject skips final fields too, so writing and reading cover the same fields.
			if (Modifier.isFinal(field.getModifiers()))
				continue; //skip final fields (not interested)
			
			//check what type the class is
			Class<?> fieldCls = field.getType();
			boolean isArray     = Collection.class.isAssignableFrom(fieldCls);
			boolean isString    = String.class.isAssignableFrom(fieldCls);
			boolean isNumber    = Number.class.isAssignableFrom(fieldCls);
			boolean isBoolean   = Boolean.class.isAssignableFrom(fieldCls);
			boolean isEnum      = Enum.class.isAssignableFrom(fieldCls);
			boolean isClass     = Object.class.isAssignableFrom(fieldCls);
			boolean isPrimitive = fieldCls.isPrimitive();
			
			try
			{
				Object subObj = null;				
				// Required so that private fields can be read.
				field.setAccessible(true);
				subObj = field.get(obj);
				if (subObj == null)
					continue; //a null field is left out: the reader keeps its own value
				
				String newObjName = field.getName();
				
				// Order matters: isClass is true for every reference type, so it must come after
				// the specific kinds, while primitive field types fail it and fall through to
				// isPrimitive, where field.get has boxed the value (an int 5 prints as 5).
				if (isArray)
					writeArray(sb, subObj, newObjName);
				else if (isString)
					writeString(sb, subObj, newObjName);
				else if (isNumber)
					writeNumber(sb, subObj, newObjName);
				else if (isBoolean)
					writeBoolean(sb, subObj, newObjName);
				else if (isEnum)
					writeEnum(sb, subObj, newObjName);
				else if (isClass)
					writeObject(sb, subObj, newObjName);
				else if (isPrimitive)
					writePrimitive(sb, subObj, newObjName);
			}
			catch (IllegalArgumentException | IllegalAccessException e)
			{
				// A failing field is printed and left out, and the remaining fields are still
				// written.
				e.printStackTrace();
			}
		}
		
		// With no fields written the last char is `{`, so nothing is removed and the block is
		// empty.
		if (sb.charAt(sb.length()-1) == ',')
			sb.deleteCharAt(sb.length()-1); //erase last extra comma
		
		// Undoes the two spaces added on entry, so the closing brace lines up with the opening
		// one.
		mIndent = mIndent.substring(0, mIndent.length()-2);
		sb.append("\r\n" + mIndent + "},");
	}
	
	private void writeBoolean(StringBuilder sb, Object obj, String objName)
	{
		sb.append("\r\n" + mIndent + "\"" + objName + "\": " + obj + ",");
	}
	
	private void writeEnum(StringBuilder sb, Object obj, String objName)
	{
		Enum<?> e = (Enum<?>) obj;
		// Written by name() without quotes; readEnum passes the same name to Enum.valueOf.
		sb.append("\r\n" + mIndent + "\"" + objName + "\": " + e.name() + ",");
	}
	
	private void writeNumber(StringBuilder sb, Object obj, String objName)
	{
		sb.append("\r\n" + mIndent + "\"" + objName + "\": " + obj + ",");
	}
	
	private void writeString(StringBuilder sb, Object obj, String objName)
	{
		// parseValue drops these quotes again when reading.
		sb.append("\r\n" + mIndent + "\"" + objName + "\": \"" + obj + "\",");
	}

	/**
	 * Every element goes through writeObject, so elements are always written as field blocks, e.g.
	 * two items give `[`, two `{...},` blocks and `]`.
	 */
	private void writeArray(StringBuilder sb, Object obj, String objName)
	{
		if (objName.length() > 0)
			sb.append("\r\n" + mIndent + "\"" + objName + "\": [");
		else
			sb.append(mIndent + "[");
		
		mIndent += "  ";
		Collection<?> array = (Collection<?>) obj;
		for (Object arrayObj : array)
		{
			sb.append("\r\n");
			writeObject(sb, arrayObj, "");
		}
		
		if (sb.charAt(sb.length()-1) == ',')
			sb.deleteCharAt(sb.length()-1); //erase last extra comma
		
		mIndent = mIndent.substring(0, mIndent.length()-2);
		sb.append("\r\n" + mIndent + "],");
	}
	
	private void writePrimitive(StringBuilder sb, Object obj, String objName)
	{
		sb.append("\r\n" + mIndent + "\"" + objName + "\": " + obj + ",");
	}

	/**
	 * Cursor over the trimmed text; mIndex is the next unread position, and reading past the end
	 * throws StringIndexOutOfBoundsException.
	 */
	private class Reader
	{
		private String mString = "";
		private int mIndex = 0;

		private Reader(String str)
		{
			mString = str;
		}

		private char getNextChar()
		{
			char ch = mString.charAt(mIndex);
			mIndex++;
			return ch;
		}

		private char peekNextChar()
		{
			return mString.charAt(mIndex);
		}

		/**
		 * A negative count puts characters back, as parseValue and the unknown-field skip do.
		 */
		private void shiftPointer(int chars)
		{
			mIndex += chars;
		}

		public String toString()
		{
			String str = mString.substring(mIndex); //the indexes until the current mIndex is disregarded
			return str;
		}
	}

	public boolean fromByteArray(Object objToSet, byte[] bytes)
	{
		return fromByteArray(objToSet, bytes, 0, bytes.length);
	}

	public boolean fromByteArray(Object objToSet, byte[] bytes, int offset, int length)
	{
		mIndent = "";  //reset indentation

		// Parsing depends on the text having no whitespace between tokens; only spaces inside
		// quotes survive.
		Reader reader = new Reader(createTrimmedString(bytes, offset, length, true));
		try
		{
			// Erasure hides the element type at run time, so it comes from getGenericTypeString,
			// e.g. `java.util.ArrayList<com.x.Item>` yields `com.x.Item`.
			if (Collection.class.isAssignableFrom(objToSet.getClass()))
			{
				try
				{
					Method method = objToSet.getClass().getMethod("getGenericTypeString");
				    method.setAccessible(true);
				    Object str = method.invoke(objToSet);
					readArray((Collection<?>) objToSet, getGenericTypeName((String)str), reader);
				}
				catch (NoSuchMethodException | SecurityException | InvocationTargetException e)
				{
					LOGGER.warning("Missing function \"public String getGenericTypeString() {return getClass().getGenericSuperclass().toString();})\" on array");
					e.printStackTrace();
				}
			}
			else
				readObject(objToSet, reader);
		}
		catch (IOException | IllegalAccessException | IllegalArgumentException e)
		{
			e.printStackTrace();
			return false;
		}
		// Also reached when getGenericTypeString is missing, because that case is only logged
		// inside.
		return true;
	}

	public boolean fromZippedByteArray(Object objToSet, Class<?> cls, byte[] bytes)
	{
		byte[] array = Converter.decompress(bytes);
		// A null result from Converter.decompress yields false without parsing.
		return (array != null) && fromByteArray(objToSet, array);
	}

	public boolean fromZippedByteArray(Object objToSet, byte[] bytes, int offset, int length)
	{
		byte[] array = Converter.decompress(bytes, offset, length);
		return (array != null) && fromByteArray(objToSet, array);
	}

	/**
	 * Casts each byte to one char and drops CR and LF everywhere but spaces only outside quotes;
	 * e.g. `"a b": 1,\r\n` becomes `"a b":1,`.
	 */
	private String createTrimmedString(byte[] array, int offset, int length, boolean leaveQuotations)
	{
		boolean isInQuotation = false;
		String trimmedString = "";
		for (int index = 0; index < length; index++)
		{
			char ch = (char)array[offset+index];
			if (ch == '"')
			{
				if (leaveQuotations)
					trimmedString += ch;
				isInQuotation = !isInQuotation;
				continue;
			}
			if ((ch == ' ' && !isInQuotation) || ch == '\r' || ch == '\n')
				continue;
			trimmedString += ch;
		}
		return trimmedString;
	}

	/**
	 * Nested object and collection fields are filled in place, so they must already hold an
	 * instance; the loop ends at this object's closing brace.
	 */
	void readObject(Object objToSet, Reader reader) throws IOException, IllegalAccessException, IllegalArgumentException
	{
		mIndent += "  ";
		Class<?> cls = objToSet.getClass();
		while (true)
		{
			String fieldStr = "";
			boolean isArray = false;
			boolean isPrimitive = false;
			boolean isObject = false;

			// The key is every char before ':', which can include a leading `{` or `,` from the
			// previous token; trimName removes these.
			while (true)
			{
				char ch = reader.getNextChar();
				if (ch == ':')
				{
					// Peeked, not consumed, so readArray and readObject still see the opening
					// bracket.
					ch = reader.peekNextChar();
					if (ch == '[')
						isArray = true;
					else if (ch == '{')
						isObject = true;
					else
						isPrimitive = true;
					break;
				}
				else if (ch == '}')
				{
					// A `}` met while looking for a key ends this object, including one that
					// parseValue put back.
					mIndent = mIndent.substring(0, mIndent.length()-2);
					return;
				}
				fieldStr += ch;
			}

			fieldStr = trimName(fieldStr);
			boolean foundField = false;

			for (Field field: cls.getDeclaredFields())
			{
				// Keys match field names exactly, and final fields are ignored as in writeObject.
				if (field.getName().compareTo(fieldStr) == 0 && !Modifier.isFinal(field.getModifiers()))
				{
					//check what type the class is
					Class<?> fieldCls = field.getType();
					boolean isArrayClass = Collection.class.isAssignableFrom(fieldCls);
					boolean isStringClass = String.class.isAssignableFrom(fieldCls);
					boolean isNumberClass = Number.class.isAssignableFrom(fieldCls);
					boolean isBooleanClass = Boolean.class.isAssignableFrom(fieldCls);
					boolean isEnumClass = Enum.class.isAssignableFrom(fieldCls);
					boolean isClassObject = Object.class.isAssignableFrom(fieldCls);
					boolean isPrimitiveClass = fieldCls.isPrimitive();

					field.setAccessible(true);
					// The field's declared type and the shape of the value after ':' must agree;
					// each mismatch is only logged.
					if (isPrimitiveClass && isPrimitive)
						readPrimitive(objToSet, reader, field, fieldCls);
					else if (isPrimitiveClass && !isPrimitive)
					{
						LOGGER.info("Not a primitive");
					}
					else if (isNumberClass && isPrimitive)
					{
						// Only these four boxed types are mapped; each is parsed as the matching
						// primitive, and field.set stores the boxed result.
						if (Integer.class.equals(fieldCls))
							readPrimitive(objToSet, reader, field, int.class);
						if (Long.class.equals(fieldCls))
							readPrimitive(objToSet, reader, field, long.class);
						if (Float.class.equals(fieldCls))
							readPrimitive(objToSet, reader, field, float.class);
						if (Double.class.equals(fieldCls))
							readPrimitive(objToSet, reader, field, double.class);
					}
					else if (isNumberClass && !isPrimitive)
					{
						LOGGER.info("Not a number");
					}
					else if (isStringClass)
						readString(objToSet, reader, field, fieldCls);
					else if (isArrayClass && isArray)
						readArray((Collection<?>) field.get(objToSet), getGenericTypeName(field.getGenericType().toString()), reader);
					else if (isArrayClass && !isArray)
					{
						LOGGER.info("Not an array");
					}
					else if (isBooleanClass)
						readPrimitive(objToSet, reader, field, boolean.class);
					else if (isEnumClass)
						readEnum(objToSet, reader, field, fieldCls);
					else if (isClassObject)
					{
						// Recursion fills the instance already stored in the field.
						if (isObject)
							readObject(field.get(objToSet), reader);
						else
						{
							LOGGER.info("Not an object");
						}
					}

					foundField = true;
					break; //found field
				}
			}
			// Unknown keys are logged and their value skipped according to its first char.
			if (!foundField)
			{
				LOGGER.info("Could not find " + cls + " field " + fieldStr);
				char ch = reader.getNextChar(); //move pointer to first array/object char
				int count = 0;
				boolean isInQuotation = false;
				if (ch == '{')
				{
					// Counts nesting with braces in quotes ignored; `{"x":{"y":1}}` gives 1, 2, 1,
					// 0 and stops after the last brace.
					count = 1;
					do
					{
						ch = reader.getNextChar();
						if (ch == '"')
							isInQuotation = !isInQuotation;
						else if (ch == '{' && !isInQuotation)
							count++;
						else if (ch == '}' && !isInQuotation)
							count--;
					} while (count > 0);
				}
				else if (ch == '[')
				{
					count = 1;
					do
					{
						ch = reader.getNextChar();
						if (ch == '"')
							isInQuotation = !isInQuotation;
						else if (ch == '[' && !isInQuotation)
							count++;
						else if (ch == ']' && !isInQuotation)
							count--;
					} while (count > 0);
				}
				else
				{
					// Puts back the first char so parseValue reads the whole plain value.
					reader.shiftPointer(-1);
					parseValue(reader); //skip a plain value up to its comma
				}

				// After a skipped object or array the comma is still unread; parseValue has
				// already consumed it.
				ch = reader.peekNextChar();
				if (ch == ',')
					reader.getNextChar(); //move pointer past the comma
			}
		}
	}

	/**
	 * Returns the text between the first '<' and the first '>', e.g. `java.util.List<com.a.B>`
	 * gives `com.a.B`.
	 */
	private String getGenericTypeName(String generic)
	{
		String type = generic;
		type = type.substring(type.indexOf('<')+1);
		type = type.substring(0, type.indexOf('>'));
		return type;
	}
	
	/**
	 * For `[{..},{..}]` the char read per loop is `{` for the first element and `,` for the rest;
	 * readObject copes with the leftover `{` through trimName. `[]` returns at once, and new
	 * elements are appended to what the collection already holds.
	 */
	void readArray(Collection<?> array, String className, Reader reader) throws IOException, IllegalAccessException, IllegalArgumentException
	{
		char ch = reader.getNextChar(); //find where the array starts ('[')
		if (ch != '[')
			return;

		mIndent += "  ";
		while (true)
		{
			ch = reader.getNextChar();
			if (ch == ']')
			{
				mIndent = mIndent.substring(0, mIndent.length()-2);
				return;
			}

			try
			{
				// className needs a no-argument constructor, and each element is built as an
				// object from its fields, as writeArray wrote it.
				Object newArrayObject = Class.forName(className).getDeclaredConstructor().newInstance();
				// A Collection<?> cannot take add(Object) at compile time, so add is called by
				// reflection.
				Method addMethod = Collection.class.getDeclaredMethod("add", Object.class);
				addMethod.invoke(array, newArrayObject);
				// The element is added first and then filled in place by readObject.
				readObject(newArrayObject, reader);	
			}
			catch (ClassNotFoundException | InstantiationException | NoSuchMethodException | InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Strips the structure chars around a key, e.g. `,{"name"` becomes `name`.
	 */
	private String trimName(String name)
	{
		String trimmedString = "";
		for (char ch: name.toCharArray())
		{
			if (ch == '{' || ch == ' ' || ch == '\r' || ch == '\n' || ch == '"' || ch == ',')
				continue;
			trimmedString += ch;
		}
		return trimmedString;
	}

	/**
	 * Returns the value without quotes; a ',' ends it and is consumed, while '}' or ']' ends it
	 * and is put back, e.g. `"a,b"},` returns `a,b` with the cursor on '}'.
	 */
	private String parseValue(Reader reader)
	{
		String value = "";
		boolean isInQuotation = false;
		while (true)
		{
			char ch = reader.getNextChar();
			if (ch == '}' && !isInQuotation)
			{
				reader.shiftPointer(-1); //restore pointer location for next iteration
				break;
			}
			else if (ch == ']' && !isInQuotation)
			{
				reader.shiftPointer(-1); //restore pointer location for next iteration
				break;
			}
			else if (ch == ',' && !isInQuotation)
				break;
			else if (ch == '"')
			{
				isInQuotation = !isInQuotation; //a string's commas and brackets are its own
				continue;
			}
			value += ch;
		}
		return value;
	}

	private void readPrimitive(Object objToSet, Reader reader, Field field, Class<?> cls) throws IOException, IllegalAccessException, IllegalArgumentException
	{
		String value = parseValue(reader);
		int radix = 10;
		
		// Hex applies only to short, int and long; `0x1F` gives 31. Byte, float and double are
		// parsed as decimal.
		if (value.startsWith("0x"))
		{
			radix = 16;
			value = value.substring(2); //cut away the 0x-fix
		}
		
		if (boolean.class.equals(cls))
			field.set(objToSet, Boolean.valueOf(value));
		else if (byte.class.equals(cls))
			field.set(objToSet, Byte.valueOf(value));
		else if (char.class.equals(cls))
			field.set(objToSet, value.charAt(0)); //value is a character (only 1 char long)
		else if (short.class.equals(cls))
			field.set(objToSet, Short.parseShort(value, radix));
		else if (int.class.equals(cls))
			field.set(objToSet, Integer.parseInt(value, radix));
		else if (long.class.equals(cls))
			field.set(objToSet, Long.parseLong(value, radix));
		else if (float.class.equals(cls))
			field.set(objToSet, Float.valueOf(value));
		else if (double.class.equals(cls))
			field.set(objToSet, Double.valueOf(value));
	}

	private void readEnum(Object objToSet, Reader reader, Field field, Class<?> cls) throws IOException, IllegalAccessException, IllegalArgumentException
	{
		String value = parseValue(reader);
		try
		{
			// A generic field erases to Enum, so this lookup can fail; the catch then asks the
			// owner for getEnumClass.
			Class<Enum> enumClass = (Class<Enum>) field.getType();
			Enum<?> enm = Enum.valueOf(enumClass, value);
			field.set(objToSet, enm);			
		}
		catch (Exception e)
		{
			try
			{
				Method method = objToSet.getClass().getMethod("getEnumClass");
				method.setAccessible(true);
				Class<Enum> enumClass = (Class<Enum>) method.invoke(objToSet);
				// An unknown name throws IllegalArgumentException here, which reaches
				// fromByteArray and makes it return false.
				Enum<?> enm = Enum.valueOf(enumClass, value);
				field.set(objToSet, enm);
			}
			catch (NoSuchMethodException | SecurityException | InvocationTargetException e2)
			{
				LOGGER.warning("Missing function \"public String getEnumTypeString() {return getClass().getGenericSuperclass().toString();})\" on array");
				e2.printStackTrace();
			}
		}
	}

	private void readString(Object objToSet, Reader reader, Field field, Class<?> cls) throws IOException, IllegalAccessException, IllegalArgumentException
	{
		// parseValue has already removed the quotes, so `""` gives an empty string.
		String value = parseValue(reader);
		field.set(objToSet, value);
	}
}
