package com.meltatra.im.server;

import com.meltatra.im.util.StringUtility;
import com.sun.im.provider.ArchiveProvider;
import com.sun.im.provider.NewsArchiveProvider;
import com.sun.im.provider.PollArchiveProvider;
import com.sun.im.service.Poll;
import com.sun.im.service.ReadOnlyMessage;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Composite archive provider: forwards each archive event, in configuration order, to every
 * provider that loaded and opened, so callers deal with one ArchiveProvider whether zero, one or
 * several are configured.
 */
public class ArchiveProviders extends ArchiveProvider implements
	PollArchiveProvider, NewsArchiveProvider {

    /**
     * Whether IIM should use the message archive
     */
    public static final String USE_ARCHIVE = "iim_server.msg_archive";

    /**
     * URL of the archive location.
     */
    public static final String ARCHIVE_URL = "iim_server.msg_archive.url";

    /**
     * Specifies the classname of the provider that extends
     * ArchiveProvider.  If more than one is specified,
     * use "," to separate them.
     */
    public static final String ARCHIVE_PROVIDER ="iim_server.msg_archive.provider";

    /**
     * Whether messages should be archived automatically.
     */
    public static final String AUTO_ARCHIVE = "iim_server.msg_archive.auto";

    private boolean _archiveEnabled = false;

    private boolean _pollArchiveEnabled = false;
    private boolean _newsArchiveEnabled = false;
    private boolean _autoArchive = false;

    protected boolean enabled() {
	return _archiveEnabled;
    }

    protected boolean autoArchive() {
	return _autoArchive;
    }

    protected boolean isPollArchiveEnabled() {
	return _pollArchiveEnabled;
    }

    protected boolean isNewsArchiveEnabled() {
	return _newsArchiveEnabled;
    }

    private LinkedList _providers = new LinkedList();

    private static ArchiveProviders me = null;

    /**
     * Lazily creates one shared instance.
     */
    public static synchronized ArchiveProviders getArchiveProvider() {
	if (me == null) {
	    me = new ArchiveProviders();
	}
	return me;
    }

    /**
     * Reads all settings once at construction. With archiving disabled the list stays empty and
     * every event method becomes a no-op.
     */
    public ArchiveProviders() {
	ServerConfig sc = ServerConfig.getServerConfig();
	try {
	    // An unparsable value leaves archiving off rather than failing server startup.
	    _archiveEnabled =
		StringUtility.getBoolean(sc.getSetting(USE_ARCHIVE, "false"));
	} catch (Exception e) {
	    _archiveEnabled = false;
	}

	if (_archiveEnabled) {
	    // Comma separated class names, each trimmed, so "a.B, c.D" loads both. Empty tokens from
	    // ",," are skipped by StringTokenizer.
	    String s = sc.getSetting(ARCHIVE_PROVIDER);
	    if (s != null) {
		StringTokenizer st = new StringTokenizer(s, ",");
		while (st.hasMoreTokens()) {
		    ArchiveProvider archive = null;
		    try {
			String className = st.nextToken().trim();
			// Each class needs a public no-argument constructor and must extend ArchiveProvider,
			// otherwise the cast or newInstance throws and only that entry is skipped.
			archive = (ArchiveProvider)
			    Class.forName(className).newInstance();
			try {
			    // A provider is added only after open succeeds, so later events never reach one
			    // that failed to open.
			    archive.open();
			    _providers.add(archive);
			    // The poll and news flags turn on if any one loaded provider supports them. Event
			    // methods still check each provider separately.
			    if (archive instanceof PollArchiveProvider) {
				_pollArchiveEnabled = true;
			    }
			    if (archive instanceof NewsArchiveProvider) {
				_newsArchiveEnabled = true;
			    }
			} catch (Exception e) {
			    System.err.println("Failed to open archive provider");
			    e.printStackTrace();
			}

		    } catch (Exception le) {
			System.err.println("Failed to load archive provider: " + s);
			le.printStackTrace();
		    }
		}
	    } else {
		// Example archive provider
		ArchiveProvider archive = new ExampleArchiveProvider(
			sc.getSetting(ARCHIVE_URL, NMS.getLogDir() + File.separator +
				"iim_msg.log"));
		// The example provider is treated as supporting both poll and news archiving without an
		// instanceof check.
		_pollArchiveEnabled = true;
		_newsArchiveEnabled = true;
		_providers.add(archive);
	    }
	    // Default to disabled.
	    try {
		// Auto archiving is only read when archiving is enabled, so it stays false otherwise.
		_autoArchive = StringUtility.getBoolean(
			sc.getSetting(AUTO_ARCHIVE, "false"));
	    } catch (Exception e) {
		_autoArchive = false;
	    }
	}
    }

    public void onLogin(String uid) {
	// Providers are called in order with no exception handling, so an exception from one stops
	// delivery to the ones after it and reaches the caller.
	Iterator i = _providers.iterator();
	while (i.hasNext()) {
	    ArchiveProvider p = (ArchiveProvider) i.next();
	    p.onLogin(uid);
	}
    }

    /**
     * Notification that a user has logged out
     *
     * @param uid user that logged out.
     */
    public void onLogout(String uid) {
	Iterator i = _providers.iterator();
	while (i.hasNext()) {
	    ArchiveProvider p = (ArchiveProvider) i.next();
	    p.onLogout(uid);
	}
    }

    /**
     * Notification that a conference session is set up with a user
     *
     * @param conferenceAddress address of the conference
     * @param uid user that started the conference.
     */
    public void onSetup(String conferenceAddress, String uid) {
	Iterator i = _providers.iterator();
	while (i.hasNext()) {
	    ArchiveProvider p = (ArchiveProvider) i.next();
	    p.onSetup(conferenceAddress, uid);
	}
    }

    /**
     *
     * Notification that a user joined a conference
     *
     * @param conferenceAddress address of the conference
     * @param uid user that joined.
     */
    public void onJoin(String conferenceAddress, String uid) {
	Iterator i = _providers.iterator();
	while (i.hasNext()) {
	    ArchiveProvider p = (ArchiveProvider) i.next();
	    p.onJoin(conferenceAddress, uid);
	}
    }

    /**
     *
     * Notification that a user left a conference
     *
     * @param conferenceAddress address of the conference
     * @param uid user that left.
     */
    public void onLeave(String conferenceAddress, String uid) {
	Iterator i = _providers.iterator();
	while (i.hasNext()) {
	    ArchiveProvider p = (ArchiveProvider) i.next();
	    p.onLeave(conferenceAddress, uid);
	}
    }

    /**
     *
     * Notification that a conference is being closed.
     *
     * @param conferenceAddress address of the conference
     * @param uid user that closed the conference.
     */
    public void onClose(String conferenceAddress, String uid) {
	Iterator i = _providers.iterator();
	while (i.hasNext()) {
	    ArchiveProvider p = (ArchiveProvider) i.next();
	    p.onClose(conferenceAddress, uid);
	}
    }

    /**
     *
     * Notification that message invitation is recieved
     *
     * @param conferenceAddress address of the conference
     * @param message the invitation message
     */
    public void onInvite(String conferenceAddress, ReadOnlyMessage message) {
	Iterator i = _providers.iterator();
	while (i.hasNext()) {
	    ArchiveProvider p = (ArchiveProvider) i.next();
	    p.onInvite(conferenceAddress, message);
	}
    }

    /**
     * Notification of a message send/recieve between two user
     *
     * @param message the message
     */
    public void onMessage(ReadOnlyMessage message) {
	Iterator i = _providers.iterator();
	while (i.hasNext()) {
	    ArchiveProvider p = (ArchiveProvider) i.next();
	    p.onMessage(message);
	}
    }

    /**
     * Notification of a message send/received on the server on
     * behalf of the user.
     *
     * @param accessList list of users that will recieve the message
     * @param message the message
     */
    public void onMessage(List accessList, ReadOnlyMessage message) {
	Iterator i = _providers.iterator();
	while (i.hasNext()) {
	    ArchiveProvider p = (ArchiveProvider) i.next();
	    p.onMessage(accessList, message);
	}
    }

    /**
     * Notification of a message in a conference.
     * @param conferenceAddress address of the conference
     * @param message the message
     */
    public void onConferenceMessage(String conferenceAddress, ReadOnlyMessage message) {
	Iterator i = _providers.iterator();
	while (i.hasNext()) {
	    ArchiveProvider p = (ArchiveProvider) i.next();
	    p.onConferenceMessage(conferenceAddress, message);
	}
    }

    /**
     * Left empty because the constructor already opens each provider as it loads it.
     */
    public void open() throws Exception {
    }

    /**
     * Closes providers but keeps them in the list and leaves the shared instance in place, so
     * events after close still go to closed providers.
     */
    public void close() {
	Iterator i = _providers.iterator();
	while (i.hasNext()) {
	    ArchiveProvider p = (ArchiveProvider) i.next();
	    p.close();
	}
    }

    /**
     * Notification of news message
     *
     * @param addr News address
     * @param message the message
     */
    public void onNewsMessage(String addr, ReadOnlyMessage message) {
	// Only providers implementing NewsArchiveProvider get news events. Others are skipped without
	// error.
	Iterator i = _providers.iterator();
	while (i.hasNext()) {
	    ArchiveProvider p = (ArchiveProvider) i.next();
	    if (p instanceof NewsArchiveProvider) {
		((NewsArchiveProvider) p).onNewsMessage(addr, message);
	    }
	}
    }

    public void onSubscribe(String addr, String uid) {
	Iterator i = _providers.iterator();
	while (i.hasNext()) {
	    ArchiveProvider p = (ArchiveProvider) i.next();
	    if (p instanceof NewsArchiveProvider) {
		((NewsArchiveProvider) p).onSubscribe(addr, uid);
	    }
	}
    }

    public void onUnsubscribe(String addr, String uid) {
	Iterator i = _providers.iterator();
	while (i.hasNext()) {
	    ArchiveProvider p = (ArchiveProvider) i.next();
	    if (p instanceof NewsArchiveProvider) {
		((NewsArchiveProvider) p).onUnsubscribe(addr, uid);
	    }
	}
    }

    public void newPoll(String originator, Poll pollData) {
	// Only providers implementing PollArchiveProvider get poll events. Others are skipped without
	// error.
	Iterator i = _providers.iterator();
	while (i.hasNext()) {
	    ArchiveProvider p = (ArchiveProvider) i.next();
	    if (p instanceof PollArchiveProvider) {
		((PollArchiveProvider) p).newPoll(originator, pollData);
	    }
	}
    }

    public void pollAnswer(String originator, String pollId, String answer) {
	Iterator i = _providers.iterator();
	while (i.hasNext()) {
	    ArchiveProvider p = (ArchiveProvider) i.next();
	    if (p instanceof PollArchiveProvider) {
		((PollArchiveProvider) p).pollAnswer(originator, pollId, answer);
	    }
	}
    }
}
