/*
 * Reads the whole file into memory and sends its name and bytes in one call through a fresh
 * client. The finally block closes that client's connection even when reading or the call throws.
 */
package com.torlelin.cloudagent.api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Uploads one file to the agent at host:port ({@link FileUploadService}).
 */
public class UploadFileLogic {

	private final File file;
	private final String host;
	private final int port;
	private final long timeout;
	private final boolean secure;

	public UploadFileLogic(File file, String host, int port, long timeout, boolean secure) {
		this.file = file;
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.secure = secure;
	}

	/** The file's path on the agent's machine. */
	public String upload() throws IOException {
		FileUploadService service = AgentManagementClientFactory.create(FileUploadService.class, host, port,
				(int) timeout, secure);
		try {
			return service.upload(file.getName(), Files.readAllBytes(file.toPath()));
		} finally {
			AgentManagementClientFactory.closeClient(service);
		}
	}
}
