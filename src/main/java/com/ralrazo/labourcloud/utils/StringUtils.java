package com.ralrazo.labourcloud.utils;

public class StringUtils {
    public static boolean isStrEmpty(String str){
        boolean ret = false;
        if (str == null || str.trim().length()<=0){
            ret = true;
        }
        return ret;
    }
}
