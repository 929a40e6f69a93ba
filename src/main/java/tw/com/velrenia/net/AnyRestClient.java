/*
 * Sends HTTPS REST requests to a base URL and reads the replies back as text, streams or
 * YAML-built objects. Every request method calls _openClientConn, which joins the base URL and the
 * path, adds the user agent, any timeout and the stored headers, and keeps the connection in
 * clientConn. The request method then sets the verb and writes any body. The response accessors
 * read that same clientConn, so call them after a request and before the next one replaces it.
 * _yaml is static: each new client replaces the parser that all instances use.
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.Yaml;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.util.HelperUtil;

/**
 * HTTPS REST client.
 * Call initialize() with the REST server URL before issuing any request;
 * request paths are appended to that URL.
 */
public class AnyRestClient {

	/**
	 * Size, in chars, of the chunk that getBody reads per pass; it does not cap the total body
	 * length.
	 */
	public static final int BODY_MESSAGE_MAX_LEN = 1024;
	
	private final String _LOG_TAG = "AnyRestClient";
	
	/**
	 * lineEnd, twoHyphens and boundary frame the multipart body in _writeRequestFile, and postFile
	 * sends the same boundary in its Content-Type header, so the two must stay equal.
	 */
	private final String lineEnd = "\r\n";
	private final String twoHyphens = "--";
	private final String boundary = "*****";
	/**
	 * Caps each chunk read from the upload file at 10 * 1024 * 1024 = 10485760 bytes.
	 */
	private final int FileSizeLimit = 10 * 1024 * 1024;
	/**
	 * Milliseconds once SetTimeout has run; -1 leaves the connection's default connect and read
	 * timeouts in place.
	 */
	private int TimeOutSec = -1;
	
    private URL _restServer;
    private static Yaml _yaml;
    private HttpsURLConnection clientConn;
    private Context mContext;
    
    /**
     * Added to every connection opened after addHeader and kept across requests; a second put with
     * the same name replaces the earlier value.
     */
    private Map<String, String> _headers;
    
    public AnyRestClient(Context context) throws KeyManagementException,
            NoSuchAlgorithmException {
        _yaml = new Yaml(new SafeConstructor());
        _headers = new HashMap<String, String>();
        TimeOutSec = -1;
        mContext = context;
    }

    /**
     * The timeout is stored before the URL is parsed, so it stays changed even when the URL throws
     * MalformedURLException.
     */
    public void initialize(String restServerUrl, int timeoutSec) throws MalformedURLException {
    	SetTimeout(timeoutSec);
    	_restServer = new URL(restServerUrl);
    }

    public void initialize(String restServerUrl) throws MalformedURLException {
       _restServer = new URL(restServerUrl);
    }
    
    public void SetTimeout(int iSec) {
    	// Converts seconds to milliseconds, e.g. 30 becomes 30000.
    	TimeOutSec = iSec *1000;
    }
    
    private void _openClientConn(String url) throws IOException {
        clientConn = null;
        String userAgent = "";
        URL wholeURL = new URL(_restServer.toString() + "/" + url);
        clientConn = (HttpsURLConnection)wholeURL.openConnection();
        userAgent = GetUserAgent(mContext);
        clientConn.setRequestProperty("User-Agent", userAgent);
        if (TimeOutSec != -1) {
        	clientConn.setReadTimeout(TimeOutSec);
        	clientConn.setConnectTimeout(TimeOutSec);
        }
        for(Map.Entry<String, String> entry : _headers.entrySet()) {
            clientConn.addRequestProperty(entry.getKey(), entry.getValue());
        }
        // A 3xx reply comes back to the caller as its status code instead of being followed.
        clientConn.setInstanceFollowRedirects(false);
    }

    /**
     * Strings go out as UTF-8 bytes. Other objects are dumped to YAML text with the shared _yaml
     * and encoded with the platform default charset. The stream is left open; reading the response
     * completes the request.
     */
    private void _writeRequestBody(Object obj) throws IOException {
        if (obj instanceof String) {
        	DataOutputStream dos = new DataOutputStream( clientConn.getOutputStream());
        	dos.write(((String)obj).getBytes("UTF-8"));
        	dos.flush();
        }
        else {
            OutputStream os = clientConn.getOutputStream();
            os.write(_yaml.dump(obj).getBytes());
        }
    }
    
