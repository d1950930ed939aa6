package com.torvatro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AdvManager {

	/**
	 * Folder where ad images are downloaded and where fetchAdFile in TorvatroStartGUI later looks for
	 * them.
	 */
	static final String ADS_FOLDER = TorvatroReader.APP_DIR + "/ads/"; 
	
	public AdvManager() {
		copyToADS();
	}

	private void copyToADS() {
		List<Integer> numList = new ArrayList<Integer>();
		// Draws 1 to 4 at random until each is used once, so all four images get fetched in random
		// order. Example: 537.2 gives 537 % 4 + 1 = 2.
		while(numList.size()<4) {
			Double num = Math.random()*1000;
			int i = num.intValue() % 4 + 1;
			if(!numList.contains(i)) {
				numList.add(i);
				// The download goes to temp.gif and is renamed to its pokatadv name only when it
				// completed; a failed one leaves the cached ad as it is.
				if(!copyFilesFromUrl( TorvatroReader.getTorvatroReaderInstance()
						 .getMessageProperties()
						 .getProperty("url.adimages") + "/pokatadv" + i + ".gif",
					ADS_FOLDER+"temp.gif" )) {
					continue;
				}
				if(new File(ADS_FOLDER+"pokatadv"+i+".gif").exists()) {
					new File(ADS_FOLDER+"pokatadv"+i+".gif").delete();
				}
				new File(ADS_FOLDER+"temp.gif").renameTo(new File(ADS_FOLDER+"pokatadv"+i+".gif"));
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
		}		
	}	
	
	 /**
	  * Any failure is printed and swallowed, so the caller carries on; true when the file was
	  * copied whole.
	  */
	 boolean copyFilesFromUrl(String sourceURL, String destPath)  {
		     try{
		      URL urlAdd = new URL(sourceURL);
		      //Read file from URL
		      try (InputStream inStream = urlAdd.openStream();
		           FileOutputStream fos = new FileOutputStream(destPath)) {
		        int oneChar;
		        while ((oneChar=inStream.read()) != -1){
		          fos.write(oneChar);
		        }
		      }
		      return true;
		     } catch(Exception e){
		       System.err.println(e.toString());
		       return false;
		     }
	}	
}
