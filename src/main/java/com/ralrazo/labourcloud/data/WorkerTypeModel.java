/*
 * Mutable pair of an identifier and a worker name, with plain getters and setters and no
 * validation.
 */
package com.ralrazo.labourcloud.data;

public class WorkerTypeModel {
	private String GUID;
	private String WorkerName;

	public String getGUID() {
		return GUID;
	}

	public void setGUID(String GUID) {
		this.GUID = GUID;
	}

	public String getWorkerName() {
		return WorkerName;
	}

	public void setWorkerName(String workerName) {
		WorkerName = workerName;
	}

}
