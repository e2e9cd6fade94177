/*
 * Checks a server for a newer version of a package and hands the update to a subclass. start
 * stores the base URL, the local folder and the package name, and derives the version file and
 * script names from that name. checkIfUpdateAvailable fetches the version file through the
 * subclass's getStringFromWebFile and compares the number with getCurrentVersion. checkAndUpdate
 * calls update only when the server number is higher. DownloadFile streams a URL to a local file,
 * using sslFactory when it is set, and start must run before the check, which builds its URL from
 * the names start sets.
 */
package com.belrorel.agent.commons.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UpdaterBase {

	static Logger log = LoggerFactory.getLogger(UpdaterBase.class);
	
	String _urldownload = "http://updates.example/android/"; // base URL
	protected File _downloadFolder = new File("/mnt/sdcard/Download/");
	protected String _packegName;
	protected String _scriptFileName ;
	String _webVersionFileName;

	int web_version;
	int current_version;
	public String serviceToStart;
	final String _TAG = "updater";
	
	public abstract String getStringFromWebFile(URL url) throws Exception;
	
	public void start(String downloadURL, String destLocalPathUpateFolder, String packegName) throws Exception{
		start(downloadURL, destLocalPathUpateFolder, packegName, null);
	}
	
	public void start(String downloadURL, String destLocalPathUpateFolder, String packegName, String serviceToStart) throws Exception{
		this.serviceToStart = serviceToStart;
		
		// The current version is read once, here, so a version installed later is not seen until
		// start runs again.
		current_version = getCurrentVersion();
		// set base download URL
		if (StringUtils.isEmpty(downloadURL)){
			throw new Exception("Missing download url");
		}
		_urldownload = downloadURL.endsWith("/") ? downloadURL : downloadURL+"/";		
		// set destination local download folder 
		if (StringUtils.isEmpty(destLocalPathUpateFolder)){
			throw new Exception("missing temp folder");
		}
		_downloadFolder =  new File(destLocalPathUpateFolder);
		// set expected  package name
		if (StringUtils.isEmpty(packegName)){
			throw new Exception("Missing package name");				
		}else{
			_packegName = packegName;
		}
		// For the package "com.x.app" this gives "com.x.app_last_v.txt" and "com.x.app.sh".
		_webVersionFileName = _packegName + "_last_v.txt";
		_scriptFileName = _packegName  + ".sh";		
	}
		
	public Boolean checkIfUpdateAvailable() throws Exception{

		
		log.debug("start check for updated in " + _urldownload + " for package: " +_packegName );
		
		String stringFromServer;
	
		
		try{
			// Get the string from the file on the web server
			stringFromServer = getStringFromWebFile(new URL(_urldownload + _webVersionFileName));
		}catch (Exception e){
			log.debug("no update avilable: " +e.getMessage());
			// Any fetch failure, including a malformed URL, is reported as no update rather than
			// thrown.
			return false;
		}
		// In case nothing returned
		if (stringFromServer.isEmpty()){
			// An empty reply counts as version 0, which is not newer unless the current version is
			// negative.
			stringFromServer = "0";
		}
		
		
		log.debug("stringFromServer = " + stringFromServer);
		
		// Text that is not a plain integer, even with a trailing newline, throws
		// NumberFormatException to the caller, unlike fetch errors.
		web_version = Integer.parseInt(stringFromServer);
		// A server version of 12 against a current 11 returns true, while equal numbers return
		// false.
		if (web_version > current_version){
			log.info("there is update avilable on the web");
			return true;
		}else{
			log.debug("no update avilable");
			return false;
		}		

	}	
	
	/**
	 * Check if there is a new file and update
	 * @throws Exception 
	 */

	public void checkAndUpdate() throws Exception{		
		
		if (checkIfUpdateAvailable()){
			update();
		}
	}
	
	public abstract void update() throws Exception;
	
	
		
	/*********
	 * 
	 * @param url
	 *            Download from a URL
	 * @param pathWithFileName
	 *            store to local folder +filename
	 * @throws IOException
	 */
	public void DownloadFile(String url, String pathWithFileName)
			throws IOException {

		URL u = new URL(url);
		HttpURLConnection c = (HttpURLConnection) u.openConnection();
		if (sslFactory != null){
			// sslFactory should only be set for https URLs, because this cast fails on a plain
			// http connection.
			HttpsURLConnection s =  (HttpsURLConnection) c;
			s.setSSLSocketFactory(sslFactory);
		}
		c.setRequestMethod("GET");
		c.connect();

		File file = new File(pathWithFileName);

		FileOutputStream f = null;
		InputStream in = null;
		try {
			f = new FileOutputStream(file);

			// download the file
			in = c.getInputStream();

			c.getContentLength();
			
			byte[] buffer = new byte[1024];
			int len;

			// read returns -1 at the end of the stream, and each pass copies at most 1024 bytes.
			while ((len = in.read(buffer)) > 0) {
				f.write(buffer, 0, len);
			}
		} finally {
			// The nested finally blocks still close the file and disconnect even if closing the
			// input stream throws.
			try {
				if (in != null) {
					in.close();
				}
			} finally {
				try {
					if (f != null) {
						f.close();
					}
				} finally {
					c.disconnect();
				}
			}
		}
	}
	/*********
	 * 
	 * @param filename
	 *            Download to default string provided
	 * @throws IOException
	 */
	public void DownloadFile(String filename) throws IOException {
		// The file keeps its server name locally, so "a.sh" is fetched from the base URL into the
		// download folder.
		DownloadFile(_urldownload + filename, _downloadFolder + "/" + filename);
	}	
	
	public SSLSocketFactory sslFactory= null;


	
	public abstract void runScript(String scriptName);
	
	public abstract int getCurrentVersion();
	

	
	
	
}
