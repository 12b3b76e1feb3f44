package com.pelderen.lib;

/*
 * A mutable cursor into an array: the Converter methods that take an Offset
 * read or write at getValue() and then increment it by what they used
 */
public class Offset {
	private int mValue;
	
	public Offset(){
		this(0);
	}
	
	public Offset(int value){
		mValue = value;
	}
	
	public int getValue(){
		return mValue;
	}
	
	public void increment(int inc){
		mValue += inc;
	}
}
