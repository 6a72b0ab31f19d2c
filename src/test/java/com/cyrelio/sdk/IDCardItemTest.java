/*
 * Builds a reader reply frame for a card with BtCardReader.replyFrame, drops its leading bytes and
 * parses the rest with IDCardItem, then checks the decoded fields and return codes. Gender and
 * nation names are looked up from their codes, and a body whose text is short of its stated length
 * gives 17.
 */
package com.cyrelio.sdk;

import static org.junit.Assert.assertEquals;

import device.BtCardReader;

import java.util.Arrays;

import org.junit.Test;

public class IDCardItemTest {

    /**
     * Only gender, nation and expiry vary. The other fields are fixed, so each test can vary one
     * thing.
     */
    private static IDCardItem read(String genderCode, String nationCode, String validTo) {
        BtCardReader.Card card = new BtCardReader.Card("李四", genderCode, nationCode, "20010203", "上海市",
                "310101200102030024", "上海市公安局", "20190305", validTo);
        byte[] frame = BtCardReader.replyFrame(card);
        // What handleDataWithUnicom hands on: the body from its 11th byte.
        return new IDCardItem(Arrays.copyOfRange(frame, 22, frame.length));
    }

    @Test
    public void genderAndNationNamesComeFromTheirCodes() {
        // Each row holds the gender code, the nation code, the expected gender name and the
        // expected nation name. Nation codes 57 and 00 are not in the table, so the nation name is
        // empty while the gender still maps.
        String[][] cases = {
                {"1", "01", "男", "汉"}, {"2", "56", "女", "基诺"}, {"9", "97", "未说明", "其他"},
                {"0", "98", "未知", "外国血统中国籍人士"}, {"1", "57", "男", ""}, {"1", "00", "男", ""}};
        for (String[] c : cases) {
            IDCardItem item = read(c[0], c[1], "20290305");
            assertEquals(c[0], item.genderCode);
            assertEquals(c[2], item.gender);
            assertEquals(c[1], item.nationCode);
            assertEquals(c[3], item.nation);
        }
    }

    @Test
    public void datesAndTextFields() {
        IDCardItem item = read("2", "03", "长期");
        assertEquals(1, item.retCode);
        assertEquals("李四", item.partyName);
        assertEquals("回", item.nation);
        assertEquals("20010203", item.bornDay);
        assertEquals("20190305", item.effDate);
        assertEquals("长期", item.expDate);
        assertEquals("310101200102030024", item.certNumber);
        assertEquals("上海市公安局", item.certOrg);
        assertEquals("上海市", item.certAddress);
    }

    @Test
    public void shortTextGivesLengthError() {
        byte[] data = new byte[9 + 256];
        data[2] = (byte) 0x90;
        data[3] = 0;
        // Bytes 3 and 4 give the text length, high byte first: 0 and 200 make 200, short of the
        // full 256, so the result is 17.
        data[4] = (byte) 200;
        assertEquals(17, new IDCardItem(data).retCode);
        // The full text length, but fewer bytes.
        data[3] = 1;
        data[4] = 0;
        assertEquals(17, new IDCardItem(Arrays.copyOf(data, 100)).retCode);
    }
}
