package com.fx.dataservice;

/**
 * One name and value of a form that NetHttpPost posts.
 */
public class NameValuePair {
	private final String mName;
	private final String mValue;

	public NameValuePair(String name, String value) {
		mName = name;
		mValue = value;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}
}
