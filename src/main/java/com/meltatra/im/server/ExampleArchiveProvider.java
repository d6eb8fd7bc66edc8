/*
 * Appends one text line per archive event to the file whose path the constructor gets. Each event
 * method builds a string of the event name and its arguments and hands it to write, which opens
 * the file for appending, writes the current time and that string, and closes it again. The path
 * is the only state, so open and close have nothing to do, and events need no particular order.
 * Messages are shown as "originator: content". A write that fails is reported on standard error
 * and not rethrown, so the caller carries on.
 */
package com.meltatra.im.server;

import com.sun.im.provider.ArchiveProvider;
import com.sun.im.provider.NewsArchiveProvider;
import com.sun.im.provider.PollArchiveProvider;
import com.sun.im.service.Poll;
import com.sun.im.service.ReadOnlyMessage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.List;

/**
 * The server's example archive: appends each event as one line (time, event, arguments) to a
 * file.
 */
public class ExampleArchiveProvider extends ArchiveProvider implements
	PollArchiveProvider, NewsArchiveProvider {

    /**
     * Fixed at construction; its parent folders are created again on each write.
     */
    private String _url;

    /**
     * @param url path of the archive file
     */
    public ExampleArchiveProvider(String url) {
	_url = url;
    }

    /**
     * Produces a line such as the current Date's toString followed by " login alice"; the time
     * prefix varies, which is why the test matches only line ends.
     */
    private void write(String event) {
	File file = new File(_url);
	// A bare name such as "iim_msg.log" has no parent, and calling mkdirs on null would throw.
	if (file.getParentFile() != null) {
	    // The result is ignored: if a parent is an ordinary file, nothing is created and the
	    // FileWriter below throws, which the catch handles.
	    file.getParentFile().mkdirs();
	}
	try {
	    // Append mode keeps earlier lines and creates the file when absent.
	    Writer w = new FileWriter(file, true);
	    try {
		// Uses the platform line ending, so each event ends up on its own line.
		w.write(new Date() + " " + event + System.getProperty("line.separator"));
	    } finally {
		// Closed in finally so the file is released even when write throws.
		w.close();
	    }
	} catch (IOException e) {
	    // The event is dropped and the exception is not rethrown, so the caller goes on as if
	    // archiving had worked.
	    System.err.println("Failed to write archive");
	    e.printStackTrace();
	}
    }

    /**
     * For example, an originator "alice" and content "hello" give "alice: hello".
     */
    private static String text(ReadOnlyMessage message) {
	return message.getOriginator() + ": " + message.getContent();
    }

    // Each event opens the file itself, so there is nothing to hold open.
    public void open() throws Exception {
    }

    // Each event closes the file itself, so there is nothing to close.
    public void close() {
    }

    public void onLogin(String uid) {
	write("login " + uid);
    }

    public void onLogout(String uid) {
	write("logout " + uid);
    }

    public void onSetup(String conferenceAddress, String uid) {
	write("setup " + conferenceAddress + " " + uid);
    }

    public void onJoin(String conferenceAddress, String uid) {
	write("join " + conferenceAddress + " " + uid);
    }

    public void onLeave(String conferenceAddress, String uid) {
	write("leave " + conferenceAddress + " " + uid);
    }

    public void onClose(String conferenceAddress, String uid) {
	write("close " + conferenceAddress + " " + uid);
    }

    public void onInvite(String conferenceAddress, ReadOnlyMessage message) {
	write("invite " + conferenceAddress + " " + text(message));
    }

    public void onMessage(ReadOnlyMessage message) {
	write("message " + text(message));
    }

    public void onMessage(List accessList, ReadOnlyMessage message) {
	// The list prints through its toString, so Arrays.asList of "bob" and "carol" appears as
	// "[bob, carol]".
	write("message " + accessList + " " + text(message));
    }

    public void onConferenceMessage(String conferenceAddress, ReadOnlyMessage message) {
	write("conferenceMessage " + conferenceAddress + " " + text(message));
    }

    public void onNewsMessage(String addr, ReadOnlyMessage message) {
	write("newsMessage " + addr + " " + text(message));
    }

    public void onSubscribe(String addr, String uid) {
	write("subscribe " + addr + " " + uid);
    }

    public void onUnsubscribe(String addr, String uid) {
	write("unsubscribe " + addr + " " + uid);
    }

    public void newPoll(String originator, Poll pollData) {
	// Records only the id and question, e.g. "newPoll alice p1 lunch?".
	write("newPoll " + originator + " " + pollData.getId() + " " + pollData.getQuestion());
    }

    public void pollAnswer(String originator, String pollId, String answer) {
	write("pollAnswer " + originator + " " + pollId + " " + answer);
    }
}
