/*
 * Shared string keys: top-level names for stored app data and, in IntentKey, extra names passed
 * between screens; the class cannot be instantiated.
 */
package com.ralrazo.labourcloud.app;

public final class Constants {
    public static String APP_DATA = "app_data";
    public static String USER_NAME = "user_name";
    public static String PASSWORD = "password";
    public static String ADDRESS_NET = "address_net";

    private Constants() {
    }

    public interface IntentKey {
        String CAMERA = "Camera";
        String PARENT_ID = "parentId";
        String PARENT_NODE_TYPE = "parentNodeType";
        String GET_SUB_NODE = "getChildNode";
        String GET_ROOT_NODE = "getRootNode";
    }
}
