package com.meltatra.im.server;

/**
 * The server; here only what the archive needs of it.
 */
public class NMS {

    /**
     * @return the setting iim_server.log_dir, default "log"
     */
    public static String getLogDir() {
	// Without the setting, "log" is relative to the working folder.
	return ServerConfig.getServerConfig().getSetting("iim_server.log_dir", "log");
    }
}
