/*
 * A condition pairing a type, APP or SCHEME, with the string value it applies to.
 */
package com.lanmebex.android.config;

public class Condition {

    public enum Type {
        APP,
        SCHEME
    }

    public final Type type;
    public final String value;

    public Condition(Type type, String value) {
        this.type = type;
        this.value = value;
    }
}
