/*
 * Finds where a folder, or a file inside it, exists on external storage. getFullPath tries three
 * sources in turn and returns the first hit: app-specific external directories on API 19 and
 * later, then vfat mount points found through AnyFileUtils, then the roots in
 * FileIO_Common_Variable.Hard_Code_Paths. A hit returns the folder's path, or the parent directory
 * of the found file.
 */
package tw.com.velrenia.io;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

public class GetFolder {
	public static String getFullPath(String folderName, String filePath, Context context){
		String path = null;

		if(Build.VERSION.SDK_INT >= 19)
			path = GetPath_With_APILevel_19(folderName, filePath, context);

		// This fallback runs the mount command and writes a probe file under each vfat mount
		// point, creating directories as a side effect.
		if(null == path)
			path = GetPath_With_Vfat(folderName, filePath, context.getPackageName());

		if(null == path)
			path = GetPath_With_HardCodePaths(folderName, filePath, context.getPackageName());

		return path;
	}

	/**
	 * A null or empty path fails without touching storage; any other path gets a real write test.
	 */
	public static boolean CheckWirteable(String path){
		if(path != null && path.length() > 0 )
			return AnyFileUtils.SpaceCanWrite(path);
		else
			return false;
	}
/**
 * Walks getExternalFilesDirs from the last entry back, so secondary volumes are checked before the
 * primary one, which the platform lists first. Entries can be null when a volume is unavailable,
 * and those are skipped.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
private static String GetPath_With_APILevel_19(String folderName, String filePath, Context context){
    String path = null;
    File[] externalList = context.getExternalFilesDirs(null);
    for(int i = externalList.length - 1 ; i >= 0; i--)
    {
        if(null != externalList[i])
        {
            File f;
            if(filePath == null)
               f = new File(externalList[i].getAbsolutePath() + FileIO_Common_Variable.fileSeparator + folderName);
            else
               f = new File(externalList[i].getAbsolutePath() + FileIO_Common_Variable.fileSeparator + folderName, filePath);

            if(f.exists())
            {
                // With filePath "a/b.jpg", the returned parent is folderName/a rather than the
                // folder itself.
                if(filePath == null)
                    return f.getAbsolutePath();
                else
                    return f.getParent();
            }
        }
    }

    return path;
}

/**
 * Each vfat path is tried twice: first with the folder directly under it, then under
 * Android_Data_subPath, the package name and a files directory.
 */
private static String GetPath_With_Vfat(String folderName, String filePath, String PackageName){

    String path = null;
    ArrayList<String> VfatPaths;
    VfatPaths = AnyFileUtils.GetVfatPaths(AnyFileUtils.GetMountablePaths(), PackageName);

    for(int i=0; i<VfatPaths.size(); i++){

        File f;
        if(filePath == null)
            f = new File(VfatPaths.get(i) + FileIO_Common_Variable.fileSeparator + folderName);
        else
            f = new File(VfatPaths.get(i) + FileIO_Common_Variable.fileSeparator + folderName, filePath);

        if(f.exists())
        {
            if(filePath == null)
                return f.getAbsolutePath();
            else
                return f.getParent();
        }

        if(filePath == null)
            f = new File(VfatPaths.get(i) + FileIO_Common_Variable.fileSeparator + FileIO_Common_Variable.Android_Data_subPath + PackageName + FileIO_Common_Variable.fileSeparator + "files" + FileIO_Common_Variable.fileSeparator + folderName);
        else
            f = new File(VfatPaths.get(i) + FileIO_Common_Variable.fileSeparator + FileIO_Common_Variable.Android_Data_subPath + PackageName + FileIO_Common_Variable.fileSeparator + "files" + FileIO_Common_Variable.fileSeparator + folderName, filePath);

        if(f.exists())
        {
            if(filePath == null)
                return f.getAbsolutePath();
            else
                return f.getParent();
        }
    }

    return path;
}

/**
 * Tries the same two candidates for each hard-coded root, in array order. The first one that
 * exists wins, and null is returned when none does.
 */
private static String GetPath_With_HardCodePaths(String folderName, String filePath, String PackageName){
    String path = null;

    for(int i = 0; i < FileIO_Common_Variable.Hard_Code_Paths.length; i++){
        File f;

        if(filePath == null)
            f = new File(FileIO_Common_Variable.Hard_Code_Paths[i] + FileIO_Common_Variable.fileSeparator + folderName );
        else
                f = new File(FileIO_Common_Variable.Hard_Code_Paths[i] + FileIO_Common_Variable.fileSeparator + folderName, filePath);
            if(f.exists())
            {
                if(filePath == null)
                    return f.getAbsolutePath();
                else
                    return f.getParent();
            }

            if(filePath == null)
                f = new File(FileIO_Common_Variable.Hard_Code_Paths[i] + FileIO_Common_Variable.fileSeparator + FileIO_Common_Variable.Android_Data_subPath + PackageName + FileIO_Common_Variable.fileSeparator + "files" + FileIO_Common_Variable.fileSeparator + folderName );
            else
                f = new File(FileIO_Common_Variable.Hard_Code_Paths[i] + FileIO_Common_Variable.fileSeparator + FileIO_Common_Variable.Android_Data_subPath + PackageName + FileIO_Common_Variable.fileSeparator + "files" + FileIO_Common_Variable.fileSeparator + folderName, filePath);

            if(f.exists())
            {
                if(filePath == null)
                    return f.getAbsolutePath();
                else
                    return f.getParent();
            }
    }
    return path;
}

}
