package nds.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the Portal's file helpers.
 */
public class FileUtils {
	public static byte[] getFileContent(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}
}
