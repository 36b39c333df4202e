package IxtaTia;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Writes text files.
 */
class FileUtil {
	/**
	 * Writes the text in the charset. Mode 1 refuses a file that exists, mode 2 creates or replaces
	 * it; append adds the text to the end of the file instead of replacing its content.
	 */
	static void write(Charset charset, String text, String path, int mode, boolean append) throws IOException {
		// CREATE_NEW makes an existing file an error; any mode but 1 creates or opens it.
		// TRUNCATE_EXISTING clears the old content unless appending.
		Files.write(Paths.get(path), text.getBytes(charset), mode == 1 ? StandardOpenOption.CREATE_NEW : StandardOpenOption.CREATE,
			append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
	}

	static void writeFile(Charset charset, String text, String path, int mode, boolean append) throws SchemaException {
		try {
			write(charset, text, path, mode, append);
		}
		catch (IOException e) {
			// The path goes into the message, because the IOException may not name it.
			throw new SchemaException("FileUtil", "Unable to write " + path + ": " + ExceptionUtils.describe(e));
		}
	}
}
