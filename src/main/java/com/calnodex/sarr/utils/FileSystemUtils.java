/*
 * Directory and text-file helpers, reached through a lazily created shared instance that holds the
 * logger used for tracing. createDir keeps an existing folder, while makeDir empties it by
 * recursive deletion through delDir and then recreates it. Files are read whole as text and
 * written from a string, both in the platform default charset.
 */
package com.calnodex.sarr.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileSystemUtils {
	
	public static FileSystemUtils instance = null;
	
	private org.apache.commons.logging.Log logger;
	private StringBuffer rc4key = new StringBuffer("RC4_KEY_PLACEHOLDER");
	 
	private FileSystemUtils(org.apache.commons.logging.Log _logger  ){
		logger =_logger;
	}
	
	/**
	 * The first call's logger is kept, and later calls return the same instance and ignore their
	 * argument.
	 */
	public static FileSystemUtils getInstance(org.apache.commons.logging.Log _logger) { 
		if (instance==null) {
			instance = new FileSystemUtils (_logger);
		}
		return instance;
	}

	public void createDir ( String foldername) throws Exception {
		File folder = new File (foldername);
		boolean success=true;
		if(!folder.isDirectory()){
			// mkdir creates only the last path element, so it returns false, and the method
			// throws, if a parent is missing or a plain file already has this name.
			success=new File(foldername).mkdir();
			if (!success){
				throw new Exception ("Errore creazione cartella " + foldername);
			}
		}
	}
	
	/**
	 * Se esiste viene per ricreata, altrimenti viene creata
	 * 
	 */
	public void makeDir ( String foldername) throws Exception {
		File folder = new File (foldername);
		boolean success=true;
		// An existing directory is removed with all its contents first, so on success the folder
		// comes back empty; with no directory present, success stays true and only the creation
		// runs.
		if(folder.isDirectory()){
			success=delDir(folder);
		}
		if (success){
			logger.debug("cancellazione cartella  =" + foldername );
			success=new File(foldername).mkdir();
			if (!success){
				throw new Exception ("Errore creazione cartella " + foldername);
			}
		} else {
			logger.debug("errore cancellazione cartella  =" + foldername );
			throw new Exception ("Errore cancellazione cartella  =" + foldername);
		}		
	}
	private static boolean delDir(File dir) {
		   if (dir.isDirectory()){
		      String[] contenuto=dir.list();
		      boolean success;
		      // Children are deleted depth-first before the directory itself, and the first
		      // failure stops the walk and returns false, leaving entries already deleted gone.
		      for (int i=0; i<contenuto.length; i++){
		         success=delDir(new File(dir,contenuto[i]));
		         if (!success){
		            return false;
		         }
		      }   
		   }
		   return dir.delete();
		}
	
	
	public String readFile ( String templatepath) throws Exception {
		logger.info("caricamento  template :" + templatepath);
		String sTemp=null;
	    File f=new File(templatepath);
	    FileInputStream fis=new FileInputStream(f);
	    InputStreamReader isr=new InputStreamReader(fis);
	    BufferedReader br=new BufferedReader(isr);
	    StringBuffer sRetrieve=new StringBuffer();
	    sTemp=br.readLine();
	    while (sTemp!= null){
	    	sRetrieve.append(sTemp);
	    	// readLine strips each terminator, so CRLF and LF both come back as \n, and even the
	    	// last line ends with one.
	    	sRetrieve.append("\n");
	    	sTemp=br.readLine();
	    }
	    br.close();
	    isr.close();
	    fis.close();
	    return sRetrieve.toString();
	}
	
	public void writeFile (String filecontent,String name ) throws Exception {
		byte[] buf = filecontent.getBytes();
		OutputStream outputStream;
		
		// FileOutputStream replaces any existing file of this name.
		outputStream = new FileOutputStream(name);

		for (int i = 0; i < buf.length; i++) {
			outputStream.write(buf[i]);
		}
		
		outputStream.close();
	}
	
}
