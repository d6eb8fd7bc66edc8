/* Replacement for the outside com.sun.im API: only the members this project calls. */
package com.sun.im.service;

public interface ReadOnlyMessage {

    String getOriginator();
    String getContent();
}
