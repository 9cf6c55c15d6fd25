// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.cert;

/**
 * A general name (RFC 5280), such as an e-mail address.
 */
public class GeneralName {
    public enum Type {
        RFC822_NAME
    }

    private final Type type;
    private final String name;

    public GeneralName(Type type, String name) {
        this.type = type;
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
