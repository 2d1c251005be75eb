package com.TorvoVio.aDownloader.util;

/**
 * The features of the platform the app runs on; built once, on first use.
 */
public class ApiFeatures {
	/**
	 * Built on the first call to getInstance and shared by every caller after that.
	 */
	private static ApiFeatures mInstance = null;
	private final ApiPlatformAdapter mApiPlatformAdapter = new ApiPlatformAdapter();

	/**
	 * Synchronized, so two threads making the first call at the same time still get the same
	 * instance.
	 */
	public static synchronized ApiFeatures getInstance()
	{
		if (mInstance == null)
			mInstance = new ApiFeatures();
		return mInstance;
	}

	public ApiPlatformAdapter getApiPlatformAdapter()
	{
		return mApiPlatformAdapter;
	}
}
