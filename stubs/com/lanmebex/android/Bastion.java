/*
 * Stand-in for the Bastion ad/config service, which is not rebuilt here: it only holds the
 * API key that the embedding app hands it with setAPIKey(), and gives it back to the config library.
 */
package com.lanmebex.android;

public final class Bastion {

    private static String apiKey;

    private Bastion() {
    }

    public static void setAPIKey(String key) {
        apiKey = key;
    }

    public static String getAPIKey() {
        return apiKey;
    }
}
