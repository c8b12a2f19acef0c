package com.torlelin.cloudagent.api;

import java.io.IOException;

/**
 * The agent's file store: keeps an uploaded file and answers the path it has on the agent's machine.
 */
public interface FileUploadService {

	String upload(String fileName, byte[] content) throws IOException;
}
