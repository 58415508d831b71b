/*
 * Pairs a group index and an item index with an answer that starts at -1.
 */
package com.raltario.android;

class IdQuestion implements java.io.Serializable
{
	private static final long serialVersionUID = 6363392234520792180L;
	
	public IdQuestion(int groupIndex, int itemIndex)
	{
		super();
		this.groupIndex = groupIndex;
		this.itemIndex = itemIndex;
		answer = -1;
	}
	int groupIndex;
	int itemIndex;
	int answer = -1;
}
