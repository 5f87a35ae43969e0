/*
 * Turns asset configuration JSON, given as a string or read from a file, into a map of
 * ReferenceData keyed by each asset's position in the array. Both public parse methods end in the
 * one private parser. The file variant first reads the whole file into a single string, dropping
 * line breaks. The JSON holds an "assets" array whose entries are themselves arrays of small
 * objects, each keyed by a tag such as a ce url, an image url, a channel name or a description.
 */
package com.ellenia.syncnowafp.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class should be used to read data from the configuration file (JSON)
 *
 */
public class ConfigJsonReader {
	
	public static final String TAG_CE_FILE_URL = "ce";
	public static final String TAG_IMAGE_FILE_URL = "image";
	public static final String TAG_CHANNEL_NAME = "channelName";
	public static final String TAG_DESCRIPTION = "description";
	public static final String TAG_DATETIME = "datetime";


	private Map<String, ReferenceData> parseJsonAssetFileConfig(String json) throws JSONException {
		Map<String, ReferenceData> assetInfoMap = new HashMap<String, ReferenceData>();

		// An empty string yields an empty map rather than a parse error, so a missing local config
		// reads as no assets.
		if(!json.isEmpty()){
			final JSONObject jsonAssetsObject = new JSONObject(json);
			
			if (jsonAssetsObject.has("assets")) {
				
				final JSONArray assetsJSONArray = jsonAssetsObject.getJSONArray("assets");
				final int arrayLength = assetsJSONArray.length();
				
				for (int index = 0; index < arrayLength; index++) {
					// optJSONArray gives null for entries that are not arrays, so those entries
					// are skipped and their index never becomes a key, leaving gaps in the keys.
					final JSONArray assetInfo = assetsJSONArray.optJSONArray(index);
					
					if (assetInfo != null) {
						
						JSONObject jsonAssetObject;						
						final String defaultString = "";
						final String defaultDatetime = "";

						String ceFileUrl = defaultString;
						String ceFileDateTime = defaultDatetime;
						String imageFileUrl = defaultString;
						String imageFileDateTime = defaultDatetime;
						String channelName = defaultString;
						String description = defaultString;


						for (int i=0; i<assetInfo.length(); i++){
							// getJSONObject throws when an element is not an object, which aborts
							// the whole parse.
							jsonAssetObject = assetInfo.getJSONObject(i);
							
							// Each object is matched by the first tag it has in this order, so an
							// object holding both ce and image sets only the ce fields. The
							// datetime belongs to the file tag in the same object, and a later
							// object with the same tag overwrites the earlier values.
							if (jsonAssetObject.has(TAG_CE_FILE_URL)) {
								ceFileUrl = jsonAssetObject.optString(TAG_CE_FILE_URL);
								if (jsonAssetObject.has(TAG_DATETIME)) {
									ceFileDateTime = jsonAssetObject.optString(TAG_DATETIME);
								}
							} else if (jsonAssetObject.has(TAG_IMAGE_FILE_URL)) {
								imageFileUrl = jsonAssetObject.optString(TAG_IMAGE_FILE_URL);
								if (jsonAssetObject.has(TAG_DATETIME)) {
									imageFileDateTime = jsonAssetObject.optString(TAG_DATETIME);
								}
							} else if (jsonAssetObject.has(TAG_DESCRIPTION)) {
								description = jsonAssetObject.optString(TAG_DESCRIPTION);
							} else if (jsonAssetObject.has(TAG_CHANNEL_NAME)) {
								channelName = jsonAssetObject.optString(TAG_CHANNEL_NAME);
							}
						}	// END for each jsonAssetObject in asset
						
						// The key is the decimal array index, so the third entry is stored under
						// "2". Fields that are absent stay empty strings.
						assetInfoMap.put(""+index,new ReferenceData(ceFileUrl,ceFileDateTime, imageFileUrl, imageFileDateTime, channelName, description));
						
					}
				}
			}
		}
		return assetInfoMap;
	}
	
	private String convertToString(InputStream inputStream) throws IOException {
		final BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
		
		String line;
		final StringBuilder stringBuilder = new StringBuilder();
		while ((line = bufferedReader.readLine()) != null) {
			// Lines are joined without their terminators, which JSON tolerates because line breaks
			// are only whitespace between tokens.
			stringBuilder.append(line);
		}
		return stringBuilder.toString();
	}
	
	/**
	 * Reads a JSON configuration file
	 * @param jsonFile the file to be read
	 * @return Map from asset index to its ReferenceData
	 * @throws JSONException
	 * @throws IOException
	 */
	public Map<String, ReferenceData> parse(File jsonFile) throws JSONException, IOException{	
		Map<String, ReferenceData> referenceData;

		final InputStream jsonInputStream = new FileInputStream(jsonFile);

		try {
			String jsonAsString = convertToString(jsonInputStream);

			referenceData = parseJsonAssetFileConfig(jsonAsString);
		}
		finally {
			// Closing in finally keeps the file from staying open when the read or the JSON parse
			// fails.
			jsonInputStream.close();
		}
		
		return referenceData;
	}
	
	
	/**
	 * Parses JSON configuration data
	 * @param jsonData the json data to be parsed
	 * @return Map from asset index to its ReferenceData
	 * @throws JSONException
	 */
	public Map<String, ReferenceData> parse(String jsonData) throws JSONException{
		return parseJsonAssetFileConfig(jsonData);
	}

}
