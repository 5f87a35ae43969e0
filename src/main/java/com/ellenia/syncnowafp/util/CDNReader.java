package com.ellenia.syncnowafp.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Reads the asset config from the CDN to find out if new CE's are added, and downloads files if required
 */
public class CDNReader {
	
	private final String JSON_CONFIG_FILE = "config.json";

	public CDNReader() {}

	/**
	 * Synchronizes the local asset directory with the config json in the CDN
	 * @param url url of the json in the CDN
	 *        asset_path Path to the local directory where the asset files are to be located
	 * @throws IOException
	 * @throws JSONException
	 */
	public void getCDNFiles(String url, String asset_path) throws IOException, JSONException {
		// mkdir makes only the last directory level, and its result is ignored, so an already
		// existing directory is fine.
		File assetDir = new File(asset_path);
		assetDir.mkdir();

		String asset_directory = asset_path + "/";
		String jsonFileName = asset_directory + JSON_CONFIG_FILE;
		
		// read existing config.json that contains filenames or urls, check if needed to download, if so, download
		ConfigJsonReader jsonParser = new ConfigJsonReader();
		
		// first read and parse old/local config file
		String jsonData = getFile(jsonFileName);
		// A missing local config yields an empty string and so an empty map, which makes every
		// referenced file download below.
		Map<String, ReferenceData> mContentIDMap = jsonParser.parse(jsonData);

		// then read and parse new/updated config file
		jsonData = getFile(url);
		// The old map has to be parsed before config.json is overwritten below, because it decides
		// which files are already current.
		Map<String, ReferenceData> mNewContentIDMap = jsonParser.parse(jsonData);
		
		// delete deprecated files
		deleteFiles(asset_directory, mNewContentIDMap);

		// overwrite old config file with new version
		writeToFile(jsonFileName, jsonData);
		
		// add files from updated config file
		for (Map.Entry<String, ReferenceData> data : mNewContentIDMap.entrySet()) {
			// check ce file
			String ceFileUrl = data.getValue().ceFileUrl;
			// An empty url means the asset has no ce entry; the parser defaults every missing
			// field to an empty string.
			if (!ceFileUrl.isEmpty()) {	// is there a ce file?
				String ceFileDateTime = data.getValue().ceFileDatetime;
				// Download when no old entry has the same url and the same datetime, or when the
				// local copy is gone. Example: same url with a changed datetime downloads again.
				if (!configHasFile(mContentIDMap, ConfigJsonReader.TAG_CE_FILE_URL,ceFileUrl, ceFileDateTime, asset_directory)) {
					writeFile(asset_directory, ceFileUrl);
				}
			}
			// check image file
			String imageFileUrl = data.getValue().imageFileUrl;
			if (!imageFileUrl.isEmpty()) {	// is there an image file?
				String imageFileDateTime = data.getValue().imageFileDatetime;
				if (!configHasFile(mContentIDMap, ConfigJsonReader.TAG_IMAGE_FILE_URL,imageFileUrl, imageFileDateTime, asset_directory)) {
					writeFile(asset_directory, imageFileUrl);
				}
			}
		}
	}
	
