/*
 * Extracts a zip archive into a destination directory and returns the name of its first entry,
 * which must be a directory. As an Observable it adds up bytes written and notifies observers each
 * time the total passes another multiple of _sizeEveryNotify; observers read it with
 * getCurrentSize. Every output path goes through entryFile, which refuses names resolving outside
 * the destination.
 */
package tw.com.velrenia.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Unzipper extends Observable
{
	private static final int _BUFFER_SIZE = 1024;
	public static final String ZIP_FILE_SUFFIX = "zip";
	
	private String _zipFile;
	private String _destPath;

	private long _extractedSize;
	private long _sizeEveryNotify;
	
	public Unzipper(String zipFile, String destPath)
	{
		_zipFile = zipFile;
		_destPath = destPath;
	
		// default of MAX_LONG ==> observers are effectively never notified
		_sizeEveryNotify = Long.MAX_VALUE;
	}
	
	// observer -> update(Observable o, Object arg)
	//         in update, use "o.getCurrentSize()" to fetch current extracted size.
	public void setSizeEveryNotify(long sizeEveryNotify)
	{
		// Each read yields at most 1024 bytes, so a step of at least 1024 means one read crosses
		// at most one threshold and none is skipped.
		if ( sizeEveryNotify < _BUFFER_SIZE )
            throw new IllegalArgumentException("sizeEveryNotify must be greater than or equal to " + _BUFFER_SIZE);
        
		_sizeEveryNotify = sizeEveryNotify;
	}
	
	public long getCurrentSize()
	{
		return _extractedSize;
	}
	
	public int getNumEntries() throws IOException
	{
		ZipFile zip = new ZipFile(_zipFile);
		return zip.size();
	}

	// return zip's root dir
	public String unzip() throws IOException
	{	
		makeDirIfNotExists("");
		
		BufferedOutputStream dest;
		ZipEntry entry;
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(_zipFile)));
		byte[] buffer = new byte[_BUFFER_SIZE];
		long nextNotifySize = _sizeEveryNotify;
		
		// first entry is the zip's root dir
		entry = zis.getNextEntry();
		// An empty archive or one starting with a file entry is rejected.
		if ((null == entry) || !entry.isDirectory()) {
			zis.close();
			throw new IOException("The zip's first entry is not its root dir");
		}
		String rootDir = entry.getName();
		makeDirIfNotExists(rootDir);		
		
		while ( (entry = zis.getNextEntry()) != null ) {
			if (entry.isDirectory())
    		{
				makeDirIfNotExists(entry.getName());
				continue;
    		}
			
			int count;
			File outFile = entryFile(entry.getName());
			// File entries may come before, or without, their directory entries, so parents are
			// created here.
			outFile.getParentFile().mkdirs();
			dest = new BufferedOutputStream( new FileOutputStream(outFile) );
			while ( (count = zis.read(buffer)) != -1 ) {
				dest.write(buffer, 0, count);
				
				_extractedSize += count;
				if ( _extractedSize >= nextNotifySize ) {
					stateChanged();
					// Example with a step of 4096: the read bringing the total to 4096 or more
					// notifies, and the next threshold becomes 8192.
					nextNotifySize += _sizeEveryNotify;
				}
			}
			
			zis.closeEntry();
			dest.close();
		}
		
		zis.close();
		return rootDir;
	}
	
	// resolves an entry name below the destination dir, rejecting names that escape it
	private File entryFile(String name) throws IOException
	{
		File f = new File( _destPath + File.separator + name );
		String destDir = new File(_destPath).getCanonicalPath() + File.separator;
		// Appending the separator to both sides lets the destination itself pass while a sibling
		// such as dest2 fails; a name like ../x fails after canonicalisation.
		if ( !(f.getCanonicalPath() + File.separator).startsWith(destDir) )
			throw new IOException("Entry is outside of the target dir: " + name);
		return f;
	}
	
	private void makeDirIfNotExists(String dirName) throws IOException
	{
		File f = entryFile(dirName);
		if ( !f.isDirectory() )
		{
			if (!f.mkdirs())
			{
				throw new IOException("Cannot mkdirs - path = " + f.getAbsolutePath());
			}
		}
	}
	
	private void stateChanged() {
        setChanged();
        notifyObservers();
    }	
}
