/*
 * Holds one name/value string pair tied to the Session passed at construction; name and value
 * start null and are filled through setters.
 */
package com.lanvilio.chinapay.other;

public class KeyValue {
    final Session session;

    private String name;
    private String value;

    public KeyValue(Session session) {
        this.session = session;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
