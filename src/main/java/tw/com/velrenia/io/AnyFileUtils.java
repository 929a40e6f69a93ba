/*
 * File helpers for Android storage: recursive delete and copy, locating a saved file, free and
 * total space via StatFs, and finding writable vfat mount points. GetVfatPaths reads the lines
 * returned by GetMountablePaths and uses SpaceCanWrite to keep only the paths where a probe file
 * can be written.
 */
package tw.com.velrenia.io;

import android.content.Context;
import android.os.StatFs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import tw.com.velrenia.util.HelperUtil;

public class AnyFileUtils {
	public static final String MelriDorPhoto_FOLDER = "MelriDorPhoto";
	public static final String Tmp_FOLDER = "tmp";

	/**
	 * Deletes children first so that a directory is empty when its own delete runs. The result
	 * reports only whether the top file or directory was removed.
	 */
	public static boolean delete(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0 ; i < files.length ; i++)
				delete(files[i]);
		}

		return file.delete();
	}
	// Copies src file to dst file.
	// If the dst file does not exist, it is created

	private static final int _INTERNAL_BUFFER_SIZE = 1024;
	/**
	 * One buffer is shared by every copyDir call, recursion included, and each file's copy loop
	 * finishes before the next file starts.
	 */
	private static byte[] _internalBuffer = null;

	private static void allocInteralBuffer() {
		_internalBuffer = new byte[_INTERNAL_BUFFER_SIZE];
	}

	/**
	 * A file is copied byte for byte, replacing dst. A directory is created with mkdir, which
	 * needs dst's parent to exist, and each entry is then copied under it recursively.
	 */
	public static void copyDir(File src, File dst) throws IOException {
		if (_internalBuffer == null)
			allocInteralBuffer();
		if (src.isDirectory() == false) {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);

			int len;
			while ((len = in.read(_internalBuffer)) > 0) {
				out.write(_internalBuffer, 0, len);
			}

			in.close();
			out.close();
		} else {

			String[] files;
			if (!dst.exists()) dst.mkdir();
			files = src.list();
			for (String file : files) {
				File src1 = new File(src, file);
				File dst1 = new File(dst, file);
				copyDir(src1, dst1);
			}
		}
	}

	/**
	 * Looks first in the folder that GetFolder.getFullPath finds, then under
	 * inernalStorageBasePath/folder. Returns the path of the file itself, or null if neither
	 * location has it.
	 */
	public static String getSaveFolder(String fileName, String folder, String inernalStorageBasePath, Context context){
		String path = null;

		if(GetFolder.getFullPath(folder, fileName, context) != null)
		{
			File f =new File(GetFolder.getFullPath(folder, fileName, context) + FileIO_Common_Variable.fileSeparator + fileName);

			if(f.exists())
			    path =  f.getPath();
		}

		if(path == null)
		{
			File f = new File(inernalStorageBasePath + FileIO_Common_Variable.fileSeparator + folder + FileIO_Common_Variable.fileSeparator + fileName);

			if(f.exists())
			    path =  f.getPath();
		}

		return path;
	}


	public static long getAvaiableSizeInBytes(File path) {
		if (!path.exists()) return 0;

		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		// getAvailableBlocks returns an int, but blockSize is a long, so the product is computed
		// as a long: 1,000,000 blocks of 4096 bytes give 4,096,000,000 with no overflow.
		final long ret = stat.getAvailableBlocks() * blockSize;
		HelperUtil.LogD("AnyFileUtils::getAvaiableSizeInBytes", path.getAbsolutePath() + " = " + ret);
		return ret; 
	}
	
	// String version
	public static long getAvaiableSizeInBytes(String path) {
		// The File overload logs as well, so one lookup through this version is logged twice.
		final File f = new File(path);
		if (!f.exists()) return 0;
		
		final long ret = getAvaiableSizeInBytes(f);
		HelperUtil.LogD("AnyFileUtils::getAvaiableSizeInBytes", f.getAbsolutePath() + " = " + ret);
		return ret; 
	}	

	public static long getTotalSizeInBytes(File path) {
		if (!path.exists()) return 0;

		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		final long ret = stat.getBlockCount() * blockSize;
		HelperUtil.LogD("AnyFileUtils::getTotalSizeInBytes", path.getAbsolutePath() + " = " + ret);
		return ret; 
	}


	// String version
	public static long getTotalSizeInBytes(String path) {
		final File f = new File(path);
		if (!f.exists()) return 0;
		
		final long ret = getTotalSizeInBytes(f);
		HelperUtil.LogD("AnyFileUtils::getTotalSizeInBytes", f.getAbsolutePath() + " = " + ret);
		return ret; 
	}

	public static String[] GetMountablePaths() {
		String[] sMountInfo = null;
		try {
			ProcessBuilder cmd = new ProcessBuilder();
			cmd.command("mount");
			cmd.redirectErrorStream(true);
			Process p = cmd.start();
			// Waits for the command to exit, then reads all of its merged output. Any exception is
			// printed and null is returned.
			p.waitFor();
			InputStream in = p.getInputStream();
			byte[] buffer = new byte[1024];
			String output="";
			int bytesRead;
			while((bytesRead=in.read(buffer))!=-1) {
				output = output+new String(buffer, 0, bytesRead);
			}
			// Close the stream
			in.close();
			sMountInfo = output.split("\n");
		}catch (Exception e) {
			e.printStackTrace();
		}
		return sMountInfo;
	}

	public static ArrayList<String> GetVfatPaths(String[] MountInfo, String PackageName){
		ArrayList<String> Paths = new ArrayList<String>();
        if(MountInfo != null && MountInfo.length != 0){
            for(int i=0; i<MountInfo.length;i++){
                if(-1 != MountInfo[i].indexOf("vfat")){
                    // The second whitespace-separated field of a mount line is the mount point.
                    // The package's Android/data folder under it is kept only if the write test
                    // passes.
                    String[] splits = MountInfo[i].split("\\s");
                    String path = splits[1]+FileIO_Common_Variable.fileSeparator +"Android"+FileIO_Common_Variable.fileSeparator+"data"+FileIO_Common_Variable.fileSeparator + PackageName + FileIO_Common_Variable.fileSeparator;
                    if(SpaceCanWrite(path)){
                        Paths.add(path);
                    }
                }
            }
        }
		return Paths;
	}

	/**
	 * Creates the directory if it is missing, then writes and deletes a probe file named
	 * "writetest". Returns true only when the write and close both succeed, and directories
	 * created here remain even if the test fails.
	 */
	public static Boolean SpaceCanWrite(String path){
		Boolean isTestSuccess = false;
		File dir= new File(path);
		if(!dir.exists()){
			dir.mkdirs();
        	        }
		try {
			File file = new File(path, "writetest");
			BufferedWriter br = new BufferedWriter(new FileWriter(file));
			br.write("Yes, I can write");
			br.close();
			isTestSuccess =true;

		} catch (IOException e) {
			isTestSuccess = false;
		}finally{
			File file = new File(path, "writetest");
			if(file.exists())
				file.delete();
		}
		      return isTestSuccess;
	}


}
