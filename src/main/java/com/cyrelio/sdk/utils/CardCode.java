/*
 * Defines the integer result codes shared across the SDK and maps each one to a Chinese message
 * through errorCodeDescription. The codes are compile-time constants, which lets the switch use
 * them as case labels. A new code needs a value that no other case already uses, or the switch no
 * longer compiles. Values matched by no case fall through to a generic message that includes the
 * number.
 */
package com.cyrelio.sdk.utils;

/**
 * 错误说明说明
 */
public class CardCode {
    /**
     * Zero means success; KT8000_OperationSuccess (0x90) is a second success code, and both map to
     * the same text.
     */
    public static final int KT8000_Success = 0;
    /**
     * 端口打开失败、端口尚未打开、端口号不合法
     */
    public static final int KT8000_PortError = 1;
    /**
     * 接收超时，在规定时间内未收到数据
     */
    public static final int KT8000_Timeout = 2;
    /**
     * 数据传输错误
     */
    public static final int KT8000_TranslateError = 3;
    /**
     * SAM_A 串口不可用， 只是 SAM_A 串口不可用， 只 有 SDT_GetCOMBaud, SDT_GetCOMBaud() 函数返回
     */
    @SuppressWarnings("unused")
	public static final int KT8000_COMUseless = 5;
    /**
     * 解析照片出错
     */
    public static final int KT8000_WltUnpackError = 6;
    /**
     * 服务器未连接
     */
    public static final int KT8000_ConnectServerError = 7;
    /**
     * 参数为空或错误
     */
    public static final int KT8000_ParamError = 8;
    /**
     * 打开文件失败
     */
    public static final int KT8000_OpenFileError = 9;
    /**
     * 接收业务终端数据的校验和错
     */
    public static final int KT8000_CheckSumError = 16;
    /**
     * 接收业务终端数据的长度错
     */
    public static final int KT8000_DataLengthError = 17;
    /**
     * 信息长度错误
     */
    public static final int KT8000_InfoLenError = 63;
    /**
     * 错误的卡
     */
    public static final int KT8000_WrongCard = 64;
    /**
     * 读居民身份证操作失败
     */
    public static final int KT8000_ReadCardFailed = 65;
    /**
     * 取随机数失败
     */
    public static final int KT8000_RandonNumFailed = 71;
    /**
     * 指纹信息验证错误
     */
    public static final int KT8000_FingerprintError = 55;
    /**
     * 接收业务终端的命令错误
     */
    public static final int KT8000_CommandError = 33;
    /**
     * 越权操作
     */
    public static final int KT8000_UnauthorizedOperation = 35;
    /**
     * 无法识别的错误
     */
    public static final int KT8000_UnrecorgnizeError = 36;
    /**
     * SAM_A自检失败，不能接收命令
     */
    public static final int KT8000_SAMVSelfCheckError = 96;
    /**
     * SAM_A 没经过授权 ，无法使用
     */
    public static final int KT8000_NoAuthSAMV = 102;
    /**
     * 远程samv设备错误
     */
    public static final int KT8000_RemoteSAMVDeviceError = 103;
    /**
     * 远程获取samv失败
     */
    public static final int KT8000_ClaimRemoteSAMVError = 105;
    /**
     * 远程获取samv超时
     */
    public static final int KT8000_BindRemoteSAMVError = 106;
    /**
     * SIM卡未插入
     */
    public static final int KT8000_SIMCardNotInsert = 113;
    /**
     * SIM卡插入但不识别
     */
    public static final int KT8000_SIMCardUnrecorgnize = 114;
    /**
     * SIM卡插入但还未成功读取
     */
    public static final int KT8000_SIMCardNotRead = 115;
    /**
     * SIM卡插入但还未初始化
     */
    public static final int KT8000_SIMCardNotInit = 116;
    /**
     * 居民身份证认证SAM_A失败
     */
    public static final int KT8000_SAMVAuthFailed = 49;
    /**
     * SAM_A 认证居民身份证居民身份证失败
     */
    public static final int KT8000_CardAuthFailed = 50;
    /**
     * 信息验证失败
     */
    public static final int KT8000_VerifyInfoFailed = 51;
    /**
     * 寻找居民身份证失败
     */
    public static final int KT8000_FindCardError = 0x80;
    /**
     * 选取居民身份证失败
     */
    public static final int KT8000_SelectCardError = 0x81;
    /**
     * 操作成功
     */
    public static final int KT8000_OperationSuccess = 0x90;
    /**
     * 居民身份证中无此项内容
     */
    public static final int KT8000_NotContent = 0x91;
    /**
     * 读取数据格式错误
     */
    public static final int KT8000_PreReadError = 0xB1;
    /**
     * 登录CMS 服务器失败
     */
    public static final int KT8000_LoginCMSError = 0xB2;
    /**
     * 信号量操作失败
     */
    public static final int KT8000_SemaphoreError = 0xB3;
    /**
     * 状态错误
     */
    public static final int KT8000_StateError = 0xB4;
    /**
     * 需要登陆
     */
    public static final int KT8000_NeedLogin = 0xB5;
    /**
     * 登录密码错误
     */
    public static final int KT8000_PwdError = 0xB6;
    /**
     * 登录用户名不存在
     */
    public static final int KT8000_UnKnownUser = 0xB7;
    /**
     * 用户被限制登陆
     */
    public static final int KT8000_LimitedUser = 0xB8;
    /**
     * 无可用的解码服务器
     */
    public static final int KT8000_NoAvailableDecoder = 0xB9;
    /**
     * 蓝牙未连接
     */
    public static final int KT8000_BTH_Unconnceted = 0xBA;
    /**
     * 蓝牙连接异常断开
     */
    public static final int KT8000_BTH_Broken = 0xBB;
    /**
     * 数据接收长度不符合要求，是否距离蓝牙过远
     */
    public static final int KT8000_BTH_BLOCK = 0xBC;
    /**
     * 寻卡成功
     */
    public static final int KT8000_FindCardSuccess = 0x9F;
    /**
     * 打开文件已打开，请不要重复操作
     */
    public static final int KT8000_AlreadyOpened = 0xA1;
    /**
     * 解密失败
     */
    public static final int KT8000_DecryptError = 0xA2;
    /**
     * 不支持的设备
     */
    public static final int KT8000_DeviceNotSupport = 0xA3;
    /**
     * 超过最大用户数量
     */
    public static final int KT8000_UserQuota = 0xA4;
    /**
     * 未知错误
     */
    public static final int KT8000_UnknownError = 0xA0;