    /**
     * Sends obj.toString() as UTF-8, e.g. a JSONObject's JSON text.
     */
    private void _writeRequestBodyUTF8(Object obj) throws IOException {
        clientConn.getOutputStream().write(obj.toString().getBytes("UTF-8"));
    }
    
    /**
     * Same bytes as _writeRequestBodyUTF8; postPure sets no Content-Type header.
     */
    private void _writeRequestBodyPure(Object obj) throws IOException {
        clientConn.getOutputStream().write(obj.toString().getBytes("UTF-8"));
    }
    
    /**
     * Writes a single part named "file" whose filename is the text after the last path separator:
     * "/sdcard/a/b.jpg" gives "b.jpg". With no separator, lastIndexOf returns -1 and the whole
     * name is used.
     */
    private void _writeRequestFile(String fileName) throws IOException {
    	FileInputStream fileInputStream = new FileInputStream( new File(fileName));
    	DataOutputStream dos = new DataOutputStream( clientConn.getOutputStream());
    	dos.writeBytes(twoHyphens + boundary + lineEnd);
    	dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + fileName.substring(fileName.lastIndexOf(System.getProperty("file.separator")) + 1, fileName.length()) +"\""+ lineEnd);
        dos.writeBytes(lineEnd);
	
        // Chunk size comes from available(), capped by FileSizeLimit. Once available() reaches 0,
        // the read asks for 0 bytes, returns 0, and the loop ends.
        int bytesAvailable = fileInputStream.available();
        int bufferSize = Math.min(bytesAvailable, FileSizeLimit);
        byte[] buffer = new byte[bufferSize];
        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        while (bytesRead > 0) 
        {
        	dos.write(buffer, 0, bufferSize);
		    bytesAvailable = fileInputStream.available();
		    bufferSize = Math.min(bytesAvailable, FileSizeLimit);
			bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        }
        
        // Ends the part and writes the closing delimiter "--*****--".
        dos.writeBytes(lineEnd);
        dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
        Log.e("Debug", "File is written");
        
