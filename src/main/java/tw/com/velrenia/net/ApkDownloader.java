/*
 * Downloads a file over HTTP on a background thread and writes it into a directory, reporting
 * percentage progress and a final success or failure to a callback. execute takes four strings:
 * the URL, the target directory, the file name and an optional Cookie value. doInBackground
 * records the outcome in emDownloadStatus, which onPostExecute then reads on the UI thread to
 * choose the status passed to the callback.
 */
package tw.com.velrenia.net;

import android.os.AsyncTask;

import com.app.config.EndpointConfig.DownloadStatus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownloader extends AsyncTask<String , Integer, String> {
	
	taskCallback taskCallBack;
	DownloadStatus emDownloadStatus;
	
	public ApkDownloader(taskCallback taskCallBack) {
		this.taskCallBack = taskCallBack;
		emDownloadStatus = DownloadStatus.none;
	}

	@Override
	protected String doInBackground(String... sUrl) {
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;

		try {
			URL url = new URL(sUrl[0]);
			connection = (HttpURLConnection) url.openConnection();
			
			try {
				// A missing fourth argument throws ArrayIndexOutOfBoundsException. This catch
				// absorbs it, so the request goes ahead without a cookie.
				if(sUrl[3] != null && sUrl[3].length() != 0) {
					connection.setRequestProperty("Cookie", sUrl[3]);
				}
			} catch(Exception exx) {
			
			}
				
			connection.connect();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				emDownloadStatus = DownloadStatus.fail;
				return "Server returned HTTP "
						+ connection.getResponseCode() + " "
						+ connection.getResponseMessage();
			}

			int fileLength = connection.getContentLength();
			
			// An unknown length (-1) counts as a failure, so responses without a Content-Length
			// header are not downloaded.
			if(fileLength == -1) {
				emDownloadStatus = DownloadStatus.fail;
				return "Server returned ContentLength " + String.valueOf(fileLength);
			}

			input = connection.getInputStream();
			output = new FileOutputStream(sUrl[1] + System.getProperty("file.separator") + sUrl[2]);

			byte bytes[] = new byte[1024];
			long total = 0;
			int count;

			while ((count = input.read(bytes)) != -1) {

				if (isCancelled()) {
					input.close();
					return null;
				}

				total += count;
				if (fileLength > 0) {
					// The percentage is computed in long: 512000 of 1024000 bytes gives 50.
					publishProgress((int) (total * 100 / fileLength));
				}
				output.write(bytes, 0, count);
			}

			emDownloadStatus = DownloadStatus.finish;

		} catch (Exception e) {
			emDownloadStatus = DownloadStatus.fail;
			return e.toString();
		} finally {
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				emDownloadStatus = DownloadStatus.fail;
			}

			if (connection != null) {
				connection.disconnect();
			}
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... percent) {
		super.onProgressUpdate(percent);
		taskCallBack.doInBackground(percent[0]);
	}

	@Override
	protected void onPostExecute(String percent) {
		super.onPostExecute(percent);
		// This message is sent whether the download failed or not. The status call that follows
		// says which.
		taskCallBack.doPostExecute("Download APK Finish");
		if(this.emDownloadStatus == DownloadStatus.finish) {
			this.doPostStatus(DownloadStatus.finish);
		}
		else {
			this.doPostStatus(DownloadStatus.fail);
		}
	}

	protected void doPostStatus(DownloadStatus downloadStatus) {
		taskCallBack.doPostStatus(downloadStatus);

	}

    /**
     * These methods run on the UI thread, because AsyncTask calls onProgressUpdate and
     * onPostExecute there.
     */
    public interface taskCallback {
		void doInBackground(int percent);

		void doPostExecute(String percent);

		void doPostStatus(DownloadStatus percent);
	}
}
