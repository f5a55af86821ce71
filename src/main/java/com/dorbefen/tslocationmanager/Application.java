package com.dorbefen.tslocationmanager;

/** Gives the library's strings, which stand in plain text. */
public class Application {
    /**
     * Returns the text unchanged.
     */
    public static String decode(String text) {
        return text;
    }
}
