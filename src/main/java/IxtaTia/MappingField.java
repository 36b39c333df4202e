package IxtaTia;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One field of an index mapping, with the fields below it, as ElasticSearchMappingSchema reads it.
 */
public class MappingField {
	public static final int FIELD = 0;
	public static final int OBJECT = 1;
	public static final int ARRAY = 2;

	private int kind;
	private final String name;
	private String type;
	private String format = "";
	private boolean analyzed = true;
	private boolean fieldData = false;
	private MappingField parent;
	private final Vector<MappingField> children = new Vector<>();
	private final Hashtable<String, String> subFields = new Hashtable<>();

	/**
	 * An object starts with the type "object", a field with "string" until its mapping says more.
	 */
	public MappingField(int kind, String name) {
		this.kind = kind;
		this.name = name;
		this.type = kind == FIELD ? "string" : "object";
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) throws SchemaException {
		if (kind != FIELD && kind != OBJECT && kind != ARRAY) {
			throw new SchemaException("MappingField", "Unknown field kind " + kind + ".");
		}
		this.kind = kind;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public boolean isAnalyzed() {
		return analyzed;
	}

	public void setAnalyzed(boolean analyzed) {
		this.analyzed = analyzed;
	}

	public boolean isFieldData() {
		return fieldData;
	}

	public void setFieldData(boolean fieldData) {
		this.fieldData = fieldData;
	}

	public MappingField getParent() {
		return parent;
	}

	public void setParent(MappingField parent) {
		this.parent = parent;
	}

	public void addChild(MappingField child) {
		children.add(child);
	}

	public Vector<MappingField> getChildren() {
		return children;
	}

	public MappingField getChild(int index) {
		return children.get(index);
	}

	/**
	 * Multi-fields of this field, such as a keyword sub-field: name to type.
	 */
	public Hashtable<String, String> getSubFields() {
		return subFields;
	}

	public void addSubField(String name, String type) {
		subFields.put(name, type);
	}
}
