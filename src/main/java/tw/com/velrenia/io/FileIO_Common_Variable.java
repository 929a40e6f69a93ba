package tw.com.velrenia.io;

/**
 * Path pieces shared by the storage helpers.
 */
public class FileIO_Common_Variable {
	/**
	 * The pieces below are joined with it, which is why Android_Data_subPath ends in a separator.
	 */
	public static final String fileSeparator = "/";

	// Put straight before a package name: "Android/data/<package>".
	public static final String Android_Data_subPath = "Android" + fileSeparator + "data" + fileSeparator;

	// External storage roots tried when neither the API 19 directories nor the vfat mounts serve.
	public static final String[] Hard_Code_Paths = {
		"/mnt/sdcard",
		"/mnt/extSdCard",
		"/mnt/external_sd",
		"/storage/sdcard0",
		"/storage/sdcard1",
		"/storage/extSdCard"
	};
}
