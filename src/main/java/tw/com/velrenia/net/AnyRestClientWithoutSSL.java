/*
 * Wraps one HttpURLConnection at a time to send REST-style requests to a base URL and read back
 * the response. Callers first call initialize to set the base URL and, if they want, a timeout,
 * then a request method such as get, post or putJSON. That method opens a fresh connection through
 * _openClientConn, applies the User-Agent, the timeout and the custom headers, and writes any
 * body. The response accessors (status, headers, body, YAML deserialization and the raw streams)
 * all read from that same connection, so they only make sense after a request method has run.
 * DownloadFile opens its own separate connection and saves the whole response to a file.
 */
package tw.com.velrenia.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.Yaml;

import tw.com.velrenia.util.HelperUtil;

public class AnyRestClientWithoutSSL {
    private final String _LOG_TAG = "AnyRestClient";

    public static final int BODY_MESSAGE_MAX_LEN = 1024;

    /**
     * Static, so every instance shares it, and each constructor call replaces it with a fresh Yaml
     * built on SafeConstructor. The no-argument getDeserializedObject and the non-String branch of
     * _writeRequestBody use it.
     */
    private static Yaml _yaml;

    private URL _restServer;
    /**
     * Holds only the most recent request's connection. Each request method overwrites it, so read
     * a response before starting the next request.
     */
    private HttpURLConnection clientConn;

    private Context mContext;

    // customized header
    private Map<String, String> _headers;

    /**
     * The timeout starts at -1, meaning no read or connect timeout is applied to connections until
     * SetTimeout or the two-argument initialize is called.
     */
    public AnyRestClientWithoutSSL(Context context) {
        TimeOutSec = -1;
        _yaml = new Yaml(new SafeConstructor());
        _headers = new HashMap<String, String>();
        TimeOutSec = -1;
        mContext = context;
    }

    /**
     * The timeout is stored before the URL is parsed, so a MalformedURLException still leaves the
     * new timeout in place.
     */
    public void initialize(String server, int timeOutSec)
            throws MalformedURLException {
        SetTimeout(timeOutSec);
        _restServer = new URL(server);
    }

    public void initialize(String server) throws MalformedURLException {
        _restServer = new URL(server);
    }

    /**
     * Stored in milliseconds, as HttpURLConnection expects: 30 becomes 30000.
     */
    public void SetTimeout(int timeOutSec) {
        this.TimeOutSec = timeOutSec * 1000;
    }

    private void _openClientConn(String rel) throws IOException {
        clientConn = null;

        // request
        URL path = new URL(_restServer.toString() + "/" + rel);
        clientConn = (HttpURLConnection) path.openConnection();
        String userAgent = "";
        try {
            // A failed package lookup leaves the User-Agent empty rather than aborting the
            // request.
            userAgent = GetUserAgent(mContext);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        clientConn.setRequestProperty("User-Agent", userAgent);
        if (TimeOutSec != -1) {
            this.clientConn.setReadTimeout(this.TimeOutSec);
            this.clientConn.setConnectTimeout(this.TimeOutSec);
        }

        // Custom headers go through addRequestProperty, so a key that is already set, such as
        // User-Agent, gains an extra value instead of being replaced.
        for (Map.Entry<String, String> ent : _headers.entrySet()) {
            clientConn.addRequestProperty(ent.getKey(), ent.getValue());
        }
        // Redirect responses reach the caller as they are, so whoever reads the response must
        // handle a 3xx status.
        clientConn.setInstanceFollowRedirects(false);
    }

    /**
     * Strings are sent as UTF-8 bytes. Any other object is first dumped to YAML text and sent in
     * the platform default charset.
     */
    private void _writeRequestBody(Object data) throws IOException {
        if (data instanceof String) {
            DataOutputStream os = new DataOutputStream(
                    clientConn.getOutputStream());
            os.write(((String) data).getBytes("UTF-8"));
            os.flush();
        } else {
            clientConn.getOutputStream().write(_yaml.dump(data).getBytes());
        }
    }

    /**
     * Sends data.toString() as UTF-8, so callers pass a ready JSON string or an object whose
     * toString yields the body.
     */
    private void _writeRequestBodyUTF8(Object data) throws IOException {
        clientConn.getOutputStream()
                .write(data.toString().getBytes("UTF-8"));
    }

    /**
     * Same encoding as _writeRequestBodyUTF8. postPure uses it without adding a Content-Type
     * header.
     */
    private void _writeRequestBodyPure(Object data) throws IOException {
        clientConn.getOutputStream()
                .write(data.toString().getBytes("UTF-8"));
    }

    private final String lineEnd = "\r\n";
    private final String twoHyphens = "--";
    /**
     * Separates the multipart parts and must match the boundary declared in postFile's
     * Content-Type header.
     */
    private final String boundary = "*****";
    /**
     * Caps each read buffer in _writeRequestFile at 10 * 1024 * 1024 = 10485760 bytes.
     */
    private final int FileSizeLimit = 10 * 1024 * 1024;
    /**
     * Milliseconds, or -1 when no timeout is configured. Both _openClientConn and DownloadFile
     * check it before applying timeouts.
     */
    private int TimeOutSec = -1;

    /**
     * Writes a multipart/form-data body with a single part named file: the opening boundary, a
     * Content-Disposition line with the file name, a blank line, the raw bytes, then the closing
     * boundary with two trailing hyphens. It closes the output stream, so nothing more can be
     * written to this request.
     */
    private void _writeRequestFile(String filepath) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(new File(filepath));
        DataOutputStream dataOutputStream = new DataOutputStream(clientConn.getOutputStream());
        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);

