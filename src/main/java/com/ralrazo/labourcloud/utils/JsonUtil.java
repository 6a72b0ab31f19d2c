/*
 * Turns JSON response strings carrying success, total, rows and msg into model objects, lists, a
 * flag or a message. Each list parser checks success, then uses total only as a gate before
 * walking rows. Most list parsers pass each row to a per-row parser that returns null when a
 * required key is missing, and that row is skipped. A null result means null or empty input,
 * success false or malformed JSON. An empty list means the call succeeded but total was 0 or no
 * row could be read. The parsers keep no state between calls.
 */
package com.ralrazo.labourcloud.utils;

import com.ralrazo.labourcloud.data.DictionaryModel;
import com.ralrazo.labourcloud.data.ICCardNumberModel;
import com.ralrazo.labourcloud.data.PersonTypeModel;
import com.ralrazo.labourcloud.data.ProjectTeamModel;
import com.ralrazo.labourcloud.data.ResponseData;
import com.ralrazo.labourcloud.data.WorkerTypeModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	private static JsonUtil instance;
	private static String TAG = "JsonUtil";
	/**
	 * Creates the shared instance on the first call and returns that instance on later calls.
	 */
	public static JsonUtil getInstance(){
		if (instance == null){
			instance = new JsonUtil();
		}
		return instance;
	}

	/**
	 * 解析数据字典类型
	 */
	public List<DictionaryModel> parseDictionaryList(String jsonStr){
		// Null for null or empty input, for success false or for a JSON error; an empty list means
		// success with nothing readable.
		if (jsonStr == null || "".equals(jsonStr)){
			return null;
		}
		List<DictionaryModel> modelList = new ArrayList<>();
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonStr);
			boolean success = jsonObject.getBoolean("success");
			if (!success){
				return null;
			}else {
				// rows is read only when total > 0, and the loop follows the array length, not
				// total: total 5 with 3 rows yields at most 3 models.
				int total = jsonObject.getInt("total");
				if (total>0){
					JSONArray jsonArray = jsonObject.getJSONArray("rows");
					for (int i=0; i < jsonArray.length(); i++){
						DictionaryModel model = parseDictionaryModel(jsonArray.getJSONObject(i));
						// A row lacking a required key comes back null and is dropped, so one bad
						// row does not fail the whole list.
						if (model != null){
							modelList.add(model);
						}
					}
					if (modelList.size() > 0){
						return modelList;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return modelList;
	}

	/**
	 * 解析字典类
	 */
	public DictionaryModel parseDictionaryModel(JSONObject object){
		// GUID through ISBASE are required: getString and getInt throw JSONException for a missing
		// key, and the whole row then becomes null.
		if (object == null){
			return null;
		}
		DictionaryModel dictionaryModel = new DictionaryModel();
		try {
			dictionaryModel.setGUID(object.getString("GUID"));
			dictionaryModel.setDICTIONARYNAME(object.getString("DICTIONARYNAME"));
			dictionaryModel.setDICTIONARYCODE(object.getString("DICTIONARYCODE"));
			// getInt also coerces a numeric string, so "3" and 3 both give 3.
			dictionaryModel.setSORT(object.getInt("SORT"));
			dictionaryModel.setPARENTGUID(object.getString("PARENTGUID"));
			dictionaryModel.setCREATETIME(object.getString("CREATETIME"));
			dictionaryModel.setISBASE(object.getInt("ISBASE"));
			// These three keys must still be present, because get throws JSONException for an
			// absent key.
			Object remarkObj = object.get("DICTIONARYREMARK");
			if (remarkObj != null && remarkObj.toString() != "null"){
				dictionaryModel.setDICTIONARYREMARK(object.getString("DICTIONARYREMARK"));
			}
			Object modifiDate = object.get("MODIFYTIME");
			if (modifiDate != null && modifiDate.toString() != "null"){
				dictionaryModel.setMODIFYTIME(object.getString("MODIFYTIME"));
			}
			Object isDelObj = object.get("ISDELETE");
			if (isDelObj != null && isDelObj.toString() != "null"){
				dictionaryModel.setISDELETE(object.getInt("ISDELETE"));
			}
			return dictionaryModel;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same success/total/rows flow and the same null-versus-empty rule as parseDictionaryList.
	 */
	public List<WorkerTypeModel> parseWorkerTypeList(String jsonStr){
		if (jsonStr == null || "".equals(jsonStr)){
			return null;
		}
		List<WorkerTypeModel> modelList = new ArrayList<>();
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonStr);
			boolean success = jsonObject.getBoolean("success");
			if (!success){
				return null;
			}else {
				int total = jsonObject.getInt("total");
				if (total>0){
					JSONArray jsonArray = jsonObject.getJSONArray("rows");
					for (int i=0; i < jsonArray.length(); i++){
						WorkerTypeModel model = parseWorkerTypeModel(jsonArray.getJSONObject(i));
						if (model != null){
							modelList.add(model);
						}
					}
					if (modelList.size() > 0){
						return modelList;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return modelList;
	}

	/**
	 * A missing GUID or WORKERNAME gives null, so the list parser skips that row.
	 */
	private WorkerTypeModel parseWorkerTypeModel(JSONObject jsonObject) {
		if (jsonObject == null){
			return null;
		}
		try {
			WorkerTypeModel workerTypeModel = new WorkerTypeModel();
			workerTypeModel.setGUID(jsonObject.getString("GUID"));
			workerTypeModel.setWorkerName(jsonObject.getString("WORKERNAME"));
			return workerTypeModel;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public List<ProjectTeamModel> parseProjectTeamList(String jsonStr){
		if (jsonStr == null || "".equals(jsonStr)){
			return null;
		}
		List<ProjectTeamModel> modelList = new ArrayList<>();
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonStr);
			boolean success = jsonObject.getBoolean("success");
			if (!success){
				return null;
			}else {
				int total = jsonObject.getInt("total");
				if (total>0){
					JSONArray jsonArray = jsonObject.getJSONArray("rows");
					for (int i=0; i < jsonArray.length(); i++){
						ProjectTeamModel model = parseProjectTeamModel(jsonArray.getJSONObject(i));
						if (model != null){
							modelList.add(model);
						}
					}
					if (modelList.size() > 0){
						return modelList;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return modelList;
	}

	/**
	 * The JSON key WORKERTYPE is stored through setWORKTYPE.
	 */
	private ProjectTeamModel parseProjectTeamModel(JSONObject jsonObject) {
		if (jsonObject == null){
			return null;
		}
		try {
			ProjectTeamModel projectTeamModel = new ProjectTeamModel();
			projectTeamModel.setGUID(jsonObject.getString("GUID"));
			projectTeamModel.setTEAMNAME(jsonObject.getString("TEAMNAME"));
			projectTeamModel.setWORKTYPE(jsonObject.getString("WORKERTYPE"));
			return projectTeamModel;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Rows are read inline, with no per-row parser, so a single row without NAME or VALUE throws
	 * out of the loop and the whole call returns null instead of skipping that row.
	 */
	public List<PersonTypeModel> parsePersonTypeList(String jsonStr){
		if (jsonStr == null || "".equals(jsonStr)){
			return null;
		}
		List<PersonTypeModel> typeModelList = new ArrayList<>();
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			boolean success = jsonObject.getBoolean("success");
			if (!success){
				return null;
			}else {
				int total = jsonObject.getInt("total");
				if (total > 0){
					JSONArray jsonArray = jsonObject.getJSONArray("rows");
					for (int i=0; i < jsonArray.length(); i++){
						PersonTypeModel model = new PersonTypeModel();
						model.setName(jsonArray.getJSONObject(i).getString("NAME"));
						model.setValue(jsonArray.getJSONObject(i).getString("VALUE"));
						typeModelList.add(model);
					}
					if (typeModelList.size() > 0){
						return typeModelList;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return typeModelList;
	}

	/**
	 * Same flow as the other list parsers; unreadable cards are dropped one by one.
	 */
	public List<ICCardNumberModel> parseICCardNumberList(String jsonStr){
		if (jsonStr == null || "".equals(jsonStr)){
			return null;
		}
		List<ICCardNumberModel> cardNumberList = new ArrayList<>();
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonStr);
			boolean success = jsonObject.getBoolean("success");
			if (!success){
				return null;
			}else {
				int total = jsonObject.getInt("total");
				if (total>0){
					JSONArray jsonArray = jsonObject.getJSONArray("rows");
					for (int i=0; i < jsonArray.length(); i++){
						ICCardNumberModel model = parseICCardNumberModel(jsonArray.getJSONObject(i));
						if (model != null){
							cardNumberList.add(model);
						}
					}
					if (cardNumberList.size() > 0){
						return cardNumberList;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return cardNumberList;
	}

	/**
	 * Any of the four keys missing gives null; numeric JSON values are read as their text by
	 * getString.
	 */
	private ICCardNumberModel parseICCardNumberModel(JSONObject jsonObject) {
		if (jsonObject == null){
			return null;
		}
		try {
			ICCardNumberModel cardNumberModel = new ICCardNumberModel();
			cardNumberModel.setGUID(jsonObject.getString("GUID"));
			cardNumberModel.setICCardNumber(jsonObject.getString("ICCARDNUMBER"));
			cardNumberModel.setWorkerNumber(jsonObject.getString("WORKERNUMBER"));
			cardNumberModel.setProjectGUID(jsonObject.getString("PROJECTGUID"));
			return cardNumberModel;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * True only when the JSON parses and success is true; null, empty or malformed input, or a
	 * missing or non-boolean success, all give false.
	 */
	public boolean parseResult(String jsonStr){
		if (jsonStr == null || "".equals(jsonStr)){
			return false;
		}
		boolean success = false;
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			success = jsonObject.getBoolean("success");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		if (!success){
			return false;
		}
		return true;
	}

	/**
	 * success and msg must both be present; if either is missing, the partly filled ResponseData
	 * is thrown away and null is returned.
	 */
	public ResponseData parseResponseData(String jsonStr){
		if (jsonStr == null || "".equals(jsonStr)){
			return null;
		}
		ResponseData responseData = null;
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonStr);
			responseData = new ResponseData();
			boolean success = jsonObject.getBoolean("success");
			responseData.setSuccess(success);
			responseData.setMsg(jsonObject.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return responseData;
	}

	/**
	 * Returns msg alone and ignores success; "" stands for null or empty input, malformed JSON or
	 * a missing msg, and so can't be told apart from a server msg that is itself empty.
	 */
	public String getParseResult(String jsonStr){
		if (jsonStr == null || "".equals(jsonStr)){
			return "";
		}
		String msg = "";
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			msg = jsonObject.getString("msg");
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		return msg;
	}
}
