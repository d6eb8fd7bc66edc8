/* Replacement for the outside com.sun.im API: only the members this project calls. */
package com.sun.im.provider;

import com.sun.im.service.ReadOnlyMessage;

public interface NewsArchiveProvider {

    void onNewsMessage(String addr, ReadOnlyMessage message);
    void onSubscribe(String addr, String uid);
    void onUnsubscribe(String addr, String uid);
}
