/*
 * Parses a comma-separated table of Modbus field definitions, one per line, into ModbusField
 * objects and indexes them by address and by lower-cased name. Each constructor wraps its source
 * in a Reader and passes it to loadFields, which fills the field list and both maps once. After
 * that, the getters and lookups only read those maps.
 */
package com.ixnorel.lib.modbus.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ModbusTableLoader
{
	/**
	 * Keyed by address, so a later line with the same address replaces the earlier entry with no
	 * warning, while mFields keeps both.
	 */
	private TreeMap<Integer, ModbusField> mMapAddresses;
	/**
	 * Keys are lower-cased names, and only FIELD-type entries are added, which makes
	 * getFieldFromName case-insensitive.
	 */
	private TreeMap<String, ModbusField> mMapNames;
	private List<ModbusField> mFields=new ArrayList<ModbusField>();
				
	public ModbusTableLoader(InputStreamReader isr){loadFields(isr);}
	public ModbusTableLoader(InputStream is){InputStreamReader isr=new InputStreamReader(is);loadFields(isr);}
	public ModbusTableLoader(File f) throws FileNotFoundException{FileReader isr=new FileReader(f);loadFields(isr);}

	private void loadFields(Reader isr)
	{
		mMapAddresses = new TreeMap<Integer, ModbusField>();
		mMapNames = new TreeMap<String, ModbusField>();
		
		String line = "";
		BufferedReader br = null;
			
		try {
				br = new BufferedReader(isr);								
				while ((line = br.readLine())!=null)
				{
					// String.split drops trailing empty columns, so a line that ends early falls
					// back to the defaults in the catch blocks below.
					String[] split = line.split(",");						
					
					for (int i=0;i<split.length;i++)
					{						
						split[i]=processUnicodeChars(split[i]);
						split[i]=split[i].trim();
					}

					//0
					ModbusField.FIELD_TYPE type = ModbusField.FIELD_TYPE.UNDEFINED; 
					// Matching ignores case, so "field" selects FIELD. Unknown text leaves
					// UNDEFINED, and the line is then skipped at the type check below.
					for (ModbusField.FIELD_TYPE x:ModbusField.FIELD_TYPE.values()) 
						if (x.toString().equalsIgnoreCase(split[0])) {type=x;break;}
					//1
					int address;
					// Integer.decode accepts hex, so "0x0010" yields 16. Text that cannot be
					// parsed gives address 0.
					try {address = Integer.decode(split[1]);}
					catch (Exception e) {address=0;}	
					//2
					ModbusField.MODBUS_TYPE objectType = ModbusField.MODBUS_TYPE.UNDEFINED; 
					for (ModbusField.MODBUS_TYPE x:ModbusField.MODBUS_TYPE.values()) 
						if (x.toString().equalsIgnoreCase(split[2])) {objectType=x;break;}
					//3
					ModbusField.USER_TYPE userType = ModbusField.USER_TYPE.UNDEFINED;
					for (ModbusField.USER_TYPE x:ModbusField.USER_TYPE.values()) 
						if (x.toString().equalsIgnoreCase(split[3])) {userType=x;break;}
					//4						
					String[] spl=split[4].split("[|]");
					List<ModbusField.ATTRIBUTE> attr=new ArrayList<ModbusField.ATTRIBUTE>();
					for (int z=0;z<spl.length;z++)
						{
							for (ModbusField.ATTRIBUTE x:ModbusField.ATTRIBUTE.values()) 
								if (x.toString().equalsIgnoreCase(spl[z].trim())) 
								{
									attr.add(x);
									break;
								}
						}
					//5
					double stepSize=0;
					// The empty catch keeps 0 when the column is missing or not a number.
					try {stepSize = Double.parseDouble(split[5]);} catch (Exception e) {}
					//6					
					double minValue=0;
					try {minValue = Double.parseDouble(split[6]);} catch (Exception e) {}
					//7
					double maxValue=0;
					try {maxValue = Double.parseDouble(split[7]);} catch (Exception e) {}
					//8
					String name="";
					try {name=split[8];} catch (Exception e) {}
					//9
					String unit="";
					try {unit=split[9];} catch (Exception e) {}
																		
					if (type!=ModbusField.FIELD_TYPE.UNDEFINED)
					{
						ModbusField field=null;
																				
						if ((userType==ModbusField.USER_TYPE.STRING_MAP) || (userType==ModbusField.USER_TYPE.BITFIELD))
						{
							// Value/label pairs start at column 10, so "0,Off,1,On" gives two
							// entries. The loop stops at the first non-integer value, at a value
							// with no label after it, or at column 1024.
							int pos=10;							
							List<ModbusStringMap> strMap=new ArrayList<ModbusStringMap>();
							
							while (pos<1024)
								try { 
									int value = Integer.decode(split[pos]);
									strMap.add(new ModbusStringMap(value, split[pos+1]));
									pos+=2;									
								} catch (Exception e){break;}
							
							// Maps and bitfields use the constructor without limits, step or unit.
							field = new ModbusField(type,name,address,objectType,userType,attr,strMap);
						}
						else
							if ((attr.contains(ModbusField.ATTRIBUTE.HAS_LOG_VALUE2_FORMATTER)))
							{
								// Fields with this attribute read the same pairs but also keep
								// their numeric limits and unit.
								int pos=10;							
								List<ModbusStringMap> strMap=new ArrayList<ModbusStringMap>();
								
								while (pos<1024)
									try { 
										int value = Integer.decode(split[pos]);
										strMap.add(new ModbusStringMap(value, split[pos+1]));
										pos+=2;									
									} catch (Exception e){break;}
								field = new ModbusField(type,name,address,objectType,userType,attr,minValue,maxValue,stepSize,unit,strMap);
							}
							else
								field = new ModbusField(type,name,address,objectType,userType,attr,minValue,maxValue,stepSize,unit,null);
					
						if (field!=null)
						{
							mFields.add(field);
							
							int addr=field.getAddress();
							mMapAddresses.put(addr,field);
							
							if (field.getFieldType() == ModbusField.FIELD_TYPE.FIELD)
							{
								// The name is lower-cased here and in getFieldFromName, so the two
								// must stay in step. A duplicate name replaces the earlier field
								// and prints a warning.
								ModbusField previous=mMapNames.put(name.toLowerCase(),field);
							
								if (previous!=null)
									System.err.println("Warning, field "+previous+String.format(" [0x%04X]", previous.getAddress())+" replaced with "+field+String.format(" [0x%04X]", field.getAddress())+" in fields names map");
							}										
						}
					}
				}
							
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		// Runs after an IOException too, so fields parsed before the failure stay loaded.
		if (br != null) {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
    			    		    		    		      
    // Replaces backslash-u escape sequences (four hex digits) with the characters they encode
    private String processUnicodeChars(String str)
    {
    	String outStr="";
    	
    	String seq="\\u";
    	int pos=str.indexOf(seq);

    	while (pos>=0)
    	{
    		outStr=outStr+str.substring(0,pos);
    		str=str.substring(pos);
    		int code=Integer.parseInt(str.substring(2, 6),16);
    		String chr=new String(Character.toChars(code));
    		outStr=outStr+chr;
    		                			
    		// An escape that ends the string has nothing after it, so the result is returned at
    		// once.
    		if (str.length() > 6)
    			str=str.substring(6);
    		else
    			return outStr;
    		
    		pos=str.indexOf(seq);
    	}    		   			
    	outStr=outStr+str;	
    	
    	return outStr;
    }
	       		   	 
	/**
	 * Returns the live map rather than a copy, so changes to it affect lookups.
	 */
	public TreeMap<Integer, ModbusField> getMapAdresses() {return mMapAddresses;}
	public TreeMap<String, ModbusField> getMapNames() {return mMapNames;}
	public List<ModbusField> getFields() {return this.mFields;}

	public ModbusField getFieldFromAddress(int address)
	{
		return mMapAddresses.get(address);
	}

	public ModbusField getFieldFromName(String fieldName)
	{				
		// Returns null and logs a warning when no FIELD entry has this name.
		ModbusField fld=mMapNames.get(fieldName.toLowerCase());
		if (fld==null)
			System.err.println("Warning: getFieldFromName didn't find field \""+fieldName+"\"");
		return fld;
	}		
}
