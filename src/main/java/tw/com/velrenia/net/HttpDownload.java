package tw.com.velrenia.net;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Observable;

import tw.com.velrenia.io.AnyFileUtils;

/**
 * This class downloads a file from a URL.
 */
public class HttpDownload extends Observable implements Runnable
{

	// Max size of download buffer.
	private static final int _BUFFER_SIZE = 32 * 1024;

	private static final int _MAX_HTTP_REDIRECT = 10;

	/** These are the status names. */
	public enum STATUS { // These are the status names.
		NULL, DOWNLOADING, PAUSED, COMPLETE, CANCELLED, ERROR
	};

	private int _urlConnConnectTimeout = -1;

	private int _urlConnReadTimeout = -1;

	private AbstractMap<String, String> _requestProperties;

	private Exception _e;

	private boolean _isDeleteDestIfDir = false;

	private long _id; // Unique download ID

	private URL _url; // Download URL

	private long _totalSize; // File size in bytes

	private long _downloadedSize; // Number of bytes downloaded

	private STATUS _status; // Current download status

	private volatile Thread _thread; // Thread currently allowed to write the file

	private int _notifyPercentage;

	private long _sizeEveryNotify;

	private String _filenameWithSuffix;

	private String _localDestDir;

	private String _localDestFullPath;

	public HttpDownload(long id, URL url, int urlConnConnectTimeout, int urlConnReadTimeout, AbstractMap<String, String> requestProperties, int notifyPercentage, String destDirPath, boolean isDeleteDestIfDir, long totalSize)
	{
		_id = id;
		_url = url;
		_urlConnConnectTimeout = urlConnConnectTimeout;
		_urlConnReadTimeout = urlConnReadTimeout;
		_requestProperties = requestProperties;

		_totalSize = totalSize;

		_downloadedSize = 0;

		_status = STATUS.NULL;

		if (notifyPercentage < 1 || notifyPercentage > 100)
		{
			throw new IllegalArgumentException("Percentage out of bounds");
		}
		_notifyPercentage = notifyPercentage;

		// Long.MAX_VALUE marks "not set", which makes run derive the step from _notifyPercentage.
		_sizeEveryNotify = Long.MAX_VALUE;

		_localDestDir = destDirPath;

		_isDeleteDestIfDir = isDeleteDestIfDir;
	}

	public void setSizeEveryNotify(long s)
	{
		// A step below the buffer size could be passed more than once by a single read, and only
		// one notification would fire.
		if (s < _BUFFER_SIZE)
		{
			throw new IllegalArgumentException("sizeEveryNotify must be greater than or equal to " + _BUFFER_SIZE);
		}
		_sizeEveryNotify = s;
	}

	public long getID()
	{
		return _id;
	}

	public String getUrl()
	{
		return _url.toString();
	}

	public String getLocalDestDir()
	{
		return _localDestDir;
	}

	public String getLocalDestFullPath()
	{
		return _localDestFullPath;
	}

	public String getFilenameWithSuffix()
	{
		return _filenameWithSuffix;
	}

	public long getTotalSize()
	{
		return _totalSize;
	}

	public long getCurrentSize()
	{
		return _downloadedSize;
	}

	public float getProgress()
	{
		// With a total size of 0, float division yields NaN or infinity instead of throwing.
		return ((float) _downloadedSize / _totalSize) * 100;
	}

	public STATUS getStatus()
	{
		return _status;
	}

	public Exception getException()
	{
		return _e;
	}

	/** Pause this download. */
	public void pause()
	{
		_status = STATUS.PAUSED;
		stateChanged();
	}

	/** Resume this download. */
	public void resume()
	{
		_status = STATUS.DOWNLOADING;
		stateChanged();
		// resume starts a fresh thread, and run measures the file on disk again to pick its
		// offset.
		beginDownload();
	}

	/** Cancel this download. */
	public void cancel()
	{
		_status = STATUS.CANCELLED;
		stateChanged();
	}

