/*
 * Mutable record linking a card number and a worker number to a project, with plain getters and
 * setters and no validation.
 */
package com.ralrazo.labourcloud.data;

public class ICCardNumberModel {
	private String GUID;
	private String ProjectGUID;
	private String ICCardNumber;
	private String WorkerNumber;

	public String getGUID() {
		return GUID;
	}

	public void setGUID(String GUID) {
		this.GUID = GUID;
	}

	public String getProjectGUID() {
		return ProjectGUID;
	}

	/**
	 * No this. is needed because the parameter name differs from the field in case, so it does not
	 * shadow it.
	 */
	public void setProjectGUID(String projectGUID) {
		ProjectGUID = projectGUID;
	}

	public String getICCardNumber() {
		return ICCardNumber;
	}

	public void setICCardNumber(String ICCardNumber) {
		this.ICCardNumber = ICCardNumber;
	}

	public String getWorkerNumber() {
		return WorkerNumber;
	}

	public void setWorkerNumber(String workerNumber) {
		WorkerNumber = workerNumber;
	}
}
