/*
 * Mutable name and value pair with plain getters and setters and no validation.
 */
package com.ralrazo.labourcloud.data;

public class PersonTypeModel {
	private String Name;
	private String Value;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}

	public String getValue() {
		return Value;
	}

	public void setValue(String value) {
		this.Value = value;
	}
}
