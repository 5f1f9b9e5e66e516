/*
 * Holds ad parameters as strings by name; setting a name again replaces its value, and unknown
 * names read as null.
 */
package com.iflytek.voiceads.config;

import java.util.HashMap;

public class AdInfo {
	private final HashMap<String, String> params = new HashMap<String, String>();

	public void setParam(String name, String value) {
		params.put(name, value);
	}

	public String getParam(String name) {
		return params.get(name);
	}
}
