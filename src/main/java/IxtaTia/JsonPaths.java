package IxtaTia;

/**
 * Where the rows of a search answer live: each hit is a document, its source below it.
 */
public class JsonPaths {
	public static final String DOCUMENT_ROOT = "/json/hits/hits/";
	public static final String ELEMENT_ROOT = "/json/hits/hits/_source/";
}
