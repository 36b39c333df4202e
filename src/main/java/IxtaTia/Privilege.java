package IxtaTia;

/**
 * What a user may do in a database, named after the columns of a user privilege table.
 */
enum Privilege {
	/**
	 * The names keep the columns' spelling, underscores and case included.
	 */
	Select_priv,
	Insert_priv,
	Update_priv,
	Delete_priv,
	Create_priv,
	Drop_priv,
	Alter_priv,
	Show_db_priv,
	Show_view_priv,
	Execute_priv
}
