package com.meltatra.im.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server's settings, read once from the file named by the system property "iim.conf"
 * (default iim.conf in the working folder).
 */
public class ServerConfig extends Properties {

    /**
     * Stays null until the first call; after that every caller, tests included, shares and may
     * change this one instance.
     */
    private static ServerConfig config = null;

    /**
     * Lazily creates and loads the one shared instance. A file that is missing or can't be read
     * leaves the settings empty.
     */
    public static synchronized ServerConfig getServerConfig() {
	// Synchronized, so concurrent first calls create and load only one instance.
	if (config == null) {
	    config = new ServerConfig();
	    String file = System.getProperty("iim.conf", "iim.conf");
	    try {
		InputStream in = new FileInputStream(file);
		try {
		    config.load(in);
		} finally {
		    in.close();
		}
	    } catch (IOException e) {
		System.err.println("Cannot read settings " + file + ": " + e);
	    }
	}
	return config;
    }

    public String getSetting(String name) {
	// Gives null when the setting is absent.
	return getProperty(name);
    }

    public String getSetting(String name, String def) {
	return getProperty(name, def);
    }
}
