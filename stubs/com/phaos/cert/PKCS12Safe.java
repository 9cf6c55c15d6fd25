// Stand-in for the com.phaos crypto toolkit, written over Bouncy Castle and the JDK.
package com.phaos.cert;

import java.util.ArrayList;
import java.util.List;

/**
 * One safe of a PKCS#12 file: a list of bags. Every safe is written encrypted, whatever the mode.
 */
public class PKCS12Safe {
    final List<PKCS12Bag> bags = new ArrayList<>();

    // Neither the PKCS12 nor the mode changes how the safe is written.
    public PKCS12Safe(PKCS12 p12, int mode) {
    }

    public void addBag(PKCS12Bag bag) {
        bags.add(bag);
    }
}
