package IxtaTia;

/**
 * The write a modifying statement makes.
 */
public enum OperationType
{
	/**
	 * ParamSource has a typed getter for each value, such as getInsert.
	 */
	INSERT,
	UPDATE,
	UPSERT,
	DELETE
}
