/*
 * Decodes a raw ID card read into named text fields or records an error code; parsing takes
 * fixed-width slices of the UCS-2LE text block and maps the gender and nation codes to names
 * through the two private lookups.
 */
package com.cyrelio.sdk;

import android.graphics.Bitmap;

import com.cyrelio.sdk.utils.CardCode;

import java.nio.charset.StandardCharsets;

/**
 * 二代证读卡结果
 */
public class IDCardItem {
    /**
     * 读卡结果：1 成功，否则为错误码（见 CardCode）
     */
    public int retCode;
    public String partyName;
    public String gender;
    public String genderCode;
    public String nation;
    public String nationCode;
    public String bornDay;
    public String certAddress;
    public String certNumber;
    public String certOrg;
    public String effDate;
    public String expDate;
    public String englishName;
    public String idCardType;
    public String passNumber;
    public String numberOfIssues;
    /**
     * 照片为 WLT 压缩格式，无解码库，始终为 null
     */
    public Bitmap picBitmap;
    public String sha1Sign;
    public String dn;
    public String uuid;
    public String nfcSignature;
    public String timeTag;
    public String timestamp;
    public String procId;
    public String contentSign;
    public String photoSign;
    public String contentSignFields;
    public String photoSignFields;

    private static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
            "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡",
            "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米",
            "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲",
            "门巴", "珞巴", "基诺"};

    public IDCardItem(int retCode) {
        this.retCode = retCode;
    }

    /**
     * 解析读卡数据：data[2] 状态 0x90，data[3..4] 文字长度，data[5..6] 照片长度，data[7..8] 指纹长度，
     * 从 data[9] 起为 256 字节 UCS-2LE 文字信息，其后为照片
     * @param data 读卡数据
     */
    public IDCardItem(byte[] data) {
        // Text length is big-endian, with the high byte in data[3]; any value below 256 or a
        // buffer shorter than 265 bytes ends with a data length error and leaves every field null.
        int textLen = ((data[3] & 0xff) << 8) | (data[4] & 0xff);
        if (textLen < 256 || data.length < 9 + 256) {
            retCode = CardCode.KT8000_DataLengthError;
            return;
        }
        // 256 bytes of UTF-16LE give 128 characters, and the slices below use the first 110: name
        // 15, gender 1, nation 2, birth date 8, address 35, number 18, authority 15, then two
        // 8-character dates.
        String text = new String(data, 9, 256, StandardCharsets.UTF_16LE);
        partyName = text.substring(0, 15).trim();
        genderCode = text.substring(15, 16);
        nationCode = text.substring(16, 18);
        bornDay = text.substring(18, 26);
        certAddress = text.substring(26, 61).trim();
        certNumber = text.substring(61, 79).trim();
        certOrg = text.substring(79, 94).trim();
        effDate = text.substring(94, 102).trim();
        expDate = text.substring(102, 110).trim();
        // Names are derived after slicing, so gender and nation always match their code fields.
        gender = genderName(genderCode);
        nation = nationName(nationCode);
        retCode = 1;
    }

    // 性别代码（GB/T 2261.1）
    private static String genderName(String code) {
        switch (code) {
            case "1":
                return "男";
            case "2":
                return "女";
            case "9":
                return "未说明";
            default:
                return "未知";
        }
    }

    // 民族代码（GB 3304）
    private static String nationName(String code) {
        int index;
        try {
            // Code "01" parses to 1 and picks the first table entry; a non-numeric code gives an
            // empty name.
            index = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            return "";
        }
        // The table holds 56 names, so 1 to 56 index it directly; 97 and 98 have fixed names and
        // every other number yields an empty string.
        if (index >= 1 && index <= NATIONS.length) {
            return NATIONS[index - 1];
        } else if (index == 97) {
            return "其他";
        } else if (index == 98) {
            return "外国血统中国籍人士";
        }
        return "";
    }
}
