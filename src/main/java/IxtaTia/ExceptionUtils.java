package IxtaTia;

class ExceptionUtils {
	/**
	 * The message of the exception, or its class name when it has none.
	 */
	public static String describe(Exception e) {
		// Some exceptions carry no message; the class name still says what failed.
		return StringUtils.isEmpty(e.getMessage()) ? e.getClass().getSimpleName() : e.getMessage();
	}
}
