/*
 * Collects named queries into a JSON object and rewrites the view file with it on close. open must
 * come before writeEntry, which relies on the buffer open creates. The delegate is begun in open
 * and ended in close.
 */
package IxtaTia;

class UserDefinedViewWriter extends ViewWriterBase {
	StringBuilder buff;

	public UserDefinedViewWriter(final String filePath, final ActivityLogger logger) {
		super(filePath, logger);
	}

	public void open() throws SchemaException {
		this.getDelegate().begin();
		if (this.buff == null) {
			this.buff = new StringBuilder();
		}
		else {
			this.buff.setLength(0);
		}
	}

	/**
	 * A non-empty buffer gets its closing brace and replaces any existing file as UTF-8; a write
	 * failure is logged and rethrown before the delegate is ended. With no entries, any old file
	 * is deleted. Errors from ending the delegate are only logged.
	 */
	public void close() throws SchemaException {
		if (this.buff != null && this.buff.length() > 0) {
			this.buff.append(StringUtils.NEWLINE).append("}");
			if (StringUtils.fileExists(this.filePath)) {
				StringUtils.deleteFile(this.filePath);
			}
			try {
				FileUtil.writeFile(Charsets.UTF_8, this.buff.toString(), this.filePath, 2, false);
			}
			catch (SchemaException e) {
				if (this.logger != null) {
					this.logger.log(1, LogMessages.bundle.getMessage("UserDefinedViewWriter"), "Closing the user defined view failed. Error: {0}", StringUtils.getStackTrace(e));
				}
				throw e;
			}
			this.buff.setLength(0);
		}
		else if (StringUtils.fileExists(this.filePath)) {
			StringUtils.deleteFile(this.filePath);
		}
		try {
			this.getDelegate().end();
		}
		catch (SchemaException e) {
			if (this.logger != null) {
				this.logger.log(3, LogMessages.bundle.getMessage("UserDefinedViewWriter"), "Closing the user defined view failed. Error: {0}", StringUtils.getStackTrace(e));
			}
		}
	}

	/**
	 * The first entry opens the object and later ones are comma-separated, giving
	 * name:{"query":request} per entry.
	 */
	public void writeEntry(final String name, final String request) {
		if (this.buff.length() == 0) {
			this.buff.append("{").append(StringUtils.NEWLINE);
		}
		else {
			this.buff.append(",").append(StringUtils.NEWLINE);
		}
		this.buff.append("\t").append(StringUtils.toJsonString(name)).append(":{").append(StringUtils.NEWLINE);
		this.buff.append("\t\t\"query\":").append(StringUtils.toJsonString(request)).append(StringUtils.NEWLINE);
		this.buff.append("\t}");
	}
}
