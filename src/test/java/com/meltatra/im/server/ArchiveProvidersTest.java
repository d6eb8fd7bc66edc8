/*
 * Tests ArchiveProviders by writing its settings into the shared ServerConfig, building a new
 * instance and comparing the events that reach the providers. Plain, Full and Failing record each
 * call into the static LOG under their own class name, so both which providers get an event and in
 * what order can be checked. Each test starts from empty settings and an empty LOG. The last tests
 * use the default file archive in a temporary folder, and one checks StringUtility.getBoolean.
 */
package com.meltatra.im.server;

import static org.junit.Assert.*;

import com.meltatra.im.util.StringUtility;
import com.sun.im.provider.ArchiveProvider;
import com.sun.im.provider.NewsArchiveProvider;
import com.sun.im.provider.PollArchiveProvider;
import com.sun.im.service.Poll;
import com.sun.im.service.ReadOnlyMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveProvidersTest {

    /**
     * The providers are named only by class name in a setting, so the test sees their calls
     * through this static buffer; it is emptied before each test.
     */
    static final StringBuffer LOG = new StringBuffer();

    /**
     * Prefix for the binary names of the nested classes, e.g. P + "Plain" names
     * ArchiveProvidersTest$Plain, the form a class-name setting needs for nested classes.
     */
    static final String P = ArchiveProvidersTest.class.getName() + "$";

    /** Records each event it gets as "ClassName event args;". */
    public static class Plain extends ArchiveProvider {
	/**
	 * getSimpleName lets Full and Failing inherit these methods yet log their own name, e.g. "Full
	 * login bob;".
	 */
	void rec(String s) { LOG.append(getClass().getSimpleName() + " " + s + ";"); }
	public void open() throws Exception { rec("open"); }
	public void close() { rec("close"); }
	public void onLogin(String uid) { rec("login " + uid); }
	public void onLogout(String uid) { rec("logout " + uid); }
	/**
	 * Arguments are joined without a space, so setup of "c1" by "alice" is logged as "setup
	 * c1alice".
	 */
	public void onSetup(String c, String uid) { rec("setup " + c + uid); }
	public void onJoin(String c, String uid) { rec("join " + c + uid); }
	public void onLeave(String c, String uid) { rec("leave " + c + uid); }
	/**
	 * Logged as "close c1alice", which keeps it apart from the provider's own close(), logged as
	 * bare "close".
	 */
	public void onClose(String c, String uid) { rec("close " + c + uid); }
	public void onInvite(String c, ReadOnlyMessage m) { rec("invite " + c + m.getContent()); }
	public void onMessage(ReadOnlyMessage m) { rec("message " + m.getContent()); }
	public void onMessage(List l, ReadOnlyMessage m) { rec("message " + l + m.getContent()); }
	public void onConferenceMessage(String c, ReadOnlyMessage m) { rec("conf " + c + m.getContent()); }
    }

    /** Also takes news and polls. */
    public static class Full extends Plain implements NewsArchiveProvider, PollArchiveProvider {
	public void onNewsMessage(String a, ReadOnlyMessage m) { rec("news " + a + m.getContent()); }
	public void onSubscribe(String a, String uid) { rec("subscribe " + a + uid); }
	public void onUnsubscribe(String a, String uid) { rec("unsubscribe " + a + uid); }
	/**
	 * Only the poll id is logged, so "alice" and M give "poll alicep1".
	 */
	public void newPoll(String o, Poll p) { rec("poll " + o + p.getId()); }
	public void pollAnswer(String o, String id, String a) { rec("answer " + o + id + a); }
    }

    public static class Failing extends Full {
	/**
	 * Throws before rec, so a failing provider leaves no "open" entry at all in the trace.
	 */
	public void open() throws Exception { throw new Exception("cannot open"); }
    }

    /** A message that is also a poll. */
    static class Msg implements ReadOnlyMessage, Poll {
	/**
	 * One object serves both as message and as poll, so M can be passed to every event.
	 */
	public String getOriginator() { return "alice"; }
	public String getContent() { return "hello"; }
	public String getId() { return "p1"; }
	public String getQuestion() { return "lunch?"; }
    }

    static final Msg M = new Msg();

    /**
     * A fresh folder per test, removed afterwards, for the file archive tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void reset() {
	// ServerConfig is a single shared instance, so settings from an earlier test would carry over;
	// clear also drops anything loaded from iim.conf.
	ServerConfig.getServerConfig().clear();
	LOG.setLength(0);
    }

    /**
     * Always switches archiving on; a null list leaves ARCHIVE_PROVIDER unset, which the file
     * tests use to get the default archive.
     */
    static ArchiveProviders archive(String providers) {
	ServerConfig.getServerConfig().setProperty(ArchiveProviders.USE_ARCHIVE, "true");
	if (providers != null) {
	    ServerConfig.getServerConfig().setProperty(ArchiveProviders.ARCHIVE_PROVIDER, providers);
	}
	return new ArchiveProviders();
    }

    static void conference(ArchiveProviders a) {
	a.onSetup("c1", "alice");
	a.onJoin("c1", "bob");
	a.onInvite("c1", M);
	a.onConferenceMessage("c1", M);
	a.onLeave("c1", "bob");
	a.onClose("c1", "alice");
    }

    /**
     * Compares the whole trace so far, then empties it so the next call sees only later events.
     */
    static void expect(String events) {
	assertEquals(events, LOG.toString());
	LOG.setLength(0);
    }

    @Test
    public void startUpKeepsProvidersThatLoadAndOpenInOrder() {
	// Leading blank and upper case check that the value is trimmed and read without regard to
	// case.
	ServerConfig.getServerConfig().setProperty(ArchiveProviders.AUTO_ARCHIVE, " TRUE");
	// Mixes comma spacing, a class that does not exist and one whose open fails; the trace
	// expected below keeps only Plain and Full, in listed order, for both open and login.
	ArchiveProviders a = archive(P + "Plain, no.such.Class, " + P + "Failing," + P + "Full");
	assertTrue(a.enabled() && a.autoArchive());
	a.onLogin("bob");
	expect("Plain open;Full open;Plain login bob;Full login bob;");
    }

    @Test
    public void archivingStaysOffByDefaultAndOnUnparsableValue() {
	ServerConfig.getServerConfig().setProperty(ArchiveProviders.ARCHIVE_PROVIDER, P + "Full");
	assertFalse(new ArchiveProviders().enabled());
	// "yes" is neither true nor false, and the test expects archiving to stay off rather than the
	// constructor failing.
	ServerConfig.getServerConfig().setProperty(ArchiveProviders.USE_ARCHIVE, "yes");
	ArchiveProviders a = new ArchiveProviders();
	assertFalse(a.enabled());
	a.onLogin("bob");
	// Even a poll, which Full accepts, must not reach it while archiving is off.
	a.newPoll("bob", M);
	expect("");
    }

    @Test
    public void logoutReachesEveryProviderInOrder() {
	archive(P + "Full," + P + "Plain").onLogout("bob");
	expect("Full open;Plain open;Full logout bob;Plain logout bob;");
    }

    @Test
    public void conferenceEvents() {
	conference(archive(P + "Plain"));
	expect("Plain open;Plain setup c1alice;Plain join c1bob;Plain invite c1hello;"
		+ "Plain conf c1hello;Plain leave c1bob;Plain close c1alice;");
    }

    @Test
    public void messages() {
	ArchiveProviders a = archive(P + "Plain");
	a.onMessage(M);
	a.onMessage(Arrays.asList(new String[] {"bob"}), M);
	expect("Plain open;Plain message hello;Plain message [bob]hello;");
    }

    @Test
    public void newsAndPollsReachOnlyProvidersThatTakeThem() {
	ArchiveProviders a = archive(P + "Plain");
	// Plain implements neither the news nor the poll interface.
	assertFalse(a.isNewsArchiveEnabled() || a.isPollArchiveEnabled());
	a = archive(P + "Plain," + P + "Full");
	assertTrue(a.isNewsArchiveEnabled() && a.isPollArchiveEnabled());
	// Drops the open entries of both instances built above, so only the event lines are compared.
	LOG.setLength(0);
	a.onNewsMessage("n1", M);
	a.onSubscribe("n1", "bob");
	a.onUnsubscribe("n1", "bob");
	a.newPoll("alice", M);
	a.pollAnswer("bob", "p1", "yes");
	// Plain gets none of these five events; only Full appears.
	expect("Full news n1hello;Full subscribe n1bob;Full unsubscribe n1bob;Full poll alicep1;"
		+ "Full answer bobp1yes;");
    }

    @Test
    public void closeReachesEveryProvider() {
	archive(P + "Plain," + P + "Full").close();
	expect("Plain open;Full open;Plain close;Full close;");
    }

    @Test
    public void defaultArchiveWritesOneLinePerEvent() throws Exception {
	File dir = new File(tmp.getRoot(), "log");
	// Sends the default archive's log folder into the temporary folder.
	ServerConfig.getServerConfig().setProperty("iim_server.log_dir", dir.getPath());
	ArchiveProviders a = archive(null);
	assertTrue(a.isNewsArchiveEnabled() && a.isPollArchiveEnabled());
	a.onLogin("alice");
	conference(a);
	a.onMessage(M);
	a.onMessage(Arrays.asList(new String[] {"bob", "carol"}), M);
	a.onNewsMessage("n1", M);
	a.onSubscribe("n1", "bob");
	a.onUnsubscribe("n1", "bob");
	a.newPoll("alice", M);
	a.pollAnswer("bob", "p1", "yes");
	a.onLogout("alice");
	// Only line ends are compared because each line starts with the time it was written.
	String[] ends = {" login alice", " setup c1 alice", " join c1 bob", " invite c1 alice: hello",
		" conferenceMessage c1 alice: hello", " leave c1 bob", " close c1 alice",
		" message alice: hello", " message [bob, carol] alice: hello",
		" newsMessage n1 alice: hello", " subscribe n1 bob", " unsubscribe n1 bob",
		" newPoll alice p1 lunch?", " pollAnswer bob p1 yes", " logout alice"};
	// The test expects the default archive to write iim_msg.log in the configured log folder.
	BufferedReader r = new BufferedReader(new FileReader(new File(dir, "iim_msg.log")));
	for (int i = 0; i < ends.length; i++) {
	    String line = r.readLine();
	    assertTrue(line, line.endsWith(ends[i]));
	}
	// Fifteen events give exactly fifteen lines and no more.
	assertNull(r.readLine());
	r.close();
    }

    @Test
    public void failedArchiveWriteLetsTheCallerGoOn() throws Exception {
	// An ordinary file used as the archive's parent folder, so the folder can't be made and the
	// write fails.
	File notAFolder = tmp.newFile();
	ServerConfig.getServerConfig().setProperty(ArchiveProviders.ARCHIVE_URL,
		new File(notAFolder, "iim_msg.log").getPath());
	// Must return normally despite the failed write.
	archive(null).onLogin("alice");
	// The plain file stays empty, showing nothing was written into it.
	assertEquals(0, notAFolder.length());
    }

    @Test
    public void getBooleanAcceptsTrueAndFalseOnly() {
	assertTrue(StringUtility.getBoolean(" True "));
	assertFalse(StringUtility.getBoolean("FALSE"));
	try {
	    StringUtility.getBoolean("yes");
	    fail();
	} catch (IllegalArgumentException e) {
	    // The message names the rejected value, as in "Not a boolean: yes".
	    assertTrue(e.getMessage().indexOf("yes") >= 0);
	}
    }
}