	/**
	 * function deletes asset files that are not in the given config.
	 * @param path parameter path
	 * @param map parameter map
	 */
	private void deleteFiles(String path, Map<String, ReferenceData> map) {
		Set<String> archives;
		archives = new HashSet<String>();
		// Only files with these extensions can be deleted, so config.json and other files in the
		// directory are kept.
		Collections.addAll(archives, new String[] { ".ce", ".png", ".gif",".jpg", ".bmp"});
		File file = new File(path);
		
		File files[];
		files = file.listFiles(new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				}
				String lowerName = f.getName().toLowerCase();
				int dot = lowerName.lastIndexOf('.');
				// The extension is taken from the last dot after lowercasing: "Logo.PNG" gives
				// ".png". A name without a dot never matches.
				return dot >= 0 && archives.contains(lowerName.substring(dot));
			}
		});
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// Matching is by base name only: a file is kept when any ce or image url in the
				// new config ends in that name.
				if (newConfigHasFile(map, files[i].getName()) == false) {
					File deleteFile = new File(files[i].getPath());
					deleteFile.delete();
				}
			}
		}
	}
	
	
	/**
	 * function checks whether a file name is referenced by the config
	 * @param map parameter map
	 * @param filename parameter of the filename
	 * @return true when a ce or image url in the map ends with the filename
	 */
	private boolean newConfigHasFile(Map<String, ReferenceData> map,
			String filename) {
		for (Map.Entry<String, ReferenceData> data : map.entrySet()) {
			String ceUrl = data.getValue().ceFileUrl;
			String imgUrl = data.getValue().imageFileUrl;
			if (!ceUrl.isEmpty()) {
				// parse the filename from the url
				String ceFileName = ceUrl.substring(ceUrl.lastIndexOf('/') + 1,ceUrl.length());
				if (ceFileName.equals(filename)) {
					return true;
				}
			}
			if (!imgUrl.isEmpty()) {
				// parse the filename from the url
				String imgFileName = imgUrl.substring(imgUrl.lastIndexOf('/') + 1,imgUrl.length());
				if (imgFileName.equals(filename)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This checks the file comparing with current filename and file datetime in json
	 * @param map list of all the assets in the old config, tag: ce or image, needs to match, filename: name of file to search for, datetime: datetime that needs to match, path: local path to find the file
	 * @return	Boolean is true when the file with the same filename and same datetime is in the config and exists locally, otherwise false
	 */
	private boolean configHasFile(Map<String, ReferenceData> map, String tag, String filename, String datetime, String path) {
		for (Map.Entry<String, ReferenceData> data : map.entrySet()) {
			String myFilename;
			String myDateTime;
			myFilename = "";
			myDateTime = "";
			if (tag == ConfigJsonReader.TAG_CE_FILE_URL){
				myFilename = data.getValue().ceFileUrl;
				myDateTime = data.getValue().ceFileDatetime;
			}
			else if (tag == ConfigJsonReader.TAG_IMAGE_FILE_URL) {
				myFilename = data.getValue().imageFileUrl;
				myDateTime = data.getValue().imageFileDatetime;
			}
			// parse the filename from the url
			String fileName = filename.substring(filename.lastIndexOf('/') + 1,filename.length());
			
			// Both the full url and the datetime must equal the old entry; the local file is then
			// looked up by its base name.
			if (myFilename.equals(filename) && myDateTime.equals(datetime)) {
				if (fileExists(path, fileName)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean fileExists(String path, String f) {
		File checkFile = new File(path + f);
		return (checkFile.exists() && checkFile.isFile());
	}
	
	/**
	 * Writes a file to the provided storage path.
	 * @param filePath	The filePath (url) to read from
	 * @param path parameter path
	 */
	private void writeFile(String path, String filePath) throws IOException {
		InputStream inputStream;
		// Remote urls are fetched over HTTP; anything else is read as a path inside the asset
		// directory and is rejected if it resolves outside it.
		if (filePath.startsWith("http://") || filePath.startsWith("https://")) {
			inputStream = OpenHttpConnection(filePath);
		}else{	// local read
			inputStream = new FileInputStream(fileInside(path, filePath));
		}

		// parse the filename from the url
		String baseName = filePath.substring(filePath.lastIndexOf('/') + 1,filePath.length());
		String fileName = path + "/" + baseName;
		// Both streams are closed on every path, a failed check or read included.
		try {
			// Called only for its check: it throws if the base name resolves outside path, before
			// anything is written.
			fileInside(path, baseName);
			// write temp file to  folder

			byte[] buffer = new byte[4096];
		    int n = 0;
		    // Data goes to a .tmp file and is renamed only after the whole stream is copied, so the
		    // final name never holds a partial download.
		    OutputStream output = new FileOutputStream(fileName + ".tmp");
		    try {
			    while ((n = inputStream.read(buffer)) != -1)
			    {
			        if (n > 0) {
			            output.write(buffer, 0, n);
			        }
			    }
		    }
		    finally {
		        output.close();
		    }
		}
		finally {
			inputStream.close();
		}
	    // rename temp file to correct filename
	    File from = new File(fileName + ".tmp");
	    File to = new File(fileName);
	    from.renameTo(to);
	}
	
	private File fileInside(String base, String name) throws IOException {
		// Canonical forms resolve "..", so "../x" under /a/assets becomes /a/x and fails the
		// prefix test below.
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(baseDir, name).getCanonicalFile();
		String prefix = baseDir.getPath();
		// The trailing separator stops a sibling such as /a/assets2 from passing as inside
		// /a/assets.
		if (!prefix.endsWith(File.separator)) {
			prefix += File.separator;
		}
		if (!target.getPath().startsWith(prefix)) {
			throw new IOException("File outside asset directory: " + name);
		}
		return target;
	}

	private void writeToFile(String fileName, String data) throws IOException {
		BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
		try {
			out.write(data);
		}
		finally {
			out.close();
		}
	}

	private String getFile(String filePath) throws IOException {
		InputStream iStream = null;
		String line = "";
		
		try {
			if (filePath.startsWith("http://") || filePath.startsWith("https://")){
				iStream = OpenHttpConnection(filePath);
			}else{
				File file = new File(filePath);
				// A missing local file gives an empty string rather than an exception.
				if (!file.exists())
					return line;
				iStream = new FileInputStream(filePath);
			}
		}
		catch (IOException Ex) {
			// Only errors while opening are rewrapped with the path; read errors below pass
			// through unchanged.
			throw new IOException("CDN file error in: "+filePath+" "+Ex.getMessage());
		}

		try {
			line = readStream(iStream);
		}
		finally {
			iStream.close();
		}
			
		return line;
	}
	
	private InputStream OpenHttpConnection(String urlString) throws IOException {
		InputStream in = null;
		int response = -1;

		URL url = new URL(convertURL(urlString));
		URLConnection conn = url.openConnection();
        
		if (!(conn instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP connection");
		}

		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			response = httpConn.getResponseCode();
			
		    // Only HTTP 200 is accepted. Any other code, and any exception while connecting,
		    // becomes an IOException carrying just the message.
		    if (response == HttpURLConnection.HTTP_OK)
		    	in = httpConn.getInputStream();
		    else
		    	throw new IOException("HTTP return code: " + response);
		}
		catch (Exception ex) {
			throw new IOException(ex.getMessage());
		}
		
		return in;     
	}

	public static String convertURL(String value) {
		String url = null;
        try {
           // This only trims and encodes spaces: " a b.ce" becomes "a%20b.ce". Other characters
           // pass unchanged, and null is returned if this throws.
           url = value.trim().replace(" ", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
	}

	private String readStream(InputStream is) 
			throws IOException {
		InputStreamReader isr = new InputStreamReader(is);
		final int BUFFER_SIZE = 2048;
		char[] inputBuffer = new char[BUFFER_SIZE];
		String content = "";
		
		int charRead;			
		// Reads until read returns -1 or 0, decoding with the platform default charset.
		while ((charRead = isr.read(inputBuffer)) > 0)
		{
			//---convert the chars to a String---
			String readString = 
					String.copyValueOf(inputBuffer, 0, charRead);
			content += readString;
			inputBuffer = new char[BUFFER_SIZE];
		}
		return content;
	}
}
