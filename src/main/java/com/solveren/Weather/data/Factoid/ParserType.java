/*
 * Four XML parsing styles, one constant each, with no behaviour attached.
 */
package com.solveren.Weather.data.Factoid;

public enum ParserType {
    SAX, DOM, ANDROID_SAX, XML_PULL
}
