/*
 * Base for named presets whose settings live in a JSONObject, with subclasses deciding how save
 * stores them through the database. The JSON string seen at construction is kept so isEdited can
 * tell whether settings changed since then. Invalid input starts from an empty object.
 */
package com.elrelia.component.persistence;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DatabasePreference implements Serializable {
	private String name;
	private String original;
	/**
	 * Marked transient, so it is not serialized with the preset.
	 */
	protected transient Database database;
	protected JSONObject options;
	public final String getName(){
		return name;
	}
	public final boolean isEdited(){
		return !original.equals(toJSON());
	}
	/**
	 * Invalid JSON is ignored and the current options stay in place.
	 */
	public final void updateJSON(String json){
		try{
			options=new JSONObject(json);
		}catch(JSONException e){
		}
	}
	/**
	 * Errors from put are swallowed, leaving the option unchanged.
	 */
	public void setInt(String name,int value){
		try {
			options.put(name, value);
		} catch (Throwable e) {
		}
	}
	public void setBoolean(String name,boolean value){
		try {
			options.put(name, value);
		} catch (Throwable e) {
		}
	}
	public void setString(String name,String value){
		try {
			options.put(name, value);
		} catch (Throwable e) {
		}
	}
	public int getInt(String name, int defaultValue) {
		return options.optInt(name, defaultValue);
	}
	public boolean getBoolean(String name,boolean defaultValue){
		return options.optBoolean(name, defaultValue);
	}
	public String getString(String name, String defaultValue) {
		return options.optString(name, defaultValue);
	}
	public final String toJSON() {
		return options.toString();
	}
	public final void setName(String name2) {
		name=name2;
	}
	public DatabasePreference(Database info, String name,String json){
		this.database=info;
		this.name=name;
		try{
		this.options=new JSONObject(json);
		}catch(JSONException e){
			this.options=new JSONObject();
		}
		this.original=toJSON();
	}
	public abstract void save();
	/**
	 * Presets match by name alone, and two null names also match.
	 */
	public final boolean equals(DatabasePreference other) {
		if(other==null)
			return false;
		if(name!=null && other.name!=null)
			return name.equals(other.name);
		else return name==other.name;
	}
	public String toString(){
		return name;
	}
}
