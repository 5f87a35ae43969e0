package com.ellenia.syncnowafp.util;

//----------------------------------------------------------------------------------------------------------------------
/**
 * Class ReferenceData
 * <p/>
 * This class describes reference data assigned to a Ident object:
 * 
 * ce : Reference to a CE application to be launched,
 * image : Reference to an image to be displayed,
 * description : textual description
 * 
 */
//----------------------------------------------------------------------------------------------------------------------

public class ReferenceData
	{
		/**
		 * All fields are final, so an instance never changes after construction.
		 */
		public final String ceFileUrl;
		public final String ceFileDatetime;
		public final String imageFileUrl;
		public final String imageFileDatetime;
		public final String description;

		/**
		 * Only ceFileUrl is taken from assetFilename; the other fields are empty strings rather
		 * than null.
		 */
		public ReferenceData(String assetFilename)
		{
			this.ceFileUrl = assetFilename;
			this.ceFileDatetime = "";
			this.imageFileUrl = "";
			this.imageFileDatetime = "";
			this.description = "";
		}
		
		/**
		 * Arguments are stored as given, with no null checks.
		 */
		public ReferenceData(String ceFileUrl,
				String ceFileDateTime,
				String imageFileUrl,
				String imageFileDateTime,
				String channelName,
				String description)
		{
			this.ceFileUrl = ceFileUrl;
			this.ceFileDatetime = ceFileDateTime;
			this.imageFileUrl = imageFileUrl;
			this.imageFileDatetime = imageFileDateTime;
			this.description = description;
		}
	}
