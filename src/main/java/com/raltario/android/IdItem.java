/*
 * Holds one identification answer: a title, whether it takes a number, its current value and an
 * icon looked up from the title.
 */
package com.raltario.android;

public class IdItem implements java.io.Serializable
{

	private static final long serialVersionUID = -1447805127657208574L;
	public IdItem(String title, boolean numeric)
	{
		super();
		
		this.numeric = numeric;
		
		int icon = 0;
		if (!numeric)
		{
			// Removes spaces, hyphens, commas, ampersands and parentheses and lowercases the rest,
			// e.g. "Leaf (Upper)" becomes "leafupper"; a leading digit gets "_" because resource
			// names can't start with one.
			String iconName = title.replace(" ", "").replace("-", "").replace(",", "").replace("&", "").replace("(", "").replace(")", "").toLowerCase();
			if (Character.isDigit(iconName.charAt(0)))
			{
				iconName = "_" + iconName;
			}
			// getIdentifier returns 0 when no drawable of that name exists, which leaves the icon
			// unset.
			icon = MainActivity.activity.getResources().getIdentifier(iconName, "drawable", MainActivity.activity.getPackageName());
		}
		
		this.icon = icon;
		this.title = title;
		// Numeric items start at -1 (no value); check items start at 1, the intermediate state.
		value = !numeric ? 1 : -1;
	}
	
	public int icon;
	String title;
	double value;
	boolean numeric;
}