	/** Mark this download as having an error. */
	private void error()
	{
		_status = STATUS.ERROR;
		stateChanged();
	}

	/** Start or resume downloading. */
	public void beginDownload()
	{
		Thread thread = new Thread(this);
		// The status is set before the thread starts so that the read loop's condition holds on
		// entry.
		_status = STATUS.DOWNLOADING;
		_thread = thread;
		thread.start();
	}

	/** Download file from URL. */
	public void run()
	{
		RandomAccessFile file = null;
		HttpURLConnection urlConn = null;
		byte buffer[] = new byte[_BUFFER_SIZE];

		try
		{
			String urlFile = _url.getFile();
			_filenameWithSuffix = urlFile.substring(urlFile.lastIndexOf('/') + 1);
			// Unsafe characters become '_', so "a b.zip" is saved as "a_b.zip".
			_filenameWithSuffix = _filenameWithSuffix.replaceAll("[^a-zA-Z0-9.-]", "_"); // filename only consists letter, number, dot(.) and dash(-)
			_localDestFullPath = _localDestDir + File.separator + _filenameWithSuffix;
			File dest = new File(_localDestFullPath);
			if (dest.isDirectory())
			{
				if (_isDeleteDestIfDir)
				{
					AnyFileUtils.delete(dest);
					dest = new File(_localDestFullPath);
				}
				else
				{
					throw new HttpDownloadException("Something malicious happen - destination file detected as an directory and cannot be deleted - destination = " + _localDestFullPath);
				}
			}
			_downloadedSize = dest.exists() ? dest.length() : 0;
			// roll back to a block boundary, discarding the last block of an existing partial file
			long blockErrorCorrectionOverlap = 1;
			// Resume from a whole-block boundary one block before the end of the existing file, so
			// the last block is fetched again. For example, 100000 bytes on disk gives
			// 100000/32768 - 1 = 2, so writing restarts at 65536. Files shorter than two blocks
			// restart at 0.
			long i = _downloadedSize / _BUFFER_SIZE - blockErrorCorrectionOverlap;
			_downloadedSize = (i < 0 ? 0 : i) * _BUFFER_SIZE;
			file = new RandomAccessFile(_localDestFullPath, "rw");
			file.seek(_downloadedSize);

			urlConn = (HttpURLConnection) _url.openConnection();
			// Handle HTTP redirect
			int redirectCount = 0;
			while (true)
			{
				// The check runs before each request, so at most 11 requests pass and the 12th
				// attempt throws.
				if (redirectCount++ > _MAX_HTTP_REDIRECT)
				{
					throw new HttpDownloadException("Maximum number of redirection reached!!!");
				}
				// Specify what portion of file to download.
				if (_downloadedSize > 0l) urlConn.setRequestProperty("Range", "bytes=" + _downloadedSize + "-");

				// Set request properties
				if (_requestProperties != null)
				{
					for (Map.Entry<String, String> entry : _requestProperties.entrySet())
					{
						urlConn.addRequestProperty(entry.getKey(), entry.getValue());
					}
				}

				if (_urlConnConnectTimeout > -1) urlConn.setConnectTimeout(_urlConnConnectTimeout);
				if (_urlConnReadTimeout > -1) urlConn.setReadTimeout(_urlConnReadTimeout);

				// Identity encoding keeps the byte counts, the Range offsets and the file length
				// in the same units.
				urlConn.setRequestProperty("Accept-Encoding", "identity");
				urlConn.setInstanceFollowRedirects(true);
				urlConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1736.2 Safari/537.36");

				urlConn.connect();
				int responseCode = urlConn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
				{
					URL oldURL = urlConn.getURL();
					String redirectedUrl = urlConn.getHeaderField("Location");
					urlConn.disconnect();
					urlConn = (HttpURLConnection) (new URL(redirectedUrl)).openConnection();
					// maintain same HTTP header as browser
					urlConn.setRequestProperty("Referer", oldURL.toString());
				}
				else if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL)
				{
					if (responseCode == HttpURLConnection.HTTP_OK && _downloadedSize > 0)
					{
						// The whole file is being sent, so writing starts again at the beginning.
						_downloadedSize = 0;
						file.seek(0);
					}
					break;
				}
				else
				{
					throw new HttpDownloadException("Response code unacceptable - responseCode = " + responseCode);
				}
			}

			// Without a content length on a resumed download, take the total size from Content-Range.
			int contentLength = urlConn.getContentLength();
			// A resumed (206) response may lack a usable Content-Length. The full size then comes
			// from the number after '/' in Content-Range.
			if (contentLength < 1 && _downloadedSize > 0)
			{
				String contentRangeStr = urlConn.getHeaderField("Content-Range");
				if (contentRangeStr == null)
				{
					throw new HttpDownloadException("Content length unacceptable - contentLength = " + contentLength);
				}
				// Content-Range: bytes 612063232-612888103/612888104
				_totalSize = Long.parseLong(contentRangeStr.substring(contentRangeStr.indexOf("/") + 1, contentRangeStr.length()));
			}
			// -1 means the caller did not know the size. The remaining length plus the resume
			// offset gives the whole file.
			if (_totalSize == -1l)
			{
				_totalSize = contentLength + _downloadedSize;
			}
			stateChanged();

			long sizePerNotify;
			if (_sizeEveryNotify != Long.MAX_VALUE)
			{
				sizePerNotify = _sizeEveryNotify;
			}
			else
			{
				// The integer division 100 / _notifyPercentage stays between 1 and 100, because
				// the constructor limits the percentage to 1..100. For 30 the divisor is 3, so
				// observers hear roughly every third of the total. The step is never below one
				// buffer.
				sizePerNotify = Math.max(_totalSize / (100 / _notifyPercentage), _BUFFER_SIZE);
			}
			// The next notification falls on the next multiple of sizePerNotify above the resume
			// offset. With 65536 already present and a step of 40000, the first one fires at
			// 80000.
			long nextNotifyAt = (_downloadedSize / sizePerNotify + 1) * sizePerNotify;

			BufferedInputStream stream = new BufferedInputStream(urlConn.getInputStream());
			// The loop ends at end of stream, or when pause() or cancel() moves the status away
			// from DOWNLOADING.
			while (_status == STATUS.DOWNLOADING)
			{
				int read;
				try
				{
					read = stream.read(buffer, 0, buffer.length);
				}
				catch (SocketTimeoutException e)
				{
					// A timeout is rethrown unchanged so the outer handler records the original
					// exception, while other read failures are wrapped.
					throw e;
				}
				catch (IOException e)
				{
					throw new HttpDownloadException("Read from server error - e = " + e.toString());
				}
				if (read == -1 || _thread != Thread.currentThread())
				{
					break; // end of file, or a newer thread has taken over.
				}

				// Write buffer to file.
				file.write(buffer, 0, read);
				_downloadedSize += read;

				if (_downloadedSize >= nextNotifyAt || _downloadedSize >= _totalSize)
				{
					stateChanged();
					nextNotifyAt += sizePerNotify;
				}
			}
			// Change status to complete if this point was reached
			// because downloading has finished.
			if (_status == STATUS.DOWNLOADING && _thread == Thread.currentThread())
			{
				_status = STATUS.COMPLETE;
				stateChanged();
			}
		}
		catch (SocketTimeoutException e)
		{
			_e = e;
			error();
		}
		catch (HttpDownloadException e)
		{
			_e = e;
			error();
		}
		catch (IOException e)
		{
			_e = e;
			error();
		}
		finally
		{
			// Close file.
			if (file != null)
			{
				try
				{
					file.close();
				}
				catch (Exception e)
				{
					// A close failure replaces the stored exception but leaves the status as it
					// is.
					_e = e;
				}
			}

			// Close connection to server.
			if (urlConn != null) urlConn.disconnect();
		}
	}

	/** Notify observers that this download's status has changed. */
	private void stateChanged()
	{
		setChanged();
		notifyObservers();
	}

}
