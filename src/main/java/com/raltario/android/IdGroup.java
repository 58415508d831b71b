/*
 * Serializable holder for a group and subgroup label with its ordered IdItem list, shown by
 * IdItemAdapter as one expandable group.
 */
package com.raltario.android;

import java.util.ArrayList;

public class IdGroup implements java.io.Serializable
{
	private static final long serialVersionUID = 785439078306390119L;

	public IdGroup(String group, String subgroup)
	{
		super();
		this.group = group;
		this.subgroup = subgroup;
	}
	
	String group;
	String subgroup;
	public ArrayList<IdItem> values = new ArrayList<IdItem>();
}
