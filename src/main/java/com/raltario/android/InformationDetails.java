/*
 * Describes one entry of a list, such as the five home-screen items: its name, description, image
 * and color resources, an action code and optional web directory, local directory and file name.
 * Both shorter constructors set the action to OPENFILE, and the four-argument form also leaves the
 * three location fields null.
 */
package com.raltario.android;

public class InformationDetails implements java.io.Serializable
{
	private static final long serialVersionUID = 302518955546092478L;
	/**
	 * Values for action; only OPENFILE is set by the shorter constructors.
	 */
	public final static int OPENFILE = 0;
	public final static int TAKEAPHOTOGRAPH = 1;
	
	public InformationDetails(String name, String description, int image, int color)
	{
		this(OPENFILE, name, description, image, color, null, null, null);
	}

	public InformationDetails(String name, String description, int image, int color, String webDirectory, String localDirectory, String filename)
	{
		this(OPENFILE, name, description, image, color, webDirectory, localDirectory, filename);
	}

	public InformationDetails(int action, String name, String description, int image, int color, String webDirectory, String localDirectory, String filename)
	{
		super();
		this.action = action;
		this.name = name;
		this.description = description;
		this.image = image;
		this.color = color;
		this.webDirectory = webDirectory;
		this.localDirectory = localDirectory;
		this.filename = filename;
	}

	public int action;
	public String name;
	public String description;
	public int image;
	public int color;
	public String webDirectory;
	public String localDirectory;
	public String filename;
}
