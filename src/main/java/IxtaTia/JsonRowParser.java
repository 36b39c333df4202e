package IxtaTia;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Turns a JSON answer into rows. The document's root object is the element "json", so a path
 * reads "/json/hits/hits/_source/a". Each element at a repeat path (an array's elements share the
 * array's path) is one row; values at the paths of the name mappings become that row's columns,
 * and elements at an aggregate path become a column holding their JSON text. The subclass decides
 * how finished rows go out (emitPending).
 */
public abstract class JsonRowParser {
	private static final int ARRAY = 1;
	private static final int OBJECT = 2;
	private static final int VALUE = 3;

	protected SchemaWriter context;
	protected int pathOptions = 0;
	protected boolean caseSensitive = false;
	protected PathBuilder pathBuilder = new PathBuilder(0);
	protected TokenList tokens = new TokenList();
	protected RowBuilder rowBuilder = new RowBuilder();
	protected Hashtable pathValues = new Hashtable();
	protected boolean hasPaths = false;
	protected Vector<String> repeatPaths = new Vector<>();
	protected boolean hasRepeatPaths = false;
	/**
	 * inArray: the element just started is an element of an array; inObject: it is an object
	 * element of an array that begins a row.
	 */
	protected boolean inArray = false;
	protected boolean inObject = false;
	protected String currentValue;
	protected boolean includeValues = true;
	protected Exception lastError;
	protected RequestExecutor streamHandler;
	protected boolean outerValueEmitted = false;
	protected boolean emitOuterValue = true;
	private Hashtable<String, String> aggregatePaths = new Hashtable<>();
	private final Vector<String> wildcards = new Vector<>();
	private String pageTokenPath;
	private String pageTokenFormat;
	private String pageToken;
	private int kind;
	private final ArrayList<Frame> frames = new ArrayList<>();
	private final ArrayList<Frame> captures = new ArrayList<>();

	/**
	 * One open element: whether it began a row, and the JSON text kept for it when it is captured.
	 */
	private static class Frame {
		String name;
		String path;
		int kind;
		boolean rowStart;
		boolean named;
		StringBuilder text;
		String column;
		int members = 0;
	}

	public JsonRowParser(SchemaWriter writer) {
		this.context = writer;
	}

	/**
	 * Reads the repeat elements, the response paths and the page token path from the request's
	 * properties.
	 */
	public void configure(DocumentKey props) throws SchemaException {
		for (int i = 0; i < props.countValues("repeatelement"); i++) {
			repeatPaths.add(normalizePath(props.getValue("repeatelement", i), caseSensitive));
		}
		hasRepeatPaths = repeatPaths.size() > 0;
		Hashtable<String, String> mappings = new Hashtable<>();
		for (int i = 0; i < props.countValues("JSONResponsePath"); i++) {
			mappings.put(props.getValue("JSONResponsePath", i), props.getValue("JSONResponseAttrName", i));
		}
		setNameMappings(mappings);
		for (String kind : new String[] {"Agg", "Doc"}) {
			for (int i = 0; i < props.countValues("JSONResponse" + kind + "Path"); i++) {
				aggregatePaths.put(normalizePath(props.getValue("JSONResponse" + kind + "Path", i), caseSensitive), props.getValue("JSONResponse" + kind + "AttrName", i));
			}
		}
		addWildcards(aggregatePaths);
		if (!StringUtils.isEmpty(props.getValue("pageTokenPath"))) {
			pageTokenPath = normalizePath(props.getValue("pageTokenPath"), caseSensitive);
			pageTokenFormat = StringUtils.defaultIfEmpty(props.getValue("pageTokenFormat"), "{0}");
		}
	}

	public void setNameMappings(Hashtable mappings) throws SchemaException {
		pathValues = new Hashtable();
		Enumeration keys = mappings.keys();
		while (keys.hasMoreElements()) {
			String path = (String)keys.nextElement();
			pathValues.put(normalizePath(path, caseSensitive), mappings.get(path));
		}
		hasPaths = pathValues.size() > 0;
		addWildcards(pathValues);
	}

	/**
	 * Notes the paths holding "*", the only ones a path is matched against one by one.
	 */
	private void addWildcards(Hashtable table) {
		Enumeration keys = table.keys();
		while (keys.hasMoreElements()) {
			String path = (String)keys.nextElement();
			if (path.indexOf('*') >= 0 && !wildcards.contains(path)) {
				wildcards.add(path);
			}
		}
	}

	public static String normalizePath(String path, boolean caseSensitive) {
		return PathBuilder.normalize(path, caseSensitive);
	}

	/**
	 * True when the element at the index is an array.
	 */
	protected static boolean isArrayElement(TokenList tokens, int index) {
		return tokens.tokenAt(index).equals("[");
	}

	protected String resolveName(String name) {
		return StringUtils.isEmpty(name) ? "" : PathBuilder.encodeSegment(name, caseSensitive);
	}

	/**
	 * Path patterns may hold "*" for any one segment.
	 */
	private static boolean matches(String pattern, String path) {
		if (pattern.indexOf('*') < 0) {
			return pattern.equals(path);
		}
		ArrayList<String> patternSegments = PathBuilder.splitSegments(pattern);
		ArrayList<String> pathSegments = PathBuilder.splitSegments(path);
		if (patternSegments.size() != pathSegments.size()) {
			return false;
		}
		for (int i = 0; i < patternSegments.size(); i++) {
			if (!patternSegments.get(i).equals("*") && !patternSegments.get(i).equals(pathSegments.get(i))) {
				return false;
			}
		}
		return true;
	}

	private String find(Hashtable table, String path) {
		Object name = table.get(path);
		for (int i = 0; name == null && i < wildcards.size(); i++) {
			if (table.containsKey(wildcards.get(i)) && matches(wildcards.get(i), path)) {
				name = table.get(wildcards.get(i));
			}
		}
		return (String)name;
	}

	/**
	 * Reads the whole document, then hands the rows on.
	 */
	public void parse(byte[] json) throws SchemaException {
		try (JsonParser parser = new JsonFactory().createParser(json)) {
			String name = "json";
			ArrayList<String> names = new ArrayList<>();
			for (JsonToken token = parser.nextToken(); token != null && lastError == null; token = parser.nextToken()) {
				boolean item = !frames.isEmpty() && frames.get(frames.size() - 1).kind == ARRAY;
				String key = item ? "" : name;
				switch (token) {
					case FIELD_NAME:
						name = parser.currentName();
						break;
					case START_OBJECT:
					case START_ARRAY:
						open(key, token == JsonToken.START_OBJECT ? OBJECT : ARRAY, item);
						names.add(key);
						break;
					case END_OBJECT:
					case END_ARRAY:
						endElement(names.remove(names.size() - 1));
						break;
					default:
						open(key, VALUE, item);
						currentValue = token == JsonToken.VALUE_NULL ? null : parser.getText();
						writeValue(token == JsonToken.VALUE_STRING ? StringUtils.toJsonString(parser.getText()) : parser.getText());
						endElement(key);
				}
			}
			if (lastError == null) {
				onStreamEnd();
				emitPending();
			}
		}
		catch (SchemaException e) {
			throw e;
		}
		catch (Exception e) {
			throw new SchemaException("JsonRowParser", "Unable to read the response: " + ExceptionUtils.describe(e));
		}
		if (lastError != null) {
			throw lastError instanceof SchemaException ? (SchemaException)lastError : new SchemaException("JsonRowParser", ExceptionUtils.describe(lastError));
		}
	}

	private void open(String name, int kind, boolean item) {
		this.kind = kind;
		this.inArray = item;
		startElement(name);
	}

	public void startElement(String name) {
		String resolved = resolveName(name);
		tokens.add(kind == OBJECT ? "{" : kind == ARRAY ? "[" : "", resolved);
		if (!resolved.isEmpty()) {
			pathBuilder.push(resolved);
		}
		Frame frame = new Frame();
		frame.name = name;
		frame.named = !inArray;
		frame.kind = kind;
		frame.path = pathBuilder.toString();
		for (Frame capture : captures) {
			appendMember(capture, frame.named ? name : null, kind == OBJECT ? "{" : kind == ARRAY ? "[" : "");
		}
		if (!frames.isEmpty()) {
			frames.get(frames.size() - 1).members++;
		}
		String column = find(aggregatePaths, frame.path);
		if ((column != null || frame.path.equals(pageTokenPath)) && kind != VALUE) {
			frame.column = column;
			frame.text = new StringBuilder(kind == OBJECT ? "{" : "[");
			captures.add(frame);
		}
		if (kind != ARRAY && hasRepeatPaths) {
			for (String repeat : repeatPaths) {
				frame.rowStart |= matches(repeat, frame.path);
			}
			if (frame.rowStart) {
				rowBuilder.startRow(frame.path);
			}
		}
		inObject = inArray && kind == OBJECT && frame.rowStart;
		frames.add(frame);
	}

	private void appendMember(Frame capture, String name, String text) {
		if (frames.get(frames.size() - 1).members > 0) {
			capture.text.append(',');
		}
		if (name != null) {
			capture.text.append(StringUtils.toJsonString(name)).append(':');
		}
		capture.text.append(text);
	}

	public void endElement(String name) {
		Frame frame = frames.remove(frames.size() - 1);
		try {
			for (Frame capture : captures) {
				if (capture != frame && frame.kind != VALUE) {
					capture.text.append(frame.kind == OBJECT ? '}' : ']');
				}
			}
			if (captures.remove(frame)) {
				String text = frame.text.append(frame.kind == OBJECT ? '}' : ']').toString();
				if (frame.path.equals(pageTokenPath)) {
					pageToken = text;
				}
				if (frame.column != null) {
					setColumn(frame.path, frame.column, text);
				}
			}
			if (frame.rowStart) {
				rowBuilder.completeRow();
			}
		}
		catch (Exception e) {
			lastError = e;
		}
		if (frame.named && !StringUtils.isEmpty(frame.name)) {
			pathBuilder.pop();
		}
	}

	private void setColumn(String path, String name, String value) {
		if (!rowBuilder.isActive()) {
			outerValueEmitted = true;
		}
		rowBuilder.setColumn(path, name, value);
	}

	/**
	 * Writes a value (as JSON text) into the mapped column and the open captures, and names an
	 * unmapped one by its path when values are included.
	 */
	protected void writeValue(String value) throws SchemaException {
		writeTextValue(value, true);
		String path = pathBuilder.toString();
		if (includeValues && rowBuilder.isActive() && find(pathValues, path) == null && find(aggregatePaths, path) == null) {
			rowBuilder.setValue(path, currentValue);
		}
	}

	/**
	 * Adds the value's JSON text to the open captures; for a value (not structure) also sets the
	 * column mapped to the current path.
	 */
	protected void writeTextValue(String value, boolean isValue) {
		for (Frame capture : captures) {
			capture.text.append(value);
		}
		if (!isValue) {
			return;
		}
		String path = pathBuilder.toString();
		String column = hasPaths ? find(pathValues, path) : null;
		if (column != null) {
			setColumn(path, column, currentValue);
		}
		column = find(aggregatePaths, path);
		if (column != null) {
			setColumn(path, column, currentValue);
		}
		if (path.equals(pageTokenPath)) {
			pageToken = currentValue;
		}
	}

	/**
	 * Hands the page token of this answer, in the page token format, to the writer before its
	 * rows go out: an answer without rows ends the paging.
	 */
	protected void emitPage() {
		if (pageToken != null) {
			context.setPageToken(pageTokenFormat.replace("{0}", pageToken));
		}
	}

	protected abstract void emitPending() throws SchemaException;

	protected abstract void onStreamEnd() throws Exception;
}
