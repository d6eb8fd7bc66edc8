/*
 * Drives the archive through one session as the server does: a login, a direct message to two
 * users, a conference from setup to close, a news message, a poll and its answer, then logout and
 * close. Message and Lunch give the fixed data those calls read.
 */
import com.meltatra.im.server.ArchiveProviders;
import com.sun.im.service.Poll;
import com.sun.im.service.ReadOnlyMessage;

import java.util.Arrays;

/**
 * A caller of the archive, as the server is: run from the project root after the build with
 * java -cp target/classes examples/ArchiveExample.java
 */
public class ArchiveExample {

    /**
     * Returns the sender and text given to its constructor unchanged.
     */
    static class Message implements ReadOnlyMessage {
	private String from, text;
	Message(String from, String text) { this.from = from; this.text = text; }
	public String getOriginator() { return from; }
	public String getContent() { return text; }
    }

    /**
     * Id and question are constants, so every Lunch is the same poll, "p1".
     */
    static class Lunch implements Poll {
	public String getId() { return "p1"; }
	public String getQuestion() { return "Lunch at noon?"; }
    }

    public static void main(String[] args) {
	ArchiveProviders archive = ArchiveProviders.getArchiveProvider();
	archive.onLogin("alice");
	archive.onMessage(Arrays.asList(new String[] {"bob", "carol"}), new Message("alice", "hello"));
	archive.onSetup("team@conference", "alice");
	archive.onJoin("team@conference", "bob");
	archive.onConferenceMessage("team@conference", new Message("bob", "hi all"));
	archive.onLeave("team@conference", "bob");
	archive.onClose("team@conference", "alice");
	archive.onNewsMessage("news@server", new Message("alice", "release is out"));
	archive.newPoll("alice", new Lunch());
	// The id "p1" matches Lunch.getId, so this answer refers to the poll created just above.
	archive.pollAnswer("bob", "p1", "yes");
	archive.onLogout("alice");
	archive.close();
    }
}