        // get file name from file path
        int pos = filepath.lastIndexOf(System.getProperty("file.separator"));
        String fileName = filepath.substring(pos + 1, filepath.length());
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\""
                + fileName + "\"" + lineEnd);
        dataOutputStream.writeBytes(lineEnd);

        // Each pass sizes the buffer from available(), capped at FileSizeLimit. The loop ends once
        // a read returns no bytes.
        int bufferSize = Math.min(fileInputStream.available(), FileSizeLimit);
        byte[] buffer = new byte[bufferSize];
        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        while (bytesRead > 0) {
            dataOutputStream.write(buffer, 0, bufferSize);
            bufferSize = Math.min(fileInputStream.available(), FileSizeLimit);
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        }

        dataOutputStream.writeBytes(lineEnd);
        dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
        Log.e("Debug", "File is written");
        fileInputStream.close();
        dataOutputStream.flush();
        dataOutputStream.close();

    }

    /**
     * Only opens and configures the connection. HttpURLConnection sends the request when a
     * response accessor such as getHttpStatusCode or getBody first needs it.
     */
    public void get(String rel) throws IOException {
        _openClientConn(rel);
        clientConn.setDoOutput(false);
        clientConn.setRequestMethod("GET");
    }

    /**
     * Sends DELETE without a body. The lower-case delete(rel, data) variant sends one.
     */
    public void Delete(String rel) throws IOException {
        _openClientConn(rel);
        clientConn.setDoOutput(false);
        clientConn.setRequestMethod("DELETE");
    }

    /**
     * The body is encoded as in _writeRequestBody. No Content-Type is set here, so one must come
     * from addHeader if the server needs it.
     */
    public void post(String rel, Object data) throws IOException {
        _openClientConn(rel);
        clientConn.setDoOutput(true);
        clientConn.setRequestMethod("POST");
        _writeRequestBody(data);
    }

    /**
     * Content-Type must be set before the body is written, because getOutputStream commits the
     * headers and later setRequestProperty calls fail.
     */
    public void postJSON(String rel, Object data) throws IOException {
        _openClientConn(rel);
        clientConn.setDoOutput(true);
        clientConn.setRequestMethod("POST");
        clientConn.setRequestProperty("Content-Type",
                "application/json; charset=utf-8");
        _writeRequestBodyUTF8(data);
    }

    public void postPure(String rel, Object data) throws IOException {
        _openClientConn(rel);
        clientConn.setDoOutput(true);
        clientConn.setRequestMethod("POST");
        _writeRequestBodyPure(data);
    }

    /**
     * The Keep-Alive and multipart boundary headers are set before _writeRequestFile opens the
     * output stream, since headers cannot change after that.
     */
    public void postFile(String rel, String filepath) throws IOException {
        _openClientConn(rel);
        clientConn.setDoOutput(true);
        // Allow input
        clientConn.setDoInput(true);
        // Don't use a cached copy.
        clientConn.setUseCaches(false);

        clientConn.setRequestMethod("POST");

        clientConn.setRequestProperty("Connection", "Keep-Alive");
        clientConn.setRequestProperty("Content-Type",
                "multipart/form-data;boundary=" + boundary);

        _writeRequestFile(filepath);

    }

    public void put(String rel, Object data) throws IOException {
        _openClientConn(rel);
        clientConn.setDoOutput(true);
        clientConn.setRequestMethod("PUT");
        _writeRequestBody(data);
    }

    /**
     * Unlike postJSON, this Content-Type carries no charset parameter, although the body is still
     * UTF-8.
     */
    public void putJSON(String rel, Object data) throws IOException {
        _openClientConn(rel);
        clientConn.setDoOutput(true);
        clientConn.setRequestMethod("PUT");
        clientConn.setRequestProperty("Content-Type", "application/json");
        _writeRequestBodyUTF8(data);
    }

    public void delete(String rel, Object data) throws IOException {
        _openClientConn(rel);
        clientConn.setDoOutput(true);
        clientConn.setRequestMethod("DELETE");
        _writeRequestBody(data);
    }

    /**
     * Reading the headers sends the request if it has not been sent yet.
     */
    public Map<String, List<String>> getHeaderFields() {

        return clientConn.getHeaderFields();

    }

    public int getHttpStatusCode() throws IOException {
        return clientConn.getResponseCode();
    }

    public String getContentType() {
        return clientConn.getContentType();
    }

    /**
     * Reads the whole response as text in the platform default charset. On an HTTP error status,
     * getInputStream throws, so the error stream is read instead. The IOException is rethrown only
     * when there is no error body.
     */
    public String getBody() throws IOException {
        final int BUF_SIZE = 1024;
        InputStreamReader _is = null;

        try {
            try {
                _is = new InputStreamReader(clientConn.getInputStream());
            } catch (IOException iex) {
                HelperUtil.LogD(_LOG_TAG, "getBody()- e = " + iex);
                InputStream es = clientConn.getErrorStream();
                if (es == null) {
                    throw iex;
                }
                _is = new InputStreamReader(es);
            }
            char[] buf = new char[BUF_SIZE];
            StringBuffer result = new StringBuffer();
            int readLen = 0;
            while ((readLen = _is.read(buf)) > 0) {
                result.append(new String(buf, 0, readLen));
            }
            return result.toString();
        } finally {

            if (_is != null) {
                _is.close();
            }
        }
    }

    /**
     * Works independently of initialize and clientConn: it opens its own connection to urlString,
     * buffers the whole response in memory, then writes it to filePath in one go. Only the timeout
     * setting is shared with the other requests.
     */
    public void DownloadFile(String urlString, String cookie, String agent,
            String filePath) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection httpurlconnection = (HttpURLConnection) url
                .openConnection();
        // -1 means no timeout was configured
        if (TimeOutSec != -1) {
            httpurlconnection.setReadTimeout(this.TimeOutSec);
            httpurlconnection.setConnectTimeout(this.TimeOutSec);
        }
        httpurlconnection.setDoInput(true);
        httpurlconnection.setUseCaches(false);
        httpurlconnection.setRequestMethod("GET");
        httpurlconnection.setRequestProperty("Connection", "Keep-Alive");
        if (agent != null) {
            httpurlconnection.setRequestProperty("User-Agent", agent);
        }
        httpurlconnection.setRequestProperty("Cookie", cookie);
        InputStream inputStream = httpurlconnection.getInputStream();
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();

        // read as byte
        int buffersize = 1024;
        byte[] buffer = new byte[buffersize];
        int length = 0;
        while ((length = inputStream.read(buffer)) != -1) {
            bytestream.write(buffer, 0, length);
        }

        // The file is created only after the download has finished, so a read failure leaves no
        // new partial file at filePath.
        FileOutputStream fos = new FileOutputStream(filePath);
        fos.write(bytestream.toByteArray());

        inputStream.close();
        bytestream.close();
        fos.close();
        httpurlconnection.disconnect();

    }

    public InputStream getInputStream() throws IOException {
        return clientConn.getInputStream();
    }

    public InputStream getErrorStream() {
        return clientConn.getErrorStream();
    }

    /**
     * Parses the body as YAML with the shared SafeConstructor instance, so the result is plain
     * maps, lists and scalars; JSON bodies generally load the same way. Like getBody, it falls
     * back to the error stream on an HTTP error status.
     */
    public Object getDeserializedObject() throws IOException {
        Object ret;
        InputStream content = null;
        assert (_yaml != null);
        try {
            try {
                content = clientConn.getInputStream();
                ret = _yaml.load(content);
            } catch (IOException ie) {
                content = clientConn.getErrorStream();
                if (content == null) {
                    throw ie;
                }
                ret = _yaml.load(content);
            }
        } finally {
            if (content != null) {
                content.close();
            }
        }
        return ret;
    }

    /**
     * Builds a new Yaml with a Constructor for cls, so the document is mapped onto that class.
     * This local _yaml shadows the shared field, and the body is read fully to a string first.
     */
    public Object getDeserializedObject(Class<?> cls) throws IOException {
        Object ret;
        InputStream content = null;
        Yaml _yaml = new Yaml(new Constructor(cls));
        try {
            try {
                content = clientConn.getInputStream();
                ret = _yaml.load(convertStreamToString(content));
            } catch (IOException ie) {
                content = clientConn.getErrorStream();
                if (content == null) {
                    throw ie;
                }
                ret = _yaml.load(convertStreamToString(content));
            }
        } finally {
            if (content != null) {
                content.close();
            }
        }
        return ret;
    }

    /**
     * Reads line by line and appends '\n' after each line, so CRLF endings become LF and a last
     * line gains a newline: "a\r\nb" gives "a\nb\n". The stream is not closed here; callers close
     * it.
     */
    public static String convertStreamToString(InputStream is)
            throws IOException {
        BufferedReader reader = null;

        reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append('\n');
        }

        return sb.toString();
    }

    /**
     * Headers stay in the map and are applied to every connection opened afterwards. Putting the
     * same key again replaces its value.
     */
    public void addHeader(String key, String val) {
        _headers.put(key, val);
    }

    /**
     * Does nothing when no request has been opened yet.
     */
    public void disconnect() {
        if (clientConn != null)
            clientConn.disconnect();
    }

    /**
     * Builds a string of the form "Android Login <package> <model> <app name> r<versionCode>
     * V<versionName> (<SDK level>; <locale>)". The app name comes from the app_name string
     * resource, falling back to the application label when that lookup throws. A missing package
     * yields an empty string.
     */
    private String GetUserAgent(Context context) throws PackageManager.NameNotFoundException {
        String userAgent = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            int versionCode = pi.versionCode;
            String versionName = pi.versionName;
            int hash = 0;
            int len = versionName.length();
            for (int i = 0; i < len; i++) {
                if (versionName.substring(i, i + 1).equalsIgnoreCase(".")) {
                    hash = i;
                    break;
                }
            }

            Resources resources = context.getResources();

            CharSequence applicationName;
            try {
                applicationName = resources.getText(resources.getIdentifier(
                        "app_name", "string", context.getPackageName()));
            } catch (Exception ex) {
                applicationName = context.getApplicationInfo()
                        .loadLabel(context.getPackageManager()).toString();
            }

            userAgent = "Android Login " + context.getApplicationContext().getPackageName() + " " + android.os.Build.MODEL + " "
                    + applicationName
                    + " " + "r" + versionCode + " "
                    + "V" + versionName
                    + " " + "(" + String.valueOf(Build.VERSION.SDK_INT) + "; "
                    + Locale.getDefault().toString() + ")";

        } catch (PackageManager.NameNotFoundException e) {
            // ignored, an empty user agent is returned
        }

        return userAgent;
    }

}