    /**
     * 不支持该操作
     */
    public static final int KT8000_Unsupport_Operation = 0xF0;
    /**
     * APDU响应错误
     */
    public static final int KT8000_APDUResponse_Error = 0xF1;


    /**
     * RadioFrequency未关闭
     */
    public static final int KT8000_RadioFrequency_UnClose = 0x01;
    /**
     * RadioFrequency未打开
     */
    public static final int KT8000_RadioFrequency_UnOpen = 0xC0;
    /**
     * 读取未完成
     */
    public static final int KT8000_READ_UNFINISHED = 0xD0;
    /**
     * 身份证移动，读取失败
     */
    public static final int KT8000_NFC_TagLost = 0xD1;
    /**
     * 不是Tech格式的卡
     */
    public static final int KT8000_NFC_TECH_NotDiscover = 0xD2;
    /**
     * 不是NfcB模式卡
     */
    public static final int KT8000_NFC_NFCB_NotDiscover = 0xD3;
    /**
     * 获取到的tag为空
     */
    public static final int KT8000_NFC_NULL_TAG = 0xD5;

    /**
     * 接口声明失败
     */
    public static final int KT8000_OTG_ClaimInterfaceError = 0xDD;
    /**
     * 数据丢失
     */
    public static final int KT8000_OTG_PacketLost = 0xDC;
    /**
     * vid或pid不满足要求
     */
    public static final int KT8000_OTG_Unmatched = 0xDB;
    /**
     * OTG设备没有获取到许可
     */
    public static final int KT8000_OTG_PermissionDenied = 0xDA;
    /**
     * usb口没有插入设备，或插入不识别
     */
    public static final int KT8000_OTG_Unconnected = 0xD9;
    /**
     * 串口未打开
     */
    public static final int KT8000_SERIAL_Unconnected= 0xE1;

