/*
 * Holds one selectable item: its code, names, family type and stage map, plus three document file
 * names derived once from descFile and csironame. Every constructor goes through the six-argument
 * one, so each object gets its own TreeMap of stages.
 */
package com.raltario.android;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import net.sqlcipher.CrossProcessCursorWrapper;

public class SelectedItemDetails implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public String crisCode;
	
	public String name1;
	public String name2;
    public String descFile;
	public String csiroName;
	public String photographFileName;
	public String descriptionFileName;
	public String diagramFileName;
	
	public int familyType;
	
	public Map<Integer, String> stages;

	public SelectedItemDetails(String crisCode, String name1, String name2, int familyType, String csironame, String descfile) {
		
    	this.stages  = new TreeMap<Integer, String>();
    	
		this.crisCode = crisCode;
		this.name1 = name1;
		this.name2 = name2;
		this.familyType = familyType;
		this.csiroName = csironame;
        this.descFile = descfile;
        
        // A null descFile gives an empty photograph name, while "Wild radish, seedling" gives
        // "Wild_radish_seedling.pdf".
        this.photographFileName = FormatFileName(descFile == null ? "" : descFile.trim() + ".pdf");
        // Requires a non-null csironame; "Barley grass-wild" gives "hg_Barley_grasswild.htm" here
        // and "hg_Barley_grasswild_Diagram.htm" below, where FormatFileName drops the hyphen.
        this.descriptionFileName = FormatFileName("hg_" + csironame.trim().replace(" ","_").replace("'","").replace(",","").replace("-","")  + ".htm");
        this.diagramFileName = FormatFileName("hg_" + csironame.trim().replace(" ","_").replace("'","") + "_Diagram.htm");
        
	}

    /**
     * Turns spaces into underscores, removes the listed punctuation, then collapses doubled
     * underscores in one pass: "a - b" becomes "a_-_b", then "a__b", then "a_b".
     */
    String FormatFileName(String FileName){    
        return FileName.replace(" ","_").replace(":","").replace(";","").replace(",","").replace("-","").replace("-","").replace("'","").replace("(","").replace(")","").replace("__", "_");
    }
	
	public SelectedItemDetails(CrossProcessCursorWrapper cursor) {
    	this(cursor.getString(cursor.getColumnIndex("SpeciesCode")),
    		 cursor.getString(cursor.getColumnIndex("Name1")),
    		 cursor.getString(cursor.getColumnIndex("Name2")),
    		 cursor.getInt(cursor.getColumnIndex("FamilyType")),
    		 cursor.getString(cursor.getColumnIndex("CSIROName")),
			 cursor.getString(cursor.getColumnIndex("DescFile"))
    		);
    }
	
	public SelectedItemDetails(ListItem listItem) {
    	this(listItem.speciesCode,
   		 listItem.name1,
   		 listItem.name2,
   		 listItem.familyType,
   		 listItem.csiroName,
		 listItem.descFile
   		);
    }
	
	/**
	 * True when a diagram or description name exists, or when a photograph name exists and
	 * hasAllPhotographs is false.
	 */
	public boolean hasInformation(boolean hasAllPhotographs) {
		return (!hasAllPhotographs && (photographFileName != null && !photographFileName.isEmpty()) ||
			    (diagramFileName != null && !diagramFileName.isEmpty()) ||
			    (descriptionFileName != null && !descriptionFileName.isEmpty()));
	}
	
	public SelectedItemDetails(String crisCode, String name1, String name2, int familyType, String csironame,String descfile, Map<Integer, String> stages) {
    	this(crisCode, name1, name2, familyType, csironame, descfile);
    	// putAll copies the entries into this object's own map, so a Clone never shares its stage
    	// map with the original.
    	this.stages.putAll(stages);
	}

	public SelectedItemDetails Clone(){
		return new SelectedItemDetails(crisCode, name1, name2, familyType, csiroName, descFile, stages);
	}

	@Override
	public boolean equals(Object otherObject){
		SelectedItemDetails item = (SelectedItemDetails)otherObject;
		// Two items are equal when they have the same code, with two nulls matching, and the same
		// set of stage keys, found by equal sizes plus containment; stage names are ignored.
		if (otherObject == null || !(crisCode == null ? item.crisCode == null : crisCode.equals(item.crisCode)) ||  item.stages.size() != stages.size())
			return false;
		for (int stage : stages.keySet())
			if (!item.stages.containsKey(stage))
				return false;
		return true;
	}
}
