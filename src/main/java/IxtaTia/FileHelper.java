package IxtaTia;

import java.io.IOException;

/**
 * Writes the files an operation produces.
 */
class FileHelper {
	/**
	 * Writes the text as UTF-8; mode and append as FileUtil.write takes them.
	 */
	static void writeText(SchemaWriter writer, String text, String path, int mode, boolean append) throws IOException {
		// The text is always encoded as UTF-8, whatever the platform default.
		FileUtil.write(Charsets.UTF_8, text, path, mode, append);
	}
}
