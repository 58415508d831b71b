/*
 * Holds one row of a list query, filled from named cursor columns, and is serializable so that
 * ListFragment can save its whole row list in the instance bundle.
 */
package com.raltario.android;

import android.database.Cursor;

import java.io.Serializable;

public class ListItem implements Serializable {
	private static final long serialVersionUID = -7968591489253941253L;
	
    /**
     * name1 must be non-null and non-empty, because its first character is stored in
     * firstCharacter.
     */
    public ListItem(String speciesCode, String name1, String name2, String type, String csiroName, String descFile, int familyType) {
        this.speciesCode = speciesCode;
        this.name1 = name1;
        this.name2 = name2;
        this.type = type;
        this.csiroName = csiroName;
        this.descFile = descFile;
        this.familyType = familyType;
        this.firstCharacter = name1.charAt(0);
    }
	
	public ListItem(Cursor cursor) {
        // The Type column is optional and becomes "" when the query lacks it; every other column
        // is looked up by name.
        this(cursor.getString(cursor.getColumnIndex("SpeciesCode")), cursor.getString(cursor.getColumnIndex("Name1")), cursor.getString(cursor.getColumnIndex("Name2")), (cursor.getColumnIndex("Type") == -1) ? "" : cursor.getString(cursor.getColumnIndex("Type")), cursor.getString(cursor.getColumnIndex("CSIROName")), cursor.getString(cursor.getColumnIndex("DescFile")), cursor.getInt(cursor.getColumnIndex("FamilyType")));
    }
	
	String speciesCode;
	String name1;
	String name2;
	String type;
	String csiroName;
	String descFile;
	int familyType;
	char firstCharacter;
}
