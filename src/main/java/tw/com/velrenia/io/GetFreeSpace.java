/*
 * Finds a writable app storage directory with more free bytes than the caller asks for. It tries
 * three searches in turn and returns the first one that finds a directory.
 * getPath_with_EnoughSpace runs the API 19 external-files lookup when the platform allows it, then
 * the mountable vfat paths, then a fixed path list. All three apply the same writable and
 * free-space tests from AnyFileUtils. No state is kept between calls, and null means no candidate
 * passed.
 */
package tw.com.velrenia.io;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

public class GetFreeSpace {

	/**
	 * Each later search runs only when the earlier ones returned null. The free-space test is
	 * strict, so a need of 1 byte accepts a path only when it has at least 2 bytes free.
	 */
	static public String getPath_with_EnoughSpace(long needBytesLen,Context context){
		
		String EnoughSpacePath = null;
		
			if (Build.VERSION.SDK_INT >= 19  ) EnoughSpacePath = GetPath_With_APILevel_19(needBytesLen, context);
			if (EnoughSpacePath == null) EnoughSpacePath = GetPath_With_Vfat(context.getPackageName(), needBytesLen);
			if (EnoughSpacePath == null) EnoughSpacePath = GetPath_With_HardCodePaths(context.getPackageName(), needBytesLen);
			
		return EnoughSpacePath;
	}
	
	@TargetApi(19)
	static private String GetPath_With_APILevel_19(long needBytesLen,Context context){
		
		String EnoughSpacePath = null;
		
		File[] installPathfiles = context.getExternalFilesDirs(null);
		 // Walks from the last entry to the first, so secondary storage is picked before the
		 // primary one at index 0. Null entries, which stand for unavailable volumes, are skipped.
		 for(int i = installPathfiles.length - 1; i>=0; i--){ 
			 if (installPathfiles[i]==null) continue;
			 String SearchPath = installPathfiles[i].getAbsolutePath();
			 if (!AnyFileUtils.SpaceCanWrite(SearchPath) ) continue;
			 
			 if(AnyFileUtils.getAvaiableSizeInBytes(SearchPath) > needBytesLen) 
			 {
					EnoughSpacePath = SearchPath;
					break;
			 } 
		 } 

		return EnoughSpacePath;
	}
	
	
	static private String GetPath_With_Vfat(String PackageName, long needBytesLen){

		String EnoughSpacePath = null;
		
		ArrayList<String> mPath_with_vfat = null;
		String[] mAllMountablePaths = AnyFileUtils.GetMountablePaths();
		 mPath_with_vfat = AnyFileUtils.GetVfatPaths(mAllMountablePaths, PackageName);
		 
		for(int i = 0; i<mPath_with_vfat.size(); i++){ 
			String	SearchPath;
			// A mount path that already holds the package name is used as given; otherwise the
			// app's Android data files folder under that mount is built from the shared separators
			// and subpath.
			if (mPath_with_vfat.get(i).contains(PackageName)){
				SearchPath = mPath_with_vfat.get(i);
			}
			else{
				SearchPath = mPath_with_vfat.get(i)+ FileIO_Common_Variable.fileSeparator + FileIO_Common_Variable.Android_Data_subPath + PackageName + FileIO_Common_Variable.fileSeparator + "files";
			}
			if (!AnyFileUtils.SpaceCanWrite(SearchPath) ) continue;
			
			if(AnyFileUtils.getAvaiableSizeInBytes(SearchPath) > needBytesLen) 
			{
				EnoughSpacePath = SearchPath;
				break;
			} 
		} 
		
		return EnoughSpacePath; 	
	}
	
	static private String GetPath_With_HardCodePaths(String PackageName, long needBytesLen){
		String EnoughSpacePath = null;

			for(int j=0;j<FileIO_Common_Variable.Hard_Code_Paths.length;j++){
				// Roots that don't exist are skipped before the app subpath is appended and
				// tested.
				if (!new File(FileIO_Common_Variable.Hard_Code_Paths[j]).exists()) continue;
				String SearchPath = FileIO_Common_Variable.Hard_Code_Paths[j]+ FileIO_Common_Variable.fileSeparator + FileIO_Common_Variable.Android_Data_subPath + PackageName + FileIO_Common_Variable.fileSeparator + "files";
				if (!AnyFileUtils.SpaceCanWrite(SearchPath) ) continue;
				
				if(AnyFileUtils.getAvaiableSizeInBytes(SearchPath) > needBytesLen) 
				{
						EnoughSpacePath = SearchPath;
						break;
				} 
			}
		
		return EnoughSpacePath; 	
	}
}
