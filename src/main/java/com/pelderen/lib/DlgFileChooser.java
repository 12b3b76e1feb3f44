/*
 * Shows Swing open, save and folder dialogs that start in a folder remembered under a Preferences
 * key, and store the chosen folder back under that key once the user approves. Each static method
 * reads the last path (default "."), builds a JFileChooser, and returns the selected File, or null
 * on cancel. When pref is null, the shared node is used with fixed keys, so openFile and
 * selectFolder share one remembered folder.
 */
package com.pelderen.lib;

import java.awt.Component;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class DlgFileChooser {
	
	/**
	 * Shared fallback node, named after this class's lower-cased name.
	 */
	static Preferences sPref=Preferences.userRoot().node(DlgFileChooser.class.getName().toLowerCase());
	/*
	 * Usage:
	 * Due to remember last opened folder provide Preferences
	 */
	public static File openFile(Component parent, Preferences pref, String keyPath, String fileDesc, String fileExt){
		if(pref==null){
			pref=sPref;
			keyPath="OPEN_FILE_PATH";
		}
		String lastPath=pref.get(keyPath, ".");
		JFileChooser chooser = new JFileChooser(lastPath);
		chooser.setFileFilter(new FileNameExtensionFilter(fileDesc, fileExt));
		int result = chooser.showOpenDialog(parent);
		if (result == JFileChooser.APPROVE_OPTION) {
			lastPath=chooser.getSelectedFile().getParent();
			pref.put(keyPath, lastPath);
			return chooser.getSelectedFile();
		} else {
			return null;
		}		
	}
	
	public static File saveFile(Component parent, Preferences pref, String keyPath, String fileDesc, String fileExt){
		if(pref==null){
			pref=sPref;
			keyPath="SAVE_FILE_PATH";
		}
		String lastPath=pref.get(keyPath, ".");
		JFileChooser chooser = new JFileChooser(lastPath);
		chooser.setFileFilter(new FileNameExtensionFilter(fileDesc, fileExt));
		int result = chooser.showSaveDialog(parent);
		if (result == JFileChooser.APPROVE_OPTION) {
			lastPath=chooser.getSelectedFile().getParent();
			pref.put(keyPath, lastPath);
			String ext=chooser.getSelectedFile().getName();
			// A name without a dot keeps the whole name here, so "report" with fileExt "csv" fails
			// the ".csv" check and becomes "report.csv"; "data.txt" becomes "data.txt.csv".
			if(ext.indexOf('.')!=-1){
				ext=ext.substring(ext.lastIndexOf('.'));
			}
			File file=chooser.getSelectedFile();
			// The extension is only appended while the caller's filter is active, not under
			// another filter such as all files.
			if(chooser.getFileFilter().getDescription().compareTo(fileDesc)==0
					&& ext.compareTo("."+fileExt)!=0){
				file=new File(chooser.getSelectedFile().getAbsolutePath()+"."+fileExt);
			}
			return file;
		} else {
			return null;
		}		
	}
	/**
	 * Folder select only
	 */
	public static File selectFolder(Component parent, String title, Preferences pref, String keyPath){
		if(pref==null){
			pref=sPref;
			keyPath="OPEN_FILE_PATH";
		}
		String lastPath=pref.get(keyPath, ".");
		JFileChooser chooser = new JFileChooser(lastPath);
		if(title!=null){
			chooser.setDialogTitle(title);
		}
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int result = chooser.showOpenDialog(parent);
		if (result == JFileChooser.APPROVE_OPTION) {
			File file=chooser.getSelectedFile();
			// A selection that is not a directory falls back to its parent folder.
			if(!file.isDirectory()){
				file=new File(file.getParent());
			}
			lastPath=file.getAbsolutePath();
			pref.put(keyPath, lastPath);
			return file;
		} else {
			return null;
		}		
	}
}
