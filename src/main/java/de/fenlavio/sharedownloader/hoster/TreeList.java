package de.fenlavio.sharedownloader.hoster;

import java.util.ArrayList;

public class TreeList {
	/*
	 * Tree structure which can carry folder and file structure
	 */
	private String fileName;
	private String fileId;
	/**
	 * This is null rather than an empty list, so check for null before iterating.
	 */
	private ArrayList<TreeList> childList = null;
	
	public TreeList() 
	{
			childList = null;
	}

}
