package IxtaTia;

/**
 * The longest value of each column attribute, so the attributes of a schema file line up.
 */
class ColumnWidths {
	/**
	 * Each field starts at zero until a value is measured into it.
	 */
	int nameWidth;
	int typeWidth;
	int referencesWidth;
	int xPathWidth;
	int valueFormatWidth;
	int sourceFieldWidth;
	int esTypeWidth;
	int serverFormatWidth;
	int arrayTypeWidth;
	int fieldNamesWidth;
	int fieldTypesWidth;
}
