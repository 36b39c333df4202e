package IxtaTia;

/**
 * The kind of a statement, which tells what runs it: SELECT, a write (INSERT, UPDATE, UPSERT or
 * DELETE; see OperationType), EXEC of a stored procedure, CREATE VIEW or DROP VIEW.
 */
public enum CommandType
{
	SELECT,
	/**
	 * One value covers INSERT, UPDATE, UPSERT and DELETE alike.
	 */
	MODIFY,
	EXEC,
	CREATE_VIEW,
	DROP_VIEW
}