        fileInputStream.close();
        dos.flush();
        // Closing the output stream here finishes the request body before the caller reads the
        // response.
        dos.close();
    }

    /**
     * Only prepares the connection; the request goes out when a response accessor such as
     * getHttpStatusCode or getBody is called.
     */
    public void get(String url) throws IOException {
        _openClientConn(url);
        clientConn.setDoOutput(false);
        clientConn.setRequestMethod("GET");
    }
    
    /**
     * Sends DELETE with no body; delete(url, obj) below sends one through _writeRequestBody.
     */
    public void Delete(String url) throws IOException {
        _openClientConn(url);
        clientConn.setDoOutput(false);
        clientConn.setRequestMethod("DELETE");
    }

    public void post(String url, Object obj) throws IOException {
        _openClientConn(url);
        clientConn.setDoOutput(true);
        clientConn.setRequestMethod("POST");
        _writeRequestBody(obj);
    }
    
    public void postJSON(String url, Object obj) throws IOException {
    	_openClientConn(url);
        clientConn.setDoOutput(true);
        clientConn.setRequestMethod("POST");
        // Declares UTF-8 JSON to match the bytes _writeRequestBodyUTF8 writes.
        clientConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        _writeRequestBodyUTF8(obj);
    }
    
    public void postPure(String url, Object obj) throws IOException {
        _openClientConn(url);
        clientConn.setDoOutput(true);
        clientConn.setRequestMethod("POST");
        _writeRequestBodyPure(obj);
    }
    
    public void postFile(String url, String fileName) throws IOException {
        _openClientConn(url);
        clientConn.setDoOutput(true);
        clientConn.setDoInput(true);
        clientConn.setUseCaches(false);
        clientConn.setRequestMethod("POST");
        // The explicit keep-alive header and the multipart boundary are set before
        // _writeRequestFile opens the output stream, since request headers cannot change once the
        // body starts.
        clientConn.setRequestProperty("Connection", "Keep-Alive");
        clientConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        _writeRequestFile(fileName);
    }

    public void put(String url, Object obj) throws IOException {
        _openClientConn(url);
        clientConn.setDoOutput(true);
        clientConn.setRequestMethod("PUT");
        _writeRequestBody(obj);
    }
    
    public void putJSON(String url, Object obj) throws IOException {
    	_openClientConn(url);
        clientConn.setDoOutput(true);
        clientConn.setRequestMethod("PUT");
        // Unlike postJSON, this Content-Type carries no charset parameter, though the body is
        // still sent as UTF-8.
        clientConn.setRequestProperty("Content-Type", "application/json");
        _writeRequestBodyUTF8(obj);
    }
       
    public void delete(String url, Object obj) throws IOException {
        _openClientConn(url);
        clientConn.setDoOutput(true);
        clientConn.setRequestMethod("DELETE");
        _writeRequestBody(obj);
    }

    /**
     * Each of these accessors reads the last connection opened; before any request clientConn is
     * null and the call throws NullPointerException.
     */
    public Map<String, List<String>> getHeaderFields() {
        return clientConn.getHeaderFields();
    }
    
    public int getHttpStatusCode() throws IOException{
    	return clientConn.getResponseCode();
    }

    public String getContentType() {
        return clientConn.getContentType();
    }

    /**
     * For HTTP error statuses getInputStream throws, so the error stream is read instead and error
     * bodies come back as text. The original exception is rethrown only when no error stream
     * exists. Text is decoded with the platform default charset.
     */
    public String getBody() throws IOException {
        InputStreamReader isr = null;
        try {
        	try {
        		isr = new InputStreamReader(clientConn.getInputStream());
        	}
        	catch(IOException e) {
        		HelperUtil.LogD(_LOG_TAG, "getBody()- e = " + e);
        		InputStream es = clientConn.getErrorStream();
        		if (es == null) throw e;
        		isr = new InputStreamReader(es);
        	}
        		
    		char[] cbuf = new char[BODY_MESSAGE_MAX_LEN];
    		int read = 0;
    		StringBuffer mesBuf = new StringBuffer();

    		while ((read = isr.read(cbuf)) > 0) {
    			mesBuf.append(new String(cbuf, 0, read));
    		}

    		return mesBuf.toString();
        } finally {
            if (isr != null)
                isr.close();
        }
    }
    
    /**
     * Works apart from _restServer, clientConn and the stored headers: it opens its own connection
     * to an absolute URL and uses only the timeout. The whole body is held in memory before being
     * written to fileName, so the heap must fit the full file.
     */
    public void DownloadFile(String strFileURL, String strCookies, 
    		String strUserAgent, String fileName) throws IOException {
    	URL url = new URL(strFileURL); 
    	
    	
    	HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();   		
    	if (TimeOutSec != -1) {
    		urlConnection.setReadTimeout(TimeOutSec);
    		urlConnection.setConnectTimeout(TimeOutSec);
    	}
    	urlConnection.setDoInput(true);
    	urlConnection.setUseCaches(false);
    	urlConnection.setRequestMethod("GET");
    	urlConnection.setRequestProperty("Connection", "Keep-Alive");
    	if(strUserAgent != null) {
    		urlConnection.setRequestProperty("User-Agent", strUserAgent);
    	}
    	urlConnection.setRequestProperty("Cookie", strCookies);
        InputStream inputStream = urlConnection.getInputStream();   
        // download the whole file into memory first
        ByteArrayOutputStream baos = new ByteArrayOutputStream();     
        byte[] readBuffer = new byte[1024];     
        int extractedNum = 0; 
        while ((extractedNum = inputStream.read(readBuffer)) != -1) {     
            baos.write(readBuffer, 0, extractedNum);     
        }   
        FileOutputStream fileOutputStream = new FileOutputStream(fileName);     
        byte[] buffer = baos.toByteArray();     
        // write the byte array to local file
        fileOutputStream.write(buffer);       
        inputStream.close();         
        baos.close();     
        fileOutputStream.close();
        urlConnection.disconnect();
    }
    
    public InputStream getInputStream() throws IOException {
    	return clientConn.getInputStream();
    }
    
    public InputStream getErrorStream() {
    	return clientConn.getErrorStream();
    }

    /**
     * Builds generic YAML structures (maps, lists, scalars) with the shared parser, falling back
     * to the error stream as getBody does.
     */
    public Object getDeserializedObject() throws IOException {
    	assert(_yaml != null);
    	InputStream is = null;
    	Object object = null;
    	try {
    		try {
	    		is = clientConn.getInputStream();
	            object = _yaml.load(is);
	        }
    		catch(IOException e) {
    			is = clientConn.getErrorStream();
    			if (is == null) throw e;
    			object = _yaml.load(is);
    		}
    	}
        finally {
            if (is != null) is.close();
        }
    	return object;
    }

	/**
	 * Uses a parser bound to targetClass. On the success path the text is first parsed as JSON; if
	 * it has a "socialNetwork" key, that key is dropped and the text rebuilt. Text that fails to
	 * parse as JSON is logged and loaded unchanged. The error-stream path skips the JSON step.
	 */
	public Object getDeserializedObject(Class<?> targetClass) throws IOException {
    	InputStream is = null;
    	Object object = null;
        Yaml yaml = new Yaml(new Constructor(targetClass));
        try {
        	try {
	            is = clientConn.getInputStream();
	            String strTemp = convertStreamToString(is);
	            try {
					JSONObject jsonObject = new JSONObject(strTemp);
					if (jsonObject.has("socialNetwork")) {
						jsonObject.remove("socialNetwork");
						strTemp = jsonObject.toString();
						// JSONObject.toString escapes "/" as "\/"; this regex matches
						// backslash-slash and restores plain slashes before the YAML load.
						strTemp = strTemp.replaceAll("\\\\/", "/");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            object =  yaml.load(strTemp);
        	}
        	catch(IOException e) {
        		is = clientConn.getErrorStream();
        		if (is == null) throw e;
        		String strTemp = convertStreamToString(is);
        		object = yaml.load(strTemp);
        	}
        }
        finally {
            if (is != null) is.close();
        }
        return object;
    }
    
    /**
     * Reads line by line and appends '\n' after each line, so "\r\n" endings become "\n" and a
     * trailing newline is always present.
     */
    public static String convertStreamToString(InputStream is)
            throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
          sb.append(line).append('\n');
        }
        return sb.toString();
    }

    public void addHeader(String headerName, String headerContent) {
        _headers.put(headerName, headerContent);
    }

    /**
     * Safe to call before any request, since the null check skips the disconnect.
     */
    public void disconnect() {
        if (clientConn != null)
            clientConn.disconnect();
    }
    /**
     * Builds a string like "Android Login com.example.app MODEL MyApp r12 V1.2.3 (33; en_US)" from
     * the package name, device model, app label, version code and name, SDK level and default
     * locale. If the package is not found, it returns an empty string, which is then sent as the
     * User-Agent.
     */
    private String GetUserAgent(Context context) {
 	   PackageInfo packageInfo;
 	   String userAgentHdr = "";
 	   int versionCode = 0;
 	   String versionName = "";
 	   String appName = "";
 	   try {
 	       packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
 	       versionCode = packageInfo.versionCode;
 	       versionName = packageInfo.versionName;
 	       int Length = versionName.length();
 	       for (int i=0;i < Length;i++)
 	       {
 	    	   if (versionName.substring(i, i+1).equalsIgnoreCase("."))
 	    	   {
 	    		   break;
 	    	   }	    	   	    	   
 	       }
 	       
 	       Resources appR = context.getResources();
 	       CharSequence str = "Unknown";
		   try {
			   // getIdentifier returns 0 when there is no app_name string, and getText(0) then
			   // throws, so the catch falls back to the application label from the package
			   // manager.
			   str = appR.getText(appR.getIdentifier("app_name", "string", context.getPackageName()));
		   } catch(Exception e) {
			   str = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		   }
 	       appName = "Android Login " + context.getApplicationContext().getPackageName() 
 				+ " " + Build.MODEL + " " +  str + " r" + versionCode + " V" + versionName 
 				+ " (" + String.valueOf(Build.VERSION.SDK_INT) + "; " + Locale.getDefault().toString() + ")";
 	       userAgentHdr = appName; 
 	   } catch (PackageManager.NameNotFoundException e) {
 	   }
 	   return userAgentHdr;
    }
}
