/*
 * Plain mutable record for one dictionary entry; each private field has a matching getter and
 * setter that stores or returns it unchanged, with no validation or defaults.
 */
package com.ralrazo.labourcloud.data;

public class DictionaryModel {
	private String GUID;
	private String DICTIONARYNAME;
	private String DICTIONARYCODE;
	private String DICTIONARYREMARK;
	/**
	 * Sort order as an int, so it reads 0 when never set.
	 */
	private int SORT;
	/**
	 * Held as an identifier string, like GUID; the model keeps no reference to any parent object.
	 */
	private String PARENTGUID;
	/**
	 * Times are kept as strings; no parsing or format check happens here.
	 */
	private String CREATETIME;
	private String MODIFYTIME;
	/**
	 * ISDELETE and ISBASE are int flags rather than booleans, so any integer can be stored; both
	 * read 0 until set.
	 */
	private int ISDELETE;
	private int ISBASE;
	public String getGUID() {
		return GUID;
	}

	public void setGUID(String GUID) {
		this.GUID = GUID;
	}

	public String getDICTIONARYNAME() {
		return DICTIONARYNAME;
	}

	public void setDICTIONARYNAME(String DICTIONARYNAME) {
		this.DICTIONARYNAME = DICTIONARYNAME;
	}

	public String getDICTIONARYCODE() {
		return DICTIONARYCODE;
	}

	public void setDICTIONARYCODE(String DICTIONARYCODE) {
		this.DICTIONARYCODE = DICTIONARYCODE;
	}

	public String getDICTIONARYREMARK() {
		return DICTIONARYREMARK;
	}

	public void setDICTIONARYREMARK(String DICTIONARYREMARK) {
		this.DICTIONARYREMARK = DICTIONARYREMARK;
	}

	public int getSORT() {
		return SORT;
	}

	public void setSORT(int SORT) {
		this.SORT = SORT;
	}

	public String getPARENTGUID() {
		return PARENTGUID;
	}

	public void setPARENTGUID(String PARENTGUID) {
		this.PARENTGUID = PARENTGUID;
	}

	public String getCREATETIME() {
		return CREATETIME;
	}

	public void setCREATETIME(String CREATETIME) {
		this.CREATETIME = CREATETIME;
	}

	public String getMODIFYTIME() {
		return MODIFYTIME;
	}

	public void setMODIFYTIME(String MODIFYTIME) {
		this.MODIFYTIME = MODIFYTIME;
	}

	public int getISDELETE() {
		return ISDELETE;
	}

	public void setISDELETE(int ISDELETE) {
		this.ISDELETE = ISDELETE;
	}

	public int getISBASE() {
		return ISBASE;
	}

	public void setISBASE(int ISBASE) {
		this.ISBASE = ISBASE;
	}
}
