package com.ralrevio.support.database;

import com.j256.ormlite.field.DatabaseField;

/**
 * base class for all Dao objects
 * 
 */
public abstract class StdDao {
	public static final String ID = "id";

	@DatabaseField(generatedId = true, columnName = ID)
	protected int id;

	public int getId() {
		return id;
	}
}
