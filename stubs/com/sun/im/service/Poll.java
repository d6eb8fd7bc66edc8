/* Replacement for the outside com.sun.im API: only the members this project calls. */
package com.sun.im.service;

public interface Poll {

    String getId();
    String getQuestion();
}
