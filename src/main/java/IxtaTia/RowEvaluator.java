package IxtaTia;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Evaluates what the query builder could not send to the server on each row the server returned:
 * column values, constants, scalar functions (SPACE, SUBSTRING, TRIM), predicates, and the
 * aggregates of a group of rows.
 */
public class RowEvaluator implements EvaluationContext {
	private static final Hashtable<String, ScalarFunction> FUNCTIONS = new Hashtable<>();
	private DocumentKey row;

	static {
		for (ScalarFunction function : new ScalarFunction[] {new SpaceFunction(), new SubstringFunction(), new TrimFunction()}) {
			// Functions are keyed by their name field, and lookups uppercase the name first. A
			// function is found only when that name is upper case.
			FUNCTIONS.put(function.name, function);
		}
	}

	/**
	 * The scalar function of that name, or null.
	 */
	public static ScalarFunction getFunction(String name) {
		return FUNCTIONS.get(name.toUpperCase());
	}

	public void setRow(DocumentKey row) {
		this.row = row;
	}

	/**
	 * The expression's value on the current row: text, or null.
	 */
	public Object evaluate(Expression expression) throws Exception {
		// Only registered functions are evaluated here. Other calls fall through to the checks
		// below.
		if (expression instanceof FunctionCall && getFunction(((FunctionCall)expression).getName()) != null) {
			FunctionCall call = (FunctionCall)expression;
			Object[] args = new Object[call.getArguments().size()];
			for (int i = 0; i < args.length; i++) {
				args[i] = evaluate(call.getArguments().get(i));
			}
			return getFunction(call.getName()).evaluate(this, args);
		}
		if (expression instanceof ColumnReference) {
			return row.getValue(((ColumnReference)expression).getName());
		}
		if (expression instanceof ComparisonPredicate || expression instanceof LogicalPredicate || expression instanceof NotExpression) {
			// Predicates evaluate to a Boolean.
			return matches(expression);
		}
		// This is checked after ColumnReference, so a ColumnReference is always read by name and
		// never by alias.
		if (expression instanceof ColumnExpression) {
			return row.getValue(((ColumnExpression)expression).getAlias());
		}
		return expression.getValue().getString(null);
	}

	/**
	 * True when the predicate holds on the current row; a comparison with NULL never holds.
	 */
	public boolean matches(Expression predicate) throws Exception {
		if (predicate instanceof LogicalPredicate) {
			LogicalPredicate logical = (LogicalPredicate)predicate;
			return logical.getOperator() == LogicalOperator.And ? matches(logical.getLeft()) && matches(logical.getRight()) : matches(logical.getLeft()) || matches(logical.getRight());
		}
		if (predicate instanceof NotExpression) {
			return !matches(((NotExpression)predicate).getInner());
		}
		if (!(predicate instanceof ComparisonPredicate)) {
			// Any other expression holds only when its text reads as true.
			return StringUtils.toBoolean(String.valueOf(evaluate(predicate)), false);
		}
		ComparisonPredicate comparison = (ComparisonPredicate)predicate;
		Object left = evaluate(comparison.getLeft());
		switch (comparison.getOperator()) {
			case IS:
				return left == null;
			case IS_NOT:
				return left != null;
			case IN:
			case NOT_IN:
				// A NULL on the left makes both IN and NOT IN false.
				if (left == null) {
					return false;
				}
				boolean found = false;
				for (Expression value : ((ValueListExpression)comparison.getRight()).getValues()) {
					// Every list value is evaluated; there is no early exit on the first match.
					found |= compare(left, evaluate(value)) == 0;
				}
				return found == (comparison.getOperator() == ComparisonOperator.IN);
			default:
		}
		Object right = evaluate(comparison.getRight());
		if (left == null || right == null) {
			return false;
		}
		switch (comparison.getOperator()) {
			case EQUAL: return compare(left, right) == 0;
			case NOT_EQUAL: return compare(left, right) != 0;
			case BIGGER: return compare(left, right) > 0;
			case BIGGER_EQUAL: return compare(left, right) >= 0;
			case SMALLER: return compare(left, right) < 0;
			case SMALLER_EQUAL: return compare(left, right) <= 0;
			case LIKE: return like(left.toString(), right.toString());
			// Any other operator is a case-insensitive contains test.
			default: return left.toString().toLowerCase().contains(right.toString().toLowerCase());
		}
	}

	/**
	 * COUNT, SUM, AVG, MIN or MAX over a group of rows, leaving out nulls: COUNT(*) counts every
	 * row and COUNT(DISTINCT x) each value once. Null for another function, or for SUM, AVG, MIN
	 * and MAX of no values.
	 */
	public Object aggregate(FunctionCall call, List<DocumentKey> rows) throws Exception {
		String name = call.getName().toUpperCase();
		Expression argument = call.getArguments().isEmpty() ? null : call.getArguments().get(0);
		boolean distinct = argument instanceof FunctionCall && ((FunctionCall)argument).getName().equalsIgnoreCase("DISTINCT");
		List<Object> values = new ArrayList<>();
		double sum = 0;
		for (DocumentKey each : rows) {
			// This moves the current row, which is left on the last row of the group.
			setRow(each);
			// COUNT(*) and COUNT() count "*" for every row, so no row is left out as null.
			Object value = argument == null || argument instanceof StarExpression ? "*" : evaluate(distinct ? ((FunctionCall)argument).getArguments().get(0) : argument);
			// DISTINCT compares values with equals, so only equal values are counted once.
			if (value != null && !(distinct && values.contains(value))) {
				values.add(value);
				// SUM and AVG parse each value as a double; a value that is not a number throws
				// NumberFormatException.
				sum += name.equals("SUM") || name.equals("AVG") ? Double.parseDouble(value.toString()) : 0;
			}
		}
		switch (name) {
			case "COUNT": return values.size();
			case "SUM": return values.isEmpty() ? null : sum;
			// The average is over non-null values: 2, 4 and null give 3.0.
			case "AVG": return values.isEmpty() ? null : sum / values.size();
			case "MIN": return values.stream().min(RowEvaluator::compare).orElse(null);
			case "MAX": return values.stream().max(RowEvaluator::compare).orElse(null);
			default: return null;
		}
	}

	/**
	 * Compares as numbers when both sides are numbers, else as text; null comes first.
	 */
	public static int compare(Object left, Object right) {
		if (left == null || right == null) {
			// Nulls sort first, and two nulls are equal.
			return left == right ? 0 : left == null ? -1 : 1;
		}
		try {
			// Two numbers compare by value: "10" is greater than "9", though as text "10" comes
			// first.
			return Double.compare(Double.parseDouble(left.toString()), Double.parseDouble(right.toString()));
		}
		catch (NumberFormatException e) {
			// If either side is not a number, both compare as text, with case kept.
			return left.toString().compareTo(right.toString());
		}
	}

	/**
	 * SQL LIKE: '%' is any text, '_' one character; case is ignored.
	 */
	static boolean like(String value, String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toLowerCase().toCharArray()) {
			// Every other character is quoted, so regex signs in the pattern match literally.
			// Without DOTALL, '%' and '_' do not match a line break.
			regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
		}
		// matches needs the whole value to fit the pattern, as LIKE does.
		return value.toLowerCase().matches(regex.toString());
	}
}
