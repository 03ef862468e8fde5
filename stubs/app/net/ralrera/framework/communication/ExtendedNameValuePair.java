/*
 * Stand-in for the outside framework library's ExtendedNameValuePair (the library can't be had):
 * one request parameter. Type 2 travels in a form body; the others travel in the query.
 */
package net.ralrera.framework.communication;

public class ExtendedNameValuePair {
    private final String name;
    private final String value;
    private final String plainValue;
    private final int type;

    public ExtendedNameValuePair(String name, String value) {
        this(name, value, 1);
    }

    public ExtendedNameValuePair(String name, String value, int type) {
        this(name, value, value, type);
    }

    /** The value travels encrypted. */
    public ExtendedNameValuePair(String name, String value, Encryptor encryptor, int type)
            throws Exception {
        this(name, encryptor.encrypt(value), value, type);
    }

    private ExtendedNameValuePair(String name, String value, String plainValue, int type) {
        this.name = name;
        this.value = value;
        this.plainValue = plainValue;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** The value before encryption: equal requests hash alike although their IVs differ. */
    public String getPlainValue() {
        return plainValue;
    }

    public int getType() {
        return type;
    }
}
