/*
 * True for null or for a string that trims to nothing, e.g. "  ".
 */
package com.ralrazo.labourcloud.utils;

public class StringUtils {
    public static boolean isStrEmpty(String str){
        return str == null || str.trim().length()<=0;
    }
}
