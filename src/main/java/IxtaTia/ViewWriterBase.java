package IxtaTia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Base of the writers of a view file: the file's path, the logger, and the delegate that keeps a
 * copy of the file while it is rewritten.
 */
abstract class ViewWriterBase {
	protected final String filePath;
	protected final ActivityLogger logger;
	private final FileBackup delegate;

	protected ViewWriterBase(String filePath, ActivityLogger logger) {
		this.filePath = filePath;
		this.logger = logger;
		this.delegate = new FileBackup(Paths.get(filePath));
	}

	protected FileBackup getDelegate() {
		return delegate;
	}

	/**
	 * Between begin and end the file's former content stays in path + ".bak", so the views saved
	 * before survive a write that fails after the file was removed.
	 */
	static class FileBackup {
		private final Path file;
		private final Path backup;

		FileBackup(Path file) {
			this.file = file;
			this.backup = Paths.get(file + ".bak");
		}

		void begin() throws SchemaException {
			try {
				if (Files.exists(file)) {
					Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			catch (IOException e) {
				throw new SchemaException("ViewWriterBase", "Unable to copy " + file + ": " + ExceptionUtils.describe(e));
			}
		}

		void end() throws SchemaException {
			try {
				Files.deleteIfExists(backup);
			}
			catch (IOException e) {
				throw new SchemaException("ViewWriterBase", "Unable to remove " + backup + ": " + ExceptionUtils.describe(e));
			}
		}
	}
}
