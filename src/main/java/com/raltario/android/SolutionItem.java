/*
 * A value object built from one cursor row plus rates and costs that the caller supplies. The
 * constructor reads the columns by name at the cursor's current row, so the caller must have the
 * cursor positioned on that row.
 */
package com.raltario.android;

import android.database.Cursor;

/**
 * One product of a solution with its rates and costs. Serializable, because the solutions are
 * saved in the fragment's state.
 */
public class SolutionItem implements java.io.Serializable
{
	/**
	 * A fixed id keeps saved state readable as long as the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	public SolutionItem(Cursor cursor, int minLabel, int maxLabel, int trial, float minLabelCost, float maxLabelCost, float trialCost)
	{
		this.minLabel = minLabel;
		this.maxLabel = maxLabel;
		this.trial = trial;
		this.minLabelCost = minLabelCost;
		this.maxLabelCost = maxLabelCost;
		this.trialCost = trialCost;

		chemCode = cursor.getString(cursor.getColumnIndex("ChemCode"));
		name1 = cursor.getString(cursor.getColumnIndex("HGName1"));
		name2 = cursor.getString(cursor.getColumnIndex("HGName2"));
		active = cursor.getString(cursor.getColumnIndex("Active"));
		rainfastness = cursor.getString(cursor.getColumnIndex("Rainfastness"));
		withholding = cursor.getString(cursor.getColumnIndex("Withholding"));
		application = cursor.getString(cursor.getColumnIndex("Application"));
		comments = cursor.getString(cursor.getColumnIndex("Comments"));
		// The description file is named from CSIROName as SelectedItemDetails names it
		descriptionFileName = new SelectedItemDetails(chemCode, name1, name2, 0, cursor.getString(cursor.getColumnIndex("CSIROName")), null).descriptionFileName;
	}

	public String chemCode;
	public String name1;
	public String name2;
	public String active;
	public String rainfastness;
	public String withholding;
	public String application;
	public String comments;
	public String descriptionFileName;
	/**
	 * The label and trial rates and their costs are stored as passed, without further calculation.
	 */
	public int minLabel;
	public int maxLabel;
	public int trial;
	public float minLabelCost;
	public float maxLabelCost;
	public float trialCost;
}
