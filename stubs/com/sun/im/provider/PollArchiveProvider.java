/* Replacement for the outside com.sun.im API: only the members this project calls. */
package com.sun.im.provider;

import com.sun.im.service.Poll;

public interface PollArchiveProvider {

    void newPoll(String originator, Poll pollData);
    void pollAnswer(String originator, String pollId, String answer);
}
