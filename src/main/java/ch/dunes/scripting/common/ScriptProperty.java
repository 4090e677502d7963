/*
 * Serializable name, type and value triple that carries an argument across the script launcher
 * call in string form. createScriptProperty turns a Java object into that form with the shared
 * TypeConverter, and getObjectValue and fetchObjectValue turn it back using the stored type name.
 * The value is always held as a string; getStringValue and setStringValue are plain aliases for
 * the value accessors.
 */
package ch.dunes.scripting.common;

import ch.dunes.model.IArgument;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;

import java.io.Serializable;

import org.jboss.logging.Logger;

public class ScriptProperty implements Serializable, IArgument {
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(ScriptProperty.class);
	
	/**
	 * The fields are public and the setters add no checks, so writing a field directly is the same
	 * as calling its setter.
	 */
	public String name, type, value;
	
	public ScriptProperty (String pName, String pType) {
		this.name = pName; 
		this.type = pType;
	}

	public static ScriptProperty createScriptProperty (String pName, Object pValue) throws UnsupportedTypeException, ConvertorException {
		// The type starts as "any". For a non-null value it is overwritten by the converter's best
		// match, which may itself be null.
		ScriptProperty sp = new ScriptProperty(pName, "any");
		if (pValue != null && !(pValue instanceof TypeConverter.NullObject)) {
			String type = TypeConverter.getSharedConverter().getBestMatchingTypeForClass(pValue.getClass());
			// Only a warning: conversion still proceeds with a null type, and the property's type
			// ends up null.
			if (type == null) {
				log.warn(String.format("Cannot find a type for attribute: %s, value: %s", pName, pValue));
			}
			
			StringBuffer buff = new StringBuffer();
			TypeConverter.getSharedConverter().toString(buff, type, pValue, new ConvertorContext());
			sp.setType(type);
			sp.setValue(buff.toString());
		} else {
			// A null or NullObject value keeps type "any" and gets the marker string "__NULL__" as
			// its value.
			sp.setValue("__NULL__");
		}
		
		return sp;
	}
	
	public Object getObjectValue(IObjectFactory pFactory) throws UnsupportedTypeException, ConvertorException {
		return TypeConverter.getSharedConverter().toObject(getType(), getValue(), pFactory);
	}
	
	public Object fetchObjectValue(IObjectFactory pFactory, ConvertorContext pContext) throws UnsupportedTypeException, ConvertorException {
		return TypeConverter.getSharedConverter().toObject(getType(), getValue(), pFactory, pContext);
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

	public String getStringValue () {
		return this.getValue();
	}
	
	public void setStringValue (String pValue) {
		this.setValue(pValue);
	}
	
	public String getDisplayText() {
		// A null or empty value skips the converter and is returned unchanged.
		if (value != null && value.length() > 0) { 
			return TypeConverter.getSharedConverter().toDisplayValue(type, value);
		}
		return this.getValue();
	}
	
	public String toString() {
		return "ScriptProperty : " + "(" + type + ")" + name + "=" + value;
	}

}
