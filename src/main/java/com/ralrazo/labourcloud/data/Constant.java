/*
 * Fixed connection settings: a host name, a wss URL built from it, a port number and a pair of
 * account credentials.
 */
package com.ralrazo.labourcloud.data;

public class Constant {
    /**
     * Server ip
     */
    public static final String ip = "www.kaercloud.top";

    /**
     * Server url
     */
    public static final String url = "wss://" + ip;

    /**
     * Server port
     */
    public static final int port = 7443;

    /**
     * Account
     */
    public static final String acc = "YOUR_ACCOUNT";

    /**
     * Password
     */
    public static final String pwd = "YOUR_PASSWORD";
}
