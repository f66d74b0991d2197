/*
 * Holds the fixed page addresses for the user agreement and the privacy policy.
 */
package org.cocos2dx.javascript.common;

public class Constants {
    public static final String agreementUrl ="http://game.example/wznl_yh.html";
    public static final String privacyUrl = "http://game.example/wznl_ys.html";
}
