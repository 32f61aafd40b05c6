/*
 * Holds shared constants: an in-app billing request code and a debug flag.
 */
package com.lorbemex.payment;

public class Consts {
    public static final int RC_IAB=1000;// in-app billing
    public static final boolean DEBUG = true;
}
