package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.torlelin.cloudagent.api.FileUploadService;

/**
 * Stand-in for the agent's FileUploadService: keeps each file in a temporary folder of its own.
 */
public class FileUploadStandIn implements FileUploadService {

	@Override
	public String upload(String fileName, byte[] content) throws IOException {
		Path file = Files.createTempDirectory("upload").resolve(fileName);
		Files.write(file, content);
		return file.toString();
	}
}
