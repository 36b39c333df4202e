package IxtaTia;

/**
 * Hands what an operation logs to the connection, where the caller reads it as a warning.
 */
class ActivityLogger {
	private final ElasticsearchConnection connection;

	ActivityLogger(ElasticsearchConnection connection) {
		this.connection = connection;
	}

	/**
	 * Logs the message with {0}, {1}, ... replaced by the arguments, under its category.
	 */
	void log(int level, String category, String message, String... args) {
		// The message is looked up through LogMessages.bundle and prefixed with "category: ". The
		// level goes to the connection with it.
		connection.addMessage(category + ": " + MessageFormatter.format(LogMessages.bundle, message, args), level);
	}
}
