/*
 * Reports the library version and build time from two string constants, cleaning each one before
 * returning it.
 */
package com.dallelor.janoslib;

public class JanosLib {
    private static final String VERSION = "13.1./*//*/2529";
    private static final String BUILD_TIME = "build-time:03/18/21 09:12 -04:00";

    public static String getVersion() {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < VERSION.length(); i++) {
            char c = VERSION.charAt(i);

            // Drops every '+', '/' and '*' character and keeps the rest in order.
            if ((c == '+') || (c == '/') || (c == '*')) {
                continue;
            }

            sb.append(c);
        }

        return sb.toString();
    }

    public static String getBuildTime() {
        // Returns everything after the first colon, dropping the leading label.
        int colonIndex = BUILD_TIME.indexOf(":");
        return BUILD_TIME.substring(colonIndex + 1);
    }
}
