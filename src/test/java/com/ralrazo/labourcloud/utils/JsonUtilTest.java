/*
 * Checks JsonUtil's parsers of server replies. A list reply is an object with success, total and
 * rows; rows builds one from row strings, with total set to their count. The list parsers map a
 * row's keys to model getters and drop a row that carries only a GUID. They give null for null,
 * empty, malformed or unsuccessful input, and an empty list when rows is absent. parseResult,
 * parseResponseData and getParseResult read the success flag and the msg text.
 */
package com.ralrazo.labourcloud.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrazo.labourcloud.data.DictionaryModel;
import com.ralrazo.labourcloud.data.ICCardNumberModel;
import com.ralrazo.labourcloud.data.PersonTypeModel;
import com.ralrazo.labourcloud.data.ProjectTeamModel;
import com.ralrazo.labourcloud.data.ResponseData;
import com.ralrazo.labourcloud.data.WorkerTypeModel;

import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {
    private final JsonUtil json = JsonUtil.getInstance();

    private static String rows(String... rows) {
        // For two rows a and b, this gives {"success":true,"total":2,"rows":[a,b]}.
        return "{\"success\":true,\"total\":" + rows.length + ",\"rows\":[" + String.join(",", rows) + "]}";
    }

    @Test
    public void listsAreParsedFromTheirRows() {
        List<DictionaryModel> dictionary = json.parseDictionaryList(rows(
                "{\"GUID\":\"d1\",\"DICTIONARYNAME\":\"木工\",\"DICTIONARYCODE\":\"MG\",\"SORT\":2,\"PARENTGUID\":\"p\","
                        + "\"CREATETIME\":\"2020-01-01\",\"ISBASE\":1,\"DICTIONARYREMARK\":\"备注\","
                        + "\"MODIFYTIME\":\"2020-02-01\",\"ISDELETE\":0}",
                "{\"GUID\":\"d2\"}"));
        // The second row, holding only a GUID, is left out, so one model remains.
        assertEquals(1, dictionary.size());
        DictionaryModel model = dictionary.get(0);
        assertEquals("木工", model.getDICTIONARYNAME());
        // SORT is read as a number, not as text.
        assertEquals(2, model.getSORT());
        assertEquals("备注", model.getDICTIONARYREMARK());
        assertEquals("2020-02-01", model.getMODIFYTIME());

        List<WorkerTypeModel> workers = json.parseWorkerTypeList(rows("{\"GUID\":\"w1\",\"WORKERNAME\":\"钢筋工\"}"));
        assertEquals("钢筋工", workers.get(0).getWorkerName());
        List<ProjectTeamModel> teams = json.parseProjectTeamList(
                rows("{\"GUID\":\"t1\",\"TEAMNAME\":\"一班\",\"WORKERTYPE\":\"w1\"}"));
        assertEquals("一班", teams.get(0).getTEAMNAME());
        // The JSON key WORKERTYPE surfaces through getWORKTYPE.
        assertEquals("w1", teams.get(0).getWORKTYPE());
        List<PersonTypeModel> people = json.parsePersonTypeList(rows("{\"NAME\":\"管理人员\",\"VALUE\":\"1\"}"));
        assertEquals("管理人员", people.get(0).getName());
        assertEquals("1", people.get(0).getValue());
        List<ICCardNumberModel> cards = json.parseICCardNumberList(rows(
                "{\"GUID\":\"c1\",\"ICCARDNUMBER\":\"0012\",\"WORKERNUMBER\":\"W7\",\"PROJECTGUID\":\"p1\"}"));
        assertEquals("0012", cards.get(0).getICCardNumber());
        assertEquals("W7", cards.get(0).getWorkerNumber());
        assertEquals("p1", cards.get(0).getProjectGUID());
    }

    @Test
    public void badOrUnsuccessfulListsGiveNullOrEmpty() {
        // The five list parsers share the same failure rules, so each runs through the same
        // inputs.
        List<Function<String, List<?>>> parsers = List.of(json::parseDictionaryList, json::parseWorkerTypeList,
                json::parseProjectTeamList, json::parsePersonTypeList, json::parseICCardNumberList);
        for (Function<String, List<?>> parse : parsers) {
            assertNull(parse.apply(null));
            assertNull(parse.apply(""));
            assertNull(parse.apply("{not json"));
            // A reply with success false gives null even when it is well formed.
            assertNull(parse.apply("{\"success\":false,\"total\":1,\"rows\":[]}"));
            // A successful reply without rows gives an empty list, not null.
            assertTrue(parse.apply("{\"success\":true,\"total\":0}").isEmpty());
        }
    }

    @Test
    public void resultResponseAndMessage() {
        assertTrue(json.parseResult("{\"success\":true}"));
        assertFalse(json.parseResult("{\"success\":false}"));
        // Unparsable input counts as false rather than throwing.
        assertFalse(json.parseResult("oops"));
        assertFalse(json.parseResult(""));

        ResponseData response = json.parseResponseData("{\"success\":false,\"msg\":\"账号不存在\"}");
        assertFalse(response.isSuccess());
        assertEquals("账号不存在", response.getMsg());
        // A reply with success true and no msg gives null, as does null input.
        assertNull(json.parseResponseData("{\"success\":true}"));
        assertNull(json.parseResponseData(null));

        assertEquals("保存成功", json.getParseResult("{\"msg\":\"保存成功\"}"));
        // A missing msg or unparsable text gives an empty string, not null.
        assertEquals("", json.getParseResult("{}"));
        assertEquals("", json.getParseResult(""));
    }
}
