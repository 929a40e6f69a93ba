package tw.com.velrenia.net;

/**
 * A download that HttpDownload gives up on: a destination it can't write, too many redirects, or
 * a reply it can't use.
 */
public class HttpDownloadException extends Exception {

	/**
	 * Only a message is kept; no cause is attached.
	 */
	public HttpDownloadException(String message) {
		super(message);
	}
}