    /**
     * Looks up the message by exact value, so constants with equal values share one text.
     * KT8000_RadioFrequency_UnClose is 0x01, the same as KT8000_PortError, and has no case of its
     * own, so errorCodeDescription(1) returns the port-error text. Every other constant has its
     * own case.
     */
    public static String errorCodeDescription(int code){
        // Built before the switch but used only by the default branch; for code 999 the result is
        // 错误码999无法解析.
        String e = String.valueOf(code);
        // Decimal and hex constants are mixed, but the switch compares plain ints, so
        // KT8000_FindCardError matches 128 and KT8000_BTH_Broken matches 187.
        switch (code){
            case KT8000_Success:
                return "操作成功";
            case KT8000_PortError:
                return "端口打开失败、端口尚未打开、端口号不合法";
            case KT8000_Timeout:
                return "接收超时，在规定时间内未收到数据";
            case KT8000_TranslateError:
                return "数据传输错误";
            // Value 5; no constant uses 4, so errorCodeDescription(4) reaches the default branch.
            case KT8000_COMUseless:
                return "SAM_A 串口不可用，只 串口不可用，只 有 SDT_GetCOMBaud SDT_GetCOMBaud 函数 返,not useful";
            case KT8000_WltUnpackError:
                return "解析照片出错";
            case KT8000_ConnectServerError:
                return "服务器未连接";
            case KT8000_ParamError:
                return "参数为空或错误";
            case KT8000_OpenFileError:
                return "打开文件失败";
            // Values 16 and 17 follow 9; codes 10 to 15 have no case and get the default text.
            case KT8000_CheckSumError:
                return "接收业务终端数据的校验和错";
            case KT8000_DataLengthError:
                return "接收业务终端数据的长度错";
            // Cases need not follow numeric order: 33, 35 and 36 come before 49 to 51 and 63 to 65
            // below, and the order has no effect on which text is returned.
            case KT8000_CommandError:
                return "接收业务终端的命令错误";
            case KT8000_UnauthorizedOperation:
                return "越权操作";
            case KT8000_UnrecorgnizeError:
                return "无法识别的错误";
            case KT8000_SAMVAuthFailed:
                return "居民身份证认证SAM_A失败";
            case KT8000_CardAuthFailed:
                return "SAM_A认证居民身份证居民身份证失败";
            case KT8000_VerifyInfoFailed:
                return "信息验证失败";
            case KT8000_InfoLenError:
                return "信息长度错误";
            case KT8000_WrongCard:
                return "错误的卡";
            case KT8000_ReadCardFailed:
                return "读居民身份证操作失败";
            case KT8000_RandonNumFailed:
                return "取随机数失败";
            case KT8000_FingerprintError:
                return "指纹信息验证错误";
            // 96 and 102 to 106 come from decimal literals; 104 has no case and falls to the
            // default.
            case KT8000_SAMVSelfCheckError:
                return "SAM_A 自检失败，不能接收命令";
            case KT8000_NoAuthSAMV:
                return "SAM_A 没经过授权 ，无法使用";
            case KT8000_RemoteSAMVDeviceError:
                return "远程samv设备错误";
            case KT8000_ClaimRemoteSAMVError:
                return "远程获取samv失败";
            case KT8000_BindRemoteSAMVError:
                return "远程获取samv超时";
            case KT8000_SIMCardNotInsert:
                return "sim卡未插入";
            case KT8000_SIMCardUnrecorgnize:
                return "sim卡插入但不识别";
            case KT8000_SIMCardNotRead:
                return "sim卡插入但还未成功读取";
            case KT8000_SIMCardNotInit:
                return "sim卡插入但还未初始化";
            // 0x80 and 0x81 are 128 and 129.
            case KT8000_FindCardError:
                return "寻找居民身份证失败";
            case KT8000_SelectCardError:
                return "选取居民身份证失败";
            // 0x90 is 144 and returns the same text as code 0, so a caller cannot tell the two
            // apart from the message alone.
            case KT8000_OperationSuccess:
                return "操作成功";
            case KT8000_NotContent:
                return "居民身份证中无此项内容";
            case KT8000_PreReadError:
                return "读取数据格式错误";
            // The messages for 0xB2 (178) and 0xB3 (179) are the shorter texts 登录失败 and 操作未完成, not
            // the wording of the constants' doc comments.
            case KT8000_LoginCMSError:
                return "登录失败";
            case KT8000_SemaphoreError:
                return "操作未完成";
            case KT8000_StateError:
                return "状态错误";
            case KT8000_NeedLogin:
                return "未登录";
            case KT8000_PwdError:
                return "用户名与密码不匹配";
            case KT8000_UnKnownUser:
                return "用户名不存在";
            case KT8000_LimitedUser:
                return "用户被限制登陆";
            case KT8000_NoAvailableDecoder:
                return "无可用解码集群";
            // 0xBA to 0xBC (186 to 188) are the Bluetooth codes; KT8000_BTH_BLOCK's text asks
            // whether the device is too far away.
            case KT8000_BTH_Unconnceted:
                return "蓝牙未连接";
            // Set by BtReadThread when the Bluetooth read fails while connected.
            case KT8000_BTH_Broken:
                return "蓝牙连接异常断开";
            case KT8000_BTH_BLOCK:
                return "数据接收长度不符合要求，是否距离蓝牙过远";
            // 0x9F (159) reports a found card rather than a failure, although it shares this
            // lookup with the error codes.
            case KT8000_FindCardSuccess:
                return "寻找居民身份证成功";
            // 0xA0 to 0xA4 run from 160 to 164.
            case KT8000_UnknownError:
                return "未知错误";
            case KT8000_AlreadyOpened:
                return "文件已打开，请不要重复操作";
            case KT8000_DecryptError:
                return "解密失败";
            case KT8000_DeviceNotSupport:
                return "不支持的设备";
            case KT8000_UserQuota:
                return "超过最大用户数量";
            // 0xF0 and 0xF1 are 240 and 241, the highest values handled.
            case KT8000_Unsupport_Operation:
                return "不支持该操作";
            case KT8000_APDUResponse_Error:
                return "APDU响应错误";
            // 0xC0 is 192; 0xD0 to 0xD5 follow, with 0xD4 undefined and so answered by the default
            // branch.
            case KT8000_RadioFrequency_UnOpen:
                return "射频未打开";
            case KT8000_READ_UNFINISHED:
                return "读取未完成";
            case KT8000_NFC_TagLost:
                return "身份证移动，读取失败";
            case KT8000_NFC_TECH_NotDiscover:
                return "不是Tech格式的卡";
            case KT8000_NFC_NFCB_NotDiscover:
                return "不是NfcB模式卡";
            case KT8000_NFC_NULL_TAG:
                return "获取到tag为空";
            // The OTG codes are declared downward from 0xDD (221) to 0xD9 (217) but are listed
            // here from 0xD9 upward.
            case KT8000_OTG_Unconnected:
                return "usb口没有插入设备，或插入不识别";
            case KT8000_OTG_PermissionDenied:
                return "OTG设备没有获取到许可";
            case KT8000_OTG_Unmatched:
                return "设备vid或pid不满足要求";
            case KT8000_OTG_PacketLost:
                return "数据丢失";
            case KT8000_OTG_ClaimInterfaceError:
                return "接口声明失败";
            // 0xE1 is 225.
            case KT8000_SERIAL_Unconnected:
                return "串口未打开";
            // Any value without a case, negatives included, lands here. The code is printed in
            // decimal, so 0xD4 gives 错误码212无法解析.
            default:
                return "错误码"+e+"无法解析";
        }
    }

}
