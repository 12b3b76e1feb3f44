/*
 * Maps command codes to constants: the static block indexes every constant by its value, and
 * lookup returns UNDEFINED for any unlisted code, e.g. 0x0011 gives SET_LEDS and 0x0012 gives
 * UNDEFINED.
 */
package com.pelderen.examples.stm32f4discovery.model;

import java.util.TreeMap;

public enum Cmd {

	GET_LEDS(0x0010),
	SET_LEDS(0x0011),
	
	UNDEFINED(0xFFFF);
	
	private final int mValue;
	
	private static TreeMap<Integer, Cmd> mMap = new TreeMap<Integer, Cmd>();  

	static {
	      
		for (Cmd cmd : values()) {
            
			mMap.put(cmd.getValue(), cmd);
        }
    }
	
	Cmd(int value) {
		
		this.mValue = value;
	}

	public int getValue() {
		
		return mValue;
	}
	
	public static Cmd lookup(int pValue) {
		
		Cmd cmd = mMap.get(pValue);  
	        
	    if (cmd == null) {
	         
	    		return UNDEFINED;            
	    	}
	    
	    	return cmd;
	}
}
