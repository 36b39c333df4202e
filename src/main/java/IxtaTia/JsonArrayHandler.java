/*
 * Extends the JSON row parser to keep two paths in step with start and end events: keyPath, which
 * follows the position under the current row, and aggregatePath, used only when useAggregate is
 * set. writeValue looks these paths up in the name mappings to fill row columns, and flushRow, in
 * flattened-documents or relational array mode, adds generated id columns numbered by running
 * counters. emitPending then drains finished rows to the stream handler, holding back relational
 * rows that have no id value when a root name is set, and may add an outer-value row. Any
 * exception during an event is stored in lastError, and later start and end events are ignored.
 */
package IxtaTia;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class JsonArrayHandler extends JsonRowParser {
    /**
     * Set when some mapped path has a '[' after its first character; it turns on the lookups of
     * the whole current path in writeValue.
     */
    protected boolean hasInnerBrackets = false;
    protected boolean hasBracketEnds = false;
    protected PathBuilder keyPath;
    protected StringBuilder keyPathBuffer;
    protected PathBuilder aggregatePath;
    protected StringBuilder aggregatePathBuffer;
    protected boolean flattenDocuments = false;
    /**
     * Replaced only by non-empty values; flushRow writes it as the child id column and, joined to
     * the root name, as the parent id column, so root name "items" gives "items_id".
     */
    protected String idKey = "_id";
    protected boolean useAggregate = false;
    private String basePath = "";
    /**
     * Stays -1 until setBasePath, so in relational mode every path is at least this long and none
     * equals it, and counts[0] is then never incremented.
     */
    private int basePathLength = -1;
    private String rootName = null;
    // 2 = relational, 1 = flattened documents, 0 = none
    protected int arrayMode = 0;
    private String separator = ":";
    /**
     * One counter and one column name per distinct row path, indexed by the slot stored in
     * indexByPath; growSlots doubles both arrays when full.
     */
    private int[] counts = new int[12];
    private String[] names = new String[12];
    private Hashtable<String, Integer> indexByPath = new Hashtable<>();
    /**
     * Column position of the generated id column, found the first time flushRow sees it among the
     * row's column indexes; -1 until then, which emitPending treats as no id.
     */
    private int idColumnIndex = -1;

    public JsonArrayHandler(SchemaWriter writer) throws SchemaException {
        super(writer);
        this.keyPath = new PathBuilder(this.pathOptions);
        this.keyPathBuffer = this.keyPath.getBuffer();
        this.aggregatePath = new PathBuilder(this.pathOptions);
        this.aggregatePathBuffer = this.aggregatePath.getBuffer();
    }

    @Override
    public void setNameMappings(Hashtable mappings) throws SchemaException {
        super.setNameMappings(mappings);
        // Only runs when paths are mapped, and the two flags are only ever turned on, never reset
        // by a later call.
        if (this.hasPaths) {
            Enumeration keys = this.pathValues.keys();
            while(keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                // A key ending in a bracket makes writeValue look up empty
                // values under the token name.
                if (!this.hasBracketEnds && key.endsWith("]")) {
                    this.hasBracketEnds = true;
                }

                // A '[' at position 0 does not count, since the check is greater than zero.
                if (!this.hasInnerBrackets && key.indexOf('[') > 0) {
                    this.hasInnerBrackets = true;
                }
            }
        }

    }

    public void setFlattenDocuments(boolean enabled) {
        this.flattenDocuments = enabled;
    }

    public void handleMatchedValue(String value) {
        if (!StringUtils.isEmpty(value)) {
            this.idKey = value;
        }
    }

    public void setRootName(String value) {
        if (!StringUtils.isEmpty(value)) {
            this.rootName = value;
        }
    }

    public void setBasePath(String path) {
        if (!StringUtils.isEmpty(path)) {
            // The normalized path and its cached length are what flushRow compares row paths
            // against.
            this.basePath = normalizePath(path, this.caseSensitive);
            this.basePathLength = this.basePath.length();
            // With no root name set, the last segment of the base path (after the last '/')
            // becomes the root name, so "/json/items" gives "items".
            if (StringUtils.isEmpty(this.rootName)) {
                this.rootName = this.basePath.substring(this.basePath.lastIndexOf('/') + 1);
            }

        }
    }

    public void setArrayMode(String mode) {
        // Comparison ignores case, and any other text, including the empty string, selects mode 0;
        // a null mode throws NullPointerException.
        String upperMode = mode.toUpperCase();
        if (upperMode.toUpperCase().equals("RELATIONAL")) {
            this.arrayMode = 2;
        } else if (upperMode.toUpperCase().equals("FLATTENEDDOCUMENTS")) {
            this.arrayMode = 1;
        } else {
            this.arrayMode = 0;
        }
    }

    @Override
    public void startElement(String name) {
        // After the first stored error every later start event is skipped.
        if (this.lastError == null) {
            super.startElement(name);
            String resolved = this.resolveName(name);
            // The aggregate path is updated first, and a failure there returns before keyPath is
            // touched.
            if (this.useAggregate) {
                try {
                    this.updateAggregatePath(resolved, this.inArray, this.inObject);
                } catch (Exception e) {
                    this.lastError = e;
                    return;
                }
            }

            if (this.rowBuilder.isActive()) {
                try {
                    this.updatePrimaryPath(resolved, this.inArray, this.inObject);
                    // In flattened mode, entering an object inside an active row runs onStreamEnd,
                    // which calls flushRow(false) to write id columns for the row reached so far.
                    if (this.flattenDocuments && this.inObject) {
                        this.onStreamEnd();
                    }

                } catch (Exception e) {
                    this.lastError = e;
                }
            }
        }
    }

    @Override
    public void endElement(String name) {
        if (this.lastError == null) {
            String resolved = this.resolveName(name);

            try {
                // An unnamed end inside the row depth recomputes keyPath as for a plain value
                // before the superclass handles the end.
                if (StringUtils.isEmpty(resolved) && this.keyPath.length() <= this.rowBuilder.getRowPath().length()) {
                    this.updatePrimaryPath(resolved, false, false);
                }

                super.endElement(name);
                // Paths are popped only for named elements, and the aggregate path only when it is
                // in use.
                if (!StringUtils.isEmpty(resolved)) {
                    this.keyPath.pop();
                    if (this.useAggregate) {
                        this.aggregatePath.pop();
                    }
                }

            } catch (Exception e) {
                this.lastError = e;
            }

        }
    }

    @Override
    protected void writeValue(String value) throws SchemaException {
        // For an empty value under bracket-ended mappings, the last token's name is pushed only
        // long enough to build the lookup path and then popped, so keyPath is unchanged; a match
        // stores currentValue, not value, and processing continues below.
        if (this.hasBracketEnds && StringUtils.isEmpty(value)) {
            int index = this.tokens.size() - 1;
            this.keyPath.push(this.tokens.nameAt(index));
            String path = this.keyPath.toString();
            this.keyPath.pop();
            if (this.pathValues.containsKey(path)) {
                this.rowBuilder.setColumn(path, (String)this.pathValues.get(path), this.currentValue);
            }

            if (this.useAggregate) {
                this.aggregatePath.push(this.tokens.nameAt(index));
                path = this.aggregatePath.toString();
                this.aggregatePath.pop();
                if (this.pathValues.containsKey(path)) {
                    this.rowBuilder.setColumn(path, (String)this.pathValues.get(path), this.currentValue);
                }
            }
        }

        // A mapped current path sets the column and returns; text is also written only when the
        // path holds an array index and differs in length from pathBuilder's path.
        if (this.hasInnerBrackets) {
            String path = this.keyPath.toString();
            if (this.pathValues.containsKey(path)) {
                this.rowBuilder.setColumn(path, (String)this.pathValues.get(path), this.currentValue);
                if (this.keyPath.hasArrayIndex() && path.length() != this.pathBuilder.length()) {
                    super.writeTextValue(value, true);
                }

                return;
            }

            if (this.useAggregate) {
                path = this.aggregatePath.toString();
                if (this.pathValues.containsKey(path)) {
                    this.rowBuilder.setColumn(path, (String)this.pathValues.get(path), this.currentValue);
                    if (this.aggregatePath.hasArrayIndex() && path.length() != this.pathBuilder.length()) {
                        super.writeTextValue(value, true);
                    }

                    return;
                }
            }
        }

        // Rows at a repeat path go to the superclass writeValue; other values are stored under
        // keyPath unless that path is one of the mapped paths.
        if (this.includeValues && this.rowBuilder.isActive()) {
            if (this.hasRepeatPaths && this.repeatPaths.contains(this.rowBuilder.getRowPath())) {
                super.writeValue(value);
                return;
            }

            String path = this.keyPath.toString();
            if (!this.hasPaths || !this.pathValues.containsKey(path)) {
                this.rowBuilder.setValue(path, this.currentValue);
            }
        }

        // Every value not returned above is also written as text.
        super.writeTextValue(value, true);
    }

    @Override
    protected void emitPending() throws SchemaException {
        // Each finished row is copied into the context's current row; in relational mode with a
        // root name, a row whose id column is unknown or empty is not passed on, and its values
        // are kept in pendingValues, the last such row winning.
        boolean emitted = false;
        Vector pendingValues = null;

        while(this.rowBuilder.nextRow()) {
            this.emitPage();
            DocumentKey row = this.context.currentRow();
            row.setActive(true);
            row.setValues(this.rowBuilder.getValues());
            row.setColumnIndexes(this.rowBuilder.getColumnIndexes());
            if (this.arrayMode == 2 && !StringUtils.isEmpty(this.rootName) && (this.idColumnIndex < 0 || StringUtils.isEmpty(row.getValue(this.idColumnIndex)))) {
                pendingValues = row.getValues();
            } else {
                emitted = true;
                // With no stream handler the row is discarded instead of processed.
                if (this.streamHandler == null) {
                    this.context.discardRow();
                } else {
                    this.streamHandler.processRow(this.context);
                }
            }
        }

        // The outer-value row is added only when no row was passed on in this call and both
        // outer-value flags are set.
        if (!emitted && this.outerValueEmitted && this.emitOuterValue) {
            DocumentKey row = this.context.currentRow();
            row.setActive(true);
            if (pendingValues != null) {
                HashMap columnIndexes = this.rowBuilder.getColumnIndexes();
                int outerIndex;
                // A missing @isoutervalue column gets the next free index and the pending values
                // are padded with nulls to reach it; for example with 3 columns and 2 pending
                // values the index is 3, the list grows to 4 and index 3 becomes "true".
                if (columnIndexes.containsKey("@isoutervalue")) {
                    outerIndex = (Integer)columnIndexes.get("@isoutervalue");
                } else {
                    outerIndex = columnIndexes.size();
                    columnIndexes.put("@isoutervalue", columnIndexes.size());
                }

                while(pendingValues.size() <= outerIndex) {
                    pendingValues.add(null);
                }

                pendingValues.set(outerIndex, "true");
                row.setValues(pendingValues);
            } else {
                // With no held-back row, a new row is completed holding the outer-value column
                // under /json/@isoutervalue.
                this.rowBuilder.setColumn("/json/@isoutervalue", "@isoutervalue", "true");
                this.rowBuilder.completeRow();
                row.setValues(this.rowBuilder.getValues());
            }

            row.setColumnIndexes(this.rowBuilder.getColumnIndexes());
            if (this.streamHandler == null) {
                this.context.discardRow();
            } else {
                this.streamHandler.processRow(this.context);
            }
        }

    }

    /**
     * Below the row depth, arrays and objects push the name of the token before the last when that
     * token is "[", otherwise an index, and plain values push their name; at or above it, an array
     * element is pushed the same way and anything else resets keyPath to pathBuilder's full path.
     */
    private void updatePrimaryPath(String name, boolean isArray, boolean isObject) {
        if (this.keyPath.length() > this.rowBuilder.getRowPath().length()) {
            if (isArray || isObject) {
                int index = this.tokens.size() - 2;
                if (this.tokens.tokenAt(index).equals("[")) {
                    this.keyPath.push(this.tokens.nameAt(index));
                } else {
                    this.keyPath.pushIndex();
                }
            } else {
                this.keyPath.push(name);
            }
        } else if (isArray && isArrayElement(this.tokens, this.tokens.size() - 1)) {
            int index = this.tokens.size() - 2;
            if (this.tokens.tokenAt(index).equals("[")) {
                this.keyPath.push(this.tokens.nameAt(index));
            } else {
                this.keyPath.pushIndex();
            }
        } else {
            this.keyPath.clear();
            this.keyPath.append(this.pathBuilder.toString());
        }

    }

    /**
     * Unlike the primary path this always pushes: the element name for a plain value, otherwise
     * the bracketed token's name or an index.
     */
    private void updateAggregatePath(String name, boolean isArray, boolean isObject) {
        if (isArray && isArrayElement(this.tokens, this.tokens.size() - 1)) {
            int index = this.tokens.size() - 2;
            if (this.tokens.tokenAt(index).equals("[")) {
                this.aggregatePath.push(this.tokens.nameAt(index));
            } else {
                this.aggregatePath.pushIndex();
            }
        } else if (!isArray && !isObject) {
            this.aggregatePath.push(name);
        } else {
            int index = this.tokens.size() - 2;
            if (this.tokens.tokenAt(index).equals("[")) {
                this.aggregatePath.push(this.tokens.nameAt(index));
            } else {
                this.aggregatePath.pushIndex();
            }
        }

    }

    @Override
    protected void onStreamEnd() throws Exception {
        this.flushRow(false);
    }

    protected void flushRow(boolean adjustLength) throws Exception {
        // Only flattened mode with an array mode adds ids, and only when keyPath is exactly at the
        // row depth or the row path is a repeat path.
        if (this.flattenDocuments && this.arrayMode != 0) {
            if (this.keyPath.length() != this.rowBuilder.getRowPath().length() && (!this.hasRepeatPaths || !this.repeatPaths.contains(this.rowBuilder.getRowPath()))) {
                return;
            }

            if (this.arrayMode == 2) {
                // pathBuilder stands in for keyPath when keyPath is empty and repeat paths exist.
                PathBuilder path = this.keyPath.length() == 0 && this.hasRepeatPaths ? this.pathBuilder : this.keyPath;
                String pathText = path.toString();
                int length = pathText.length();
                // A path exactly as long as the base path counts a parent record in counts[0];
                // shorter paths are ignored and longer ones get id columns; for base "/json/items"
                // (11 characters) a path of length 11 counts a parent.
                if (length >= this.basePathLength) {
                    if (length == this.basePathLength) {
                        ++this.counts[0];
                    } else {
                        String columnPath;
                        String columnName;
                        // A direct child row (path length, plus 2 when adjustLength, equal to the
                        // row path's) gets the parent count as its root id and the next counts[1]
                        // as its own id, so after two parents the third child gets items_id=2 and
                        // _id=3; counts[1] is not reset here, so child ids keep counting across
                        // parents.
                        if (pathText.length() + (adjustLength ? 2 : 0) == this.rowBuilder.getRowPath().length()) {
                            if (!StringUtils.isEmpty(this.rootName)) {
                                path.push(this.rootName + this.idKey);
                                columnPath = path.toString();
                                path.pop();
                                if (this.pathValues.containsKey(columnPath)) {
                                    columnName = (String)this.pathValues.get(columnPath);
                                    this.rowBuilder.setColumn(columnPath, columnName, StringUtils.valueOf(this.counts[0]));
                                } else {
                                    this.rowBuilder.setColumn(columnPath, this.rootName + this.idKey, StringUtils.valueOf(this.counts[0]));
                                }
                            }

                            ++this.counts[1];
                            path.push(this.idKey);
                            pathText = path.toString();
                            path.pop();
                            if (this.pathValues.containsKey(pathText)) {
                                columnName = (String)this.pathValues.get(pathText);
                                this.rowBuilder.setColumn(pathText, columnName, StringUtils.valueOf(this.counts[1]));
                                if (this.idColumnIndex < 0 && this.rowBuilder.getColumnIndexes().containsKey(columnName)) {
                                    this.idColumnIndex = (Integer)this.rowBuilder.getColumnIndexes().get(columnName);
                                }
                            } else {
                                this.rowBuilder.setColumn(pathText, this.idKey, StringUtils.valueOf(this.counts[1]));
                                if (this.idColumnIndex < 0 && this.rowBuilder.getColumnIndexes().containsKey(this.idKey)) {
                                    this.idColumnIndex = (Integer)this.rowBuilder.getColumnIndexes().get(this.idKey);
                                }
                            }
                        } else {
                            // Deeper rows build the same two columns from strings: the row path
                            // plus the encoded root id name, and the normalized path plus the
                            // encoded id key, when the row path is a prefix of the path.
                            pathText = PathBuilder.normalize(pathText, this.caseSensitive);
                            if (PathBuilder.isPrefixPath(this.rowBuilder.getRowPath(), pathText)) {
                                if (!StringUtils.isEmpty(this.rootName)) {
                                    columnPath = this.rowBuilder.getRowPath() + "/" + PathBuilder.encodeSegment(this.rootName + this.idKey, this.caseSensitive);
                                    if (this.pathValues.containsKey(columnPath)) {
                                        columnName = (String)this.pathValues.get(columnPath);
                                        this.rowBuilder.setColumn(columnPath, columnName, StringUtils.valueOf(this.counts[0]));
                                    } else {
                                        this.rowBuilder.setColumn(columnPath, this.rootName + this.idKey, StringUtils.valueOf(this.counts[0]));
                                    }
                                }

                                ++this.counts[1];
                                String idPath = pathText + "/" + PathBuilder.encodeSegment(this.idKey, this.caseSensitive);
                                if (this.pathValues.containsKey(idPath)) {
                                    String mappedName = (String)this.pathValues.get(idPath);
                                    this.rowBuilder.setColumn(idPath, mappedName, StringUtils.valueOf(this.counts[1]));
                                    if (this.idColumnIndex < 0 && this.rowBuilder.getColumnIndexes().containsKey(mappedName)) {
                                        this.idColumnIndex = (Integer)this.rowBuilder.getColumnIndexes().get(mappedName);
                                    }
                                } else {
                                    this.rowBuilder.setColumn(idPath, this.idKey, StringUtils.valueOf(this.counts[1]));
                                    if (this.idColumnIndex < 0 && this.rowBuilder.getColumnIndexes().containsKey(this.idKey)) {
                                        this.idColumnIndex = (Integer)this.rowBuilder.getColumnIndexes().get(this.idKey);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.arrayMode == 1) {
                int slot;
                // Each distinct row path gets the next slot on first sight, with its counter at 0
                // and a name from the row path, the separator and idKey, such as a path-based name
                // followed by ":_id".
                if (!this.indexByPath.containsKey(this.rowBuilder.getRowPath())) {
                    slot = this.indexByPath.size();
                    // The new slot equals the current count, so the arrays grow just when 12 paths
                    // are in use, doubling to 24.
                    if (slot >= this.counts.length) {
                        this.growSlots();
                    }

                    this.indexByPath.put(this.rowBuilder.getRowPath(), slot);
                    this.counts[slot] = 0;
                    this.names[slot] = ColumnNaming.fromPath(this.rowBuilder.getRowPath(), this.separator, this.hasRepeatPaths) + this.separator + this.idKey;
                    // With repeat paths, a name equal to an earlier slot's is rebuilt with
                    // fromPathUnique so the two id columns do not clash.
                    if (this.hasRepeatPaths) {
                        for(int i = slot - 1; i >= 0; --i) {
                            if (this.names[slot].equals(this.names[i])) {
                                this.names[slot] = ColumnNaming.fromPathUnique(this.rowBuilder.getRowPath(), this.separator, this.hasRepeatPaths, true) + this.separator + this.idKey;
                                break;
                            }
                        }
                    }
                } else {
                    slot = this.indexByPath.get(this.rowBuilder.getRowPath()).intValue();
                }

                // Incremented before writing, so the first row at a path gets id "1".
                ++this.counts[slot];
                String idPath;
                // Repeat-path rows take the id path from the row path string; others push idKey
                // onto keyPath briefly.
                if (this.hasRepeatPaths && this.repeatPaths.contains(this.rowBuilder.getRowPath())) {
                    idPath = this.rowBuilder.getRowPath() + "/" + this.idKey;
                } else {
                    this.keyPath.push(this.idKey);
                    idPath = this.keyPath.toString();
                    this.keyPath.pop();
                }

                // A mapped id path uses the mapped column name, otherwise the slot's generated
                // name.
                if (this.pathValues.containsKey(idPath)) {
                    this.rowBuilder.setColumn(idPath, (String)this.pathValues.get(idPath), StringUtils.valueOf(this.counts[slot]));
                } else {
                    this.rowBuilder.setColumn(idPath, this.names[slot], StringUtils.valueOf(this.counts[slot]));
                }
            }

        }
    }

    // doubles the capacity of the per-path counter and name arrays
    private void growSlots() {
        int newLength = this.counts.length * 2;
        int[] newCounts = new int[newLength];
        String[] newNames = new String[newLength];

        // Copies only the slots in use; called from flushRow this is every slot, since growth
        // happens only when the count reaches the array length.
        for(int i = 0; i < this.indexByPath.size(); ++i) {
            newCounts[i] = this.counts[i];
            newNames[i] = this.names[i];
        }

        this.counts = newCounts;
        this.names = newNames;
    }
}
