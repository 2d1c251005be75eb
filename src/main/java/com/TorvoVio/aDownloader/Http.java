/*
 * Fetches a URL through Apache HttpClient, either as text or into a file on disk. The text path is
 * syncRequest, then jumpToURL, then getResponseBody. The file path is download, which prepares the
 * target file and its resume offset, then jumpToURL, which builds the request (headers, Range,
 * proxy) and executes it, then write2File, which checks the status and copies the body. In convert
 * mode, write2File instead hands the body stream to readHttpData for the caller to drain. Fields
 * are shared per request and reset by initData: currentRequest, currentReply, the byte counters
 * and stopReason. abortRequest, callable from another thread, sets stopReason and aborts the
 * request, which shows up inside jumpToURL as a failed read.
 */
package com.TorvoVio.aDownloader;

import android.content.Context;
import android.net.ParseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * One object runs one request at a time: isDownloading() makes syncRequest refuse while a reply is
 * held, and the request, reply and counter fields are reused across calls after initData() clears
 * them.
 */
public class Http 
{

	public static final String TAG = "Http";
    Context mContext = null;
    
	// Http parameters
	public static final int HTTP_CONNECTION_TIMEOUT  = 10000;
	public static final int HTTP_SOCKET_TIMEOUT = 20000;
    public static final String DEFAULT_CONTENT_CHARSET = "";
	public static final String HTTP_1_1 = "";
		
    /**
     * Sent as User-Agent only when the per-object userAgent is null or empty; being static,
     * setGlobalUserAgent changes it for every instance at once.
     */
    public static String HTTP_GLOBAL_USER_AGENT = 
            "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2";
    
	// Http status
	int httpMethod;
	boolean resuming;
	boolean syncFlag;
	boolean downloadStartedFlag;
	boolean autoRestartOnFail;
	int autoJumps;
	int retriesCount;
	/**
	 * Text result of a sync request: the body, or for HEAD all reply headers joined by CRLF;
	 * initData() resets it to empty.
	 */
	String data;
	/**
	 * Expected final size in bytes; write2File adds the bytes already on disk, so for a resumed
	 * file it is the whole file size, not just this reply's length.
	 */
	long totalToDownloadSize;
	long totalDownloadedSize;
	long prevTotalDownloadedSize;
	int initialDownloadSize;
	float currentPercentage;
	float lastPercentage;
	int downloadSpeed;
	int timeLeft;
    ArrayAvg downloadSpeedAvg;
    ArrayAvg timeRemainingAvg;
    int lastErrorCode;
	int stopReason;
	
	// Http settings
	boolean autoJump;
	int maxAutoJumps;
	boolean timeOut;
	/**
	 * Holds milliseconds: setTimeOut(30) stores 30000, and both the timeout timer and
	 * ConnManagerParams.setTimeout take the value as ms.
	 */
	int timeOutSeconds;
	int maxRetries;
    boolean skipExistentFiles;
	boolean pauseOnDestroyF;
	boolean usePercentageForTimeLeft;
    boolean cookiesEnabled = false;
    boolean deleteFileOnError;
    
    // Http fields
    DefaultHttpClient httpClient = null;
    HttpResponse currentReply = null;
    HttpRequestBase currentRequest = null;
	/**
	 * URL a request started from; jumpToURL borrows its host for host-less URLs, and
	 * reportDownloadProgress derives the progress item id from it.
	 */
	URL oriURL;
	String parameters;
    boolean mIsResumingSupport = false;
	String userAgent = null;
	/**
	 * Each entry has the form "name,value" and is split on the comma in jumpToURL.
	 */
	String customHeaders[];
    File outputFile = null;
    private String mConvertVideoId = null;
    private String mFormatExt = null;
    long mLastReportTime = 0;

    /**
     * Append-mode stream to the target file, opened in download() and closed there after jumpToURL
     * returns; it stays null in convert mode.
     */
    private FileOutputStream mOutputStream = null;
    private String mOutputFileName = null;
    /**
     * Length of the file already on disk when download() starts; sent as the Range start, and set
     * back to 0 when a 200 reply forces the file to be rewritten.
     */
    private long downloadRangeStart = 0;
    /**
     * When true, download() opens no file, and write2File hands the body stream to readHttpData
     * instead of copying it.
     */
    private boolean mConvertFormat = false;
    private boolean mReportProgress = false;
    private String mLastError = "";
    
    private boolean mPrefEnableHttpProxy = false;
    private String mPrefProxyHost = "";
    private int mPrefProxyPort = 0;
    private int mPrefProxyType = Proxy.Type.HTTP.ordinal();  // default use HTTP proxy
    private String mPrefProxyUser = "";
    private String mPrefProxyPass = "";
	
    private boolean mAutoUngzip = false;
    
	Timer timerTimeout = null;
    /**
     * One TimerTask instance per object; it runs abortRequest with TIME_OUT when startTimeOutTimer
     * fires it.
     */
    TimerTask timeoutTask = new TimerTask() {
		@Override
		public void run() {
			abortRequest(Http.StopReason.TIME_OUT);
		}
    };
    
	Timer timerTimeleft = null;
    TimerTask timeleftTask = new TimerTask() {
		@Override
		public void run() {
		}
    };

    // stream handed out through readHttpData()
    private InputStream mActiveInputStream = null;

    /**
     * A null context is allowed; most reports to DroiDownloaderService below are sent only when it
     * is set.
     */
    public Http(Context ctx, boolean bForDroiDownloader) {
        mContext = ctx;
        initClass();
    }
    
	/**
	 * Starts from the defaults, then takes over the settings, cookies and custom headers of http;
	 * no request state is copied, and the customHeaders array is shared by reference.
	 */
	public Http(final Http http) {
		this.initClass();
		this.copyHttpObject(http);
	}

    /**
     * A null or empty host, port 0 or the DIRECT type turns the proxy off and leaves the stored
     * proxy values untouched; otherwise all five values are stored for the next jumpToURL.
     * Example: setProxy("", 8080, t, u, p) disables the proxy.
     */
    public void setProxy(String strHost, int nPort, int nType, String strUser, String strPass)
    {
        if (strHost == null || strHost.length() == 0 || nPort == 0 || nType == Proxy.Type.DIRECT.ordinal())
        {
            mPrefEnableHttpProxy = false;
        }
        else
        {
            mPrefEnableHttpProxy = true;
            mPrefProxyHost = strHost;
            mPrefProxyPort = nPort;
            mPrefProxyType = nType;
            mPrefProxyUser = strUser;
            mPrefProxyPass = strPass;
        }
    }
    
	public void setAutoUngzip(boolean bEnable) {
		mAutoUngzip = bEnable;
	}
	
	public void setCustomHeaders(String customHeaders[])
	{
		this.customHeaders = customHeaders;
	}
	
    /**
     * Return the last http error information.
     *
     * @return the info text of the last http error
     */
    public String getLastErrorText() {
        return mLastError;
    }
    
    /**
     * Builds a client whose http scheme uses port 80 with plain sockets and whose https scheme
     * uses port 443 with MySSLSocketFactory and a browser-compatible host name check.
     */
    public DefaultHttpClient getNewHttpClient() {
        DefaultHttpClient ret = null;
        try {
            // load(null, null) creates an empty key store; it only satisfies the SSLSocketFactory
            // constructor, because MySSLSocketFactory builds its own TLS context from the system
            // trust managers.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // Both schemes share one connection manager built from the same HTTP/1.1, UTF-8
            // parameters.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            ret = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // Any failure in the setup above falls back to a default client with the library's own
            // socket factories.
            ret = new DefaultHttpClient();
        }

        return ret;
    }
    
    /**
     * Keeps the HttpClient socket interface but creates sockets from its own TLS context,
     * initialised with the platform's default trust managers, so server certificates are checked
     * against the system trust store.
     */
    public class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, 
           KeyManagementException, KeyStoreException, UnrecoverableKeyException {

            super(truststore);

            // validate server certificates against the system trust store
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);

            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an already connected socket, as when tunnelling through a proxy, and
            // checks the host name before returning it; a mismatch throws an IOException and the
            // socket is not handed out.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected TLS socket; the connection manager connects it afterwards.
            return sslContext.getSocketFactory().createSocket();
        }
    }

	/**
	 * Sets the per-object defaults: up to 5 jumps, 3 retries, a 30 s timeout stored as 30000 ms,
	 * cookies on, and delete-on-error on. It also creates the HttpClient, which is kept for the
	 * object's lifetime.
	 */
	void initClass() {
        httpClient = getNewHttpClient();
		outputFile = null;
        downloadSpeedAvg = new ArrayAvg(100);
        timeRemainingAvg = new ArrayAvg(100);
        resetRetries();
        customHeaders = null;
        setUserAgent("");
		setAutoJumps(true);
        setMaxAutoJumps(5);
        setMaxRetries(3);
        setTimeOutOption(true);
        setTimeOut(30);
        setSkipExistentFiles(false);
        setPauseOnDestroy(false);
        setUsePercentageForTimeRemaining(true);
        setCookiesEnabled(true);
        setDeleteFileOnError(true);
        timeOutTimerId = -1;
        timeLeftTimerId = -1;
        mConvertFormat = false;
	}

	/**
	 * Clears all per-request state; download() and syncRequest() call it first so that counters,
	 * stop reason and text from an earlier request do not leak into the new result.
	 */
	void initData()
	{
	    httpMethod = 0;
        stopReason = StopReason.NO_STOPPED; //init to 'NO_STOPPED'
        resuming = false;
        syncFlag = false;
        downloadStartedFlag = false;
        autoRestartOnFail = false;
        autoJumps = 0;
        this.clearCurrentReply();
        this.stopActiveTimeOutTimer();
        data = new String();
        totalToDownloadSize = 0;
        totalDownloadedSize = 0;
        prevTotalDownloadedSize = 0;
        initialDownloadSize = 0;
        currentPercentage = 0;
        lastPercentage = 0;
        downloadSpeed = 0;
        timeLeft = 0; //init to 0
        lastErrorCode = 0; //init to 0 'NO_HTTP_ERROR'
	}
	
	void copyHttpObject(final Http http)
	{
        setUserAgent(http.userAgent);
        setAutoJumps(http.autoJumps > 0);
        setMaxAutoJumps(http.maxAutoJumps);
        setMaxRetries(http.maxRetries);
        setTimeOutOption(http.timeOut);
        // timeOutSeconds holds ms, so it is divided back to seconds before setTimeOut multiplies
        // again: 30000 / 1000 = 30 gives 30000.
        setTimeOut(http.timeOutSeconds / 1000);
        setSkipExistentFiles(http.skipExistentFiles);
        setPauseOnDestroy(http.pauseOnDestroyF);
        setUsePercentageForTimeRemaining(http.usePercentageForTimeLeft);
        setCookiesEnabled(http.cookiesEnabled);
	    
        // Only the bare file name of the source's file is kept, so the new File is relative to the
        // working directory.
        if (http.outputFile != null) {
            closeOutputFile();
            outputFile = new File(http.outputFile.getName());
        }

        this.clearCookies();
        // Cookies travel as one string with "|" between entries.
        this.addCookies(http.getCookies("|"), "|");
        this.customHeaders = http.customHeaders;
	}

    /**
     * Call before download(), which reads mConvertFormat to decide whether to open a file. videoId
     * keys the reports to DroiDownloaderService, and ext is appended to the file name after a
     * successful copy.
     */
    void setConvertFormat(boolean bEnabled, String videoId, String ext, boolean reportPgs) {
        mConvertFormat = bEnabled;
        mConvertVideoId = videoId;
        mFormatExt = ext;
        mReportProgress = reportPgs;
    }

	void clearCurrentReply()
	{
            currentReply = null;
	}
	
	/**
	 * Runs one request to newURL with the current httpMethod and consumes the reply: for sync
	 * calls it puts text into data, otherwise bytes go to the file. HttpClient follows redirects
	 * itself through CustomRedirectHandler. It returns an Error code, and on failure mLastError
	 * holds the text.
	 */
	int jumpToURL(URL newURL)
	{
		int nRet = Error.NO_HTTP_ERROR;
		HttpRequestBase request = null;

		startTimeLeftTimer();
		
		// The do/while(false) body runs once; each break jumps straight to the return with nRet as
		// set so far.
		do {
			// autoJumps counts passes made by this object since initData(); once it exceeds
			// maxAutoJumps the request is stopped before anything is sent.
			if (autoJump && autoJumps > maxAutoJumps) {
				abortRequest(Http.StopReason.MAX_AUTO_JUMPS_REACHED);
                nRet = Error.ALREADY_DOWNLOADING;
                mLastError = "Max jump reached";
				break;
			}
			
            
            // A URL with an empty host is rebuilt as plain http on the host of oriURL.
            if (newURL.getHost().length() == 0) try {
                // url without host: take the host of the original url
                String tmpUrl = newURL.toString();                 
                if (tmpUrl.length() > 0 && tmpUrl.charAt(0) != '/') {
                    tmpUrl = "/" + tmpUrl;
                }
                newURL = new URL("http://" + oriURL.getHost() + tmpUrl);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                mLastError = e1.toString();
                nRet = Error.INVALID_URL;
                break;
            }

		  	clearCurrentReply();

			// With cookies off, the stored cookies are wiped before each pass, so none are sent.
			if (!cookiesEnabled) {
                clearCookies();
			}

			try {
	            // The constructors throw IllegalArgumentException for a URL string that is not a
	            // valid URI, which is reported as INVALID_URL.
	            switch (httpMethod)
	            {
	            case HttpMethod.httpGet: request = new HttpGet(newURL.toString()); break;
	            case HttpMethod.httpPost: request = new HttpPost(newURL.toString()); break;
	            case HttpMethod.httpHead: request = new HttpHead(newURL.toString()); break;
	            case HttpMethod.httpDeleteResource: request = new HttpDelete(newURL.toString()); break;
	            }
			} catch (IllegalArgumentException e) {
                e.printStackTrace();
                mLastError = e.toString();
			    nRet = Error.INVALID_URL;
			    break;
			}
            // When the URI parser found no host, the name is resolved through DNS and the URI is
            // rebuilt around the IP address from scheme, path and fragment. If the lookup fails,
            // the request goes out unchanged.
            if (request.getURI().getHost() == null) {
                String targetName = newURL.getHost();
                InetAddress addr = null;
                try {
                    addr = InetAddress.getByName(targetName);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                if (addr != null) {
                    String targetHostIP = addr.getHostAddress();
                    if (targetHostIP != null) {
                        try {
                            URI newUri = new URI(request.getURI().getScheme(),
                                    targetHostIP, request.getURI().getPath(), request.getURI().getFragment());
                            request.setURI(newUri);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // The per-object agent wins over the global one; if both are empty, no User-Agent
            // header is set here.
            if (userAgent != null && userAgent.length() > 0) {
                request.setHeader("User-Agent", userAgent);
            } else if (HTTP_GLOBAL_USER_AGENT.length() > 0) {
                request.setHeader("User-Agent", HTTP_GLOBAL_USER_AGENT);
            }
	        request.setHeader("Connection", "Keep-Alive");
	        request.setHeader("Accept-Ranges", "bytes"); 

	        // Example: the entry "X-Token,abc" sets header X-Token to abc, taking tokens 0 and 1
	        // of the comma split; setHeader replaces any header of the same name set above.
	        for (int i = 0; customHeaders != null && i < customHeaders.length; i++) {
                String key = MyUtils.getToken(customHeaders[i], ",", 0);
                String val = MyUtils.getToken(customHeaders[i], ",", 1);
	            request.setHeader(key, val);
	        }

	        // Asks for the rest of the file from the bytes already on disk: with
	        // downloadRangeStart 1048576 the header is "bytes=1048576-", and a new file sends
	        // "bytes=0-".
	        if (resuming) {
                String range = String.format("bytes=%d-", downloadRangeStart);
	            request.setHeader("Range", range);
	        }

	    	// A fresh parameter set replaces the client's parameters on every pass, so the proxy
	    	// parameter must be added after setParams or it would be lost.
	    	HttpParams params = new BasicHttpParams();
	        HttpConnectionParams.setConnectionTimeout(params, HTTP_CONNECTION_TIMEOUT);
	        HttpConnectionParams.setSoTimeout(params, HTTP_SOCKET_TIMEOUT);
	        HttpConnectionParams.setStaleCheckingEnabled(params, true);
	        HttpConnectionParams.setLinger(params, 0);
	        // timeOutSeconds is already in ms, which is what this limit on waiting for a pooled
	        // connection expects.
	        ConnManagerParams.setTimeout(params, timeOutSeconds);  // wait to get connection
	        final DefaultRedirectHandler customRedirectHandler = new CustomRedirectHandler();
	        httpClient.setParams(params);
	        httpClient.setRedirectHandler(customRedirectHandler);
	        
	        try {
				// Drops pooled connections that have expired before this request reuses the pool.
				httpClient.getConnectionManager().closeExpiredConnections();
				
	            if (mPrefEnableHttpProxy)
	            {
	                // install proxy
	                HttpHost proxy = new HttpHost(mPrefProxyHost, mPrefProxyPort);
	                
	                // Credentials are registered only for the proxy's own host and port, and only
	                // when a user name is set.
	                if (mPrefProxyUser.length() > 0)
	                {
                        httpClient.getCredentialsProvider().setCredentials(
                                new AuthScope(mPrefProxyHost, mPrefProxyPort),
                                new UsernamePasswordCredentials(mPrefProxyUser, mPrefProxyPass));
	                }

	                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
	            }
	            
		        // Stored before execute so that abortRequest on another thread can abort it while
		        // execute or the body copy is blocked.
		        currentRequest = request;
				// A non-null currentReply is what isDownloading() reports; clearCurrentReply()
				// below ends that state.
				currentReply = httpClient.execute(request); //throws ClientProtocolException, IOException

                if (syncFlag == true) {  // sync request
					if (httpMethod == HttpMethod.httpHead) {
            			Header[] headers = currentReply.getAllHeaders();
            			if (headers != null) {
            			   // Each header is turned into a "Name: value" line followed by CRLF,
            			   // appended to data.
            			   for (int i = 0; i < headers.length; i++)
            			       data += headers[i].toString() + "\r\n";
            			}
            		} else {
            			data = getResponseBody(currentReply);
            		}
		        } else {  // download request
		        	// The download result becomes the method result, unless the cancel check below
		        	// replaces it.
		        	nRet = write2File(currentReply);
		        }
	        } catch (ClientProtocolException e1) {
                e1.printStackTrace();
                mLastError = e1.toString();
                nRet = Error.UNKNOW_NETWEORK_ERROR;
                break;
	        } catch (IOException e1) {	
	        	// Aborting releases the connection held by the failed request. An abort from
	        	// abortRequest during execute also lands here, so the result is
	        	// UNKNOW_NETWEORK_ERROR rather than USER_CANCELLED.
	        	request.abort();
	        	if (mContext != null) {
	        	}
                mLastError = e1.toString();
	        	nRet = Error.UNKNOW_NETWEORK_ERROR;
	        	break;
	        } catch (IllegalArgumentException e1) {
	        	request.abort();
	        	if (mContext != null) {
	        	}
                mLastError = e1.toString();
	        	nRet = Error.UNKNOW_NETWEORK_ERROR;
	        	break;
	        } catch (IllegalStateException e1) {
	        	request.abort();
                mLastError = e1.toString();
	        	nRet = Error.UNKNOW_NETWEORK_ERROR;
	        	break;
	        } catch (NullPointerException e1) {
	        	request.abort();
                mLastError = e1.toString();
	        	nRet = Error.UNKNOW_NETWEORK_ERROR;
	        	break;
	        } catch (OutOfMemoryError e1) {
                request.abort();
                mLastError = e1.toString();
                nRet = Error.UNKNOW_NETWEORK_ERROR;
                break;
            }
	        
	        // Reached when the abort came during the body copy: write2File returned with an error,
	        // and this turns the result into USER_CANCELLED.
	        if (stopReason == StopReason.USER_CANCELLED) {
	        	if (mOutputFileName != null) {
	        	}
	            nRet = Error.USER_CANCELLED;
                mLastError = "User cancelled";
	            clearCurrentReply();
	            break;
	        }
	        // Jump only for GET method
	        if (httpMethod == HttpMethod.httpPost) {
	            // httpMethod stays GET after this call, so later passes on this object do not
	            // resend the POST.
	            httpMethod = HttpMethod.httpGet;
	        }

	        clearCurrentReply();
	        // Counted against maxAutoJumps at the top of the next pass.
	        autoJumps++;

		} while (false);

		return nRet;
	}
	
	// main method of class
	String syncRequest(int httpMethod, URL url, final String parameters, boolean isUtf8)
	{
	    // Returns "" without sending anything while another reply is active; otherwise it blocks
	    // until the whole reply is read. After a network error the result is whatever data held,
	    // normally empty.
	    String result = "";

	    if (!isDownloading()) {
	        initData();
	        syncFlag = true;
	        this.httpMethod = httpMethod;
	        this.parameters = parameters; //for now
	        oriURL = url;
	        jumpToURL(url);
	        result = data;
	    }

	    return result;
	}
	
    /**
     * java.util.Timer throws IllegalStateException when the same TimerTask is scheduled twice, so
     * the shared timeoutTask can be scheduled only once in this object's life. Its delay is
     * timeOutSeconds, already in ms.
     */
    void startTimeOutTimer() {
		stopTimeLeftTimer();
		timerTimeout = new Timer();
		timerTimeout.schedule(timeoutTask, timeOutSeconds); //this should be in 'ms' so no conversion needed
	}
	
	void stopActiveTimeOutTimer() {
        if (timerTimeout != null) {
            timerTimeout.cancel();
            timerTimeout = null;

        }
    }

	void startTimeLeftTimer() {
	}

    void stopTimeLeftTimer() {
    }

    /**
     * Stops any request activity.
     */
    void abortRequest(final int nReason) {
    	// The reason is stored before aborting so that jumpToURL and write2File can tell a user
    	// cancel from a network failure when the aborted read fails.
    	stopReason = nReason;
    	
    	if (currentRequest != null) {
			class AbortRunnable implements Runnable {
				public AbortRunnable() {
				}

				@Override
				public void run() {
					if (currentRequest != null) {
						currentRequest.abort();
					}
				}            	
	        }
			
			Runnable r = new AbortRunnable();
			// The abort runs on its own thread so the caller does not block on the connection; the
			// runnable re-reads currentRequest, which may have changed by then.
			new Thread(r).start(); 
    	}
    }

	void closeOutputFile() {
		
    }

	void deleteOutputFile() {
	}

	
	void finished() {

	}

	void readyRead() {

	}

	void downloadProgress(int value1, int value2) {
		
	}
    void metaDataChanged() {

	}

    void restartDownloadSignal() {

    }

	void timeOutDownloadError(int error)
	{
	    lastErrorCode = error;
	    deleteOutputFile();
	}
	
	void sendDownloadError(int error) {

	}

	int networkReplyToEnumHTTP(int error) {
		
		return Error.NO_HTTP_ERROR;
	}
	
	void resetRetries() {
	    // Counting starts at 1, so with maxRetries 3 the checks at counts 1 and 2 allow a restart
	    // and count 3 does not.
	    retriesCount = 1;
	}

	boolean canRestartFailedDownload() {
	    return retriesCount < maxRetries;
	}

	void restartFailedDownload() {
        
	}
	
	// interface Http class
    public int download(URL url, String outputFilePath, String fileName, boolean add_num_if_used, boolean fResume) {
    	// Prepares the target file and resume offset, then runs jumpToURL; res starts as
    	// UNABLE_CREATE_FILE, which is what comes back when fileName is empty.
    	int res = Error.UNABLE_CREATE_FILE;
	    initData();

	    if (outputFilePath != null && outputFilePath.length() > 0) {
	        // create file
	        File file = new File(outputFilePath);
	        if (!file.exists()) { // if it's not created yet
	            // mkdirs creates every missing parent; if it fails, nothing is requested and
	            // UNABLE_CREATE_DIR is returned.
	            if (!file.mkdirs()) {
                    mLastError = "Cannot create directory:" + outputFilePath;
	            	return Error.UNABLE_CREATE_DIR;
	            }
	        }
	    }
	    
	    // create the output file
		if (fileName != null && fileName.length() > 0) {
			String fullPathFileName;
			if (outputFilePath == null) outputFilePath = "";
		    // A trailing "/" is not doubled: "/data/v/" + "a.mp4" gives "/data/v/a.mp4", and
		    // "/data/v" gives the same. For a null path, made "" above, lastIndexOf is -1 and
		    // length()-1 is -1, so the bare file name is used.
		    if (outputFilePath.lastIndexOf("/") == outputFilePath.length()-1) {
		        if (add_num_if_used) {
		            fullPathFileName = MyUtils.uniqueFileName(outputFilePath + fileName);
		        } else {
				    fullPathFileName = outputFilePath + fileName;
		        }
			} else {
			    if (add_num_if_used) {
			        fullPathFileName = MyUtils.uniqueFileName(outputFilePath + "/" + fileName);
			    } else {
				    fullPathFileName = outputFilePath + "/" + fileName;
			    }
			}

        mOutputStream = null;
        
		        if (!mConvertFormat) {
                    // create file
                    File file = new File(fullPathFileName);
                    if (!file.exists()) {
                        // A new file counts as a resume from offset 0, so the request still
                        // carries a Range header, "bytes=0-".
                        fResume = true;
                        // if it's not created yet
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (mContext != null && mReportProgress) {
                                DroiDownloaderService.reportHttpDownloadError(mConvertVideoId, "");
                            }
                            mLastError = e.toString();
                            return Error.UNABLE_CREATE_FILE;
                        }
                    } else if (fResume != true) {
                        // delete if not resume
                    	file.delete();
                    	// After delete and recreate the file is empty, so downloadRangeStart below
                    	// becomes 0.
                    	try {
    						file.createNewFile();
    					} catch (IOException e) {
    						e.printStackTrace();
                            if (mContext != null && mReportProgress) {
                                DroiDownloaderService.reportHttpDownloadError(mConvertVideoId, "");
                            }
                            mLastError = e.toString();
    						return Error.UNABLE_CREATE_FILE;
    					}
                    }

                    resuming = fResume;
                    // The resume offset is the current file length, whatever state those bytes are
                    // in.
                    downloadRangeStart = (file).length();  // only support resume from downloaded length
                    mOutputStream = null;
                    try {
                            // Append mode makes new bytes follow the ones already on disk, which
                            // matches the Range start requested.
                            mOutputStream = new FileOutputStream(file, true);
                    } catch (FileNotFoundException e) {
                            mLastError = e.toString();
                            e.printStackTrace();
                    }
                    
                    if (mOutputStream == null)
                    {
                        return Error.UNABLE_CREATE_FILE;
                    }
		        }

		        // Set in both modes; write2File uses it for the rename and the progress reports.
		        mOutputFileName = fullPathFileName;
		        
			    oriURL = url;
			    res = jumpToURL(url);
		    	
	            // Releases the file handle however jumpToURL ended, including early error returns
	            // that never reached write2File.
	            if (mOutputStream != null) try {
	    			mOutputStream.flush();
	    	    	mOutputStream.close();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    			mLastError = e.toString();
	    		}
	            mOutputStream = null;
	    } else {
            // Reached only for a null or empty fileName; res keeps UNABLE_CREATE_FILE.
            mLastError = "Empty file name";
	    }


	    return res;
	}

    public int resume(URL urlStr, String fileName, boolean autoRestartOnFail) {
        return Error.NO_HTTP_ERROR;
    }

    public void pause() {


    }

	public void cancel() {
		// Only marks the stop and aborts on another thread; the blocked download() returns
		// USER_CANCELLED if the abort hits during the body copy, and UNKNOW_NETWEORK_ERROR if it
		// hits during execute.
		abortRequest(Http.StopReason.USER_CANCELLED);
	}

    public String downloadWebpageHead(URL url, boolean isUtf8) {
        // Returns the reply headers as CRLF-separated lines, not the body.
        return syncRequest(HttpMethod.httpHead, url, "", isUtf8);
    }

    public String downloadWebpage(URL url, boolean isUtf8)
    {
        return syncRequest(HttpMethod.httpGet, url, "", isUtf8);
    }

    public String downloadWebpagePost(URL URL, final String parameters, boolean isUtf8)
    {
        return "";
    }
    
    public String head(URL URL) {
        return null;
        }

	public class Cookies {

		void addCookies(final String sCookies, final String separator) {

		}
		
		String getCookies(final String separator) {


			return null;
		}
		
		void clearCookies() {
			
		}
		
		public void addCookie(final String sCookie) {

        
		}
	}
	
	public void addCookie(final String sCookie) {

	}
	
	public void addCookies(final String sCookies, final String separator) {
		
	}		
	
	public String getCookies(final String separator) {
		return null;
	}
	
	public void clearCookies() {

	}
	
	public void addHeaderParameter(final String key, final String value) {
	}

    public void addHeaderParameters(final String parameters, final String separator) {
	}
	
    public void clearHeaderParameters() {
	}
    
    public boolean isDownloading() {
        // True only between execute and clearCurrentReply() inside jumpToURL.
        return currentReply != null;
    }

    public long getFileSize() {
        return totalToDownloadSize;
    }
    
    public int getDownloadSpeed()
    {
        return downloadSpeed;
    }

    public int getTimeRemaining() {
        return timeLeft;
    }

    public File getDestiationFile() {
       return outputFile;
    }

    public int getLastError() {
    	return lastErrorCode;
    }
    
    public int getLastStopReason() {
    	return stopReason;
    }
    
    public void setUserAgent(final String userAgent){
    	this.userAgent = userAgent;
    }

    public static void setGlobalUserAgent(final String userAgent) {
        HTTP_GLOBAL_USER_AGENT = userAgent;
    }

    public void setAutoJumps(boolean value)
    {
        autoJump = value;
    }

    public void setMaxAutoJumps(int value)
    {
        // Zero or negative values are clamped to 1.
        maxAutoJumps = value <= 0? 1 : value;
    }

    public void setTimeOutOption(boolean value)
    {
        timeOut = value;
    }

    public void setTimeOut(int value)
    {
        // Converts seconds to ms with a minimum of one second: setTimeOut(0) and setTimeOut(1)
        // both store 1000.
        timeOutSeconds = (value<1? 1 : value)*1000;
    }

    public void setMaxRetries(int value)
    {
        // Zero or negative values are clamped to 1, which makes canRestartFailedDownload false
        // from the start.
        maxRetries = value <= 0? 1 : value;
    }

    public void setSkipExistentFiles(boolean value)
    {
        skipExistentFiles = value;
    }

    public void setPauseOnDestroy(boolean value)
    {
        pauseOnDestroyF = value;
    }

    public void setUsePercentageForTimeRemaining(boolean value)
    {
        usePercentageForTimeLeft = value;
    }

    public void setCookiesEnabled(boolean value)
    {
        cookiesEnabled = value;
    }

    public void setDeleteFileOnError(boolean value)
    {
        deleteFileOnError = value;
    }

    // reports the progress at most once per second
    private void reportDownloadProgress() {
        // Reports only if at least 1000 ms have passed since the last report; write2File resets
        // mLastReportTime when the copy starts, so the first report comes about a second in.
        if (mReportProgress && System.currentTimeMillis() - mLastReportTime >= 1000) {
            // Bytes per second over the interval: 300000 new bytes in 1500 ms gives 300000 * 1000
            // / 1500 = 200000.
            float speed = (totalDownloadedSize - prevTotalDownloadedSize) * 1000.0f
                    / (System.currentTimeMillis() - mLastReportTime);
            mLastReportTime = System.currentTimeMillis();
            prevTotalDownloadedSize = totalDownloadedSize;
            if (mContext != null) {
                // The item id is MyUtils.toMd5 of the original URL, so every report for one URL
                // carries the same id.
                String itemId = MyUtils.toMd5(oriURL.toString());
                DroiDownloaderService.reportHttpDownloadProgress(itemId, mOutputFileName, totalToDownloadSize,
                        totalDownloadedSize, (int) speed, VideoItem.VideoState.vsDownloading);
            }
        }
    }

    /**
     * Gzip is detected only when auto-ungzip is on; otherwise a compressed body is decoded as text
     * as it is.
     */
    public String getResponseBody(HttpResponse response) {
        String responseText = null;
        boolean bisGZipStream = false;
        if (mAutoUngzip) {
            bisGZipStream = isGZipStream(response);
        }
        try {
            HttpEntity entity = response.getEntity();
            responseText = _getResponseBody(entity, bisGZipStream);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return responseText;
    }

    public String _getResponseBody(HttpEntity entity, boolean bisGZipStream) {
        if (entity == null) {
            return "";
        }

        InputStream instream = null;
        try {
            if (bisGZipStream) {
                instream = new GZIPInputStream(entity.getContent());
            } else {
                instream = entity.getContent();
            }
            // Content length is -1 when the server sends none; for a gzip body it is the
            // compressed size, not the text size.
            totalToDownloadSize = (int) entity.getContentLength();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (instream == null) {
            return "";
        }
        // Bodies declared longer than Integer.MAX_VALUE are refused and give "", since the whole
        // body is gathered in memory.
        if (entity.getContentLength() > Integer.MAX_VALUE) {
            return "";
        }

        String charset = getContentCharSet(entity);
        if (charset == null) {
            // Without a charset parameter in Content-Type, bytes are decoded as ISO-8859-1.
            charset = "ISO-8859-1";
        }

        Reader reader = null;
        try {
            reader = new InputStreamReader(instream, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (reader == null) {
            return "";
        }

        // Counts chars read, not bytes, so for multi-byte charsets it can stay below the content
        // length.
        totalDownloadedSize = 0;
        StringBuilder buffer = new StringBuilder();
        try {
            char[] tmp = new char[1024];
            int len;
            while ((len = reader.read(tmp)) != -1) {
                totalDownloadedSize += len;
                buffer.append(tmp, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buffer.toString();
    }

    /**
     * Returns the charset parameter of the first Content-Type element: "text/html; charset=UTF-8"
     * gives "UTF-8"; a missing header or parameter gives null.
     */
    public static String getContentCharSet(HttpEntity entity) {
        if (entity == null) {
            return null;
        }
        String charset = null;
        if (entity.getContentType() != null) {
            HeaderElement[] values = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }

    /**
     * Reads up to len bytes from the active stream.
     *
     * @return the number of bytes read, -1 at the end of the stream, 0 if no stream is active
     */
    public int readHttpData(byte[] buf, int len) {
        // Only set in convert mode by write2File; before that, or after a plain download, the call
        // returns 0 at once.
        if (mActiveInputStream == null) {
            return 0;
        }

        int ret = -1;
        int total = 0;
        // Keeps reading until len bytes are in buf, the stream ends or a read fails. Example: len
        // 4096 and a stream with 1000 bytes left returns 1000, and the next call returns -1.
        while (total < len) {
            try {
                ret = mActiveInputStream.read(buf, total, len - total);
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
            if (ret == -1) {
                break;
            }
            total += ret;
            // Each chunk advances the shared byte count and may send a progress report, just as
            // the file copy does.
            totalDownloadedSize += ret;
            reportDownloadProgress();
        }
        // -1 is returned only when nothing was read; an IOException on the first read also ends
        // here with ret still -1, so it is seen as end of stream.
        if (total == 0 && ret == -1) {
            total = -1;
        }
        return total;
    }

    boolean isGZipStream(HttpResponse response) {
        Header[] headers = response.getHeaders("Content-Encoding");
        // Only the first Content-Encoding header is checked, for the substring "gzip".
        return headers != null && headers.length > 0 && headers[0].getValue().contains("gzip");
    }

    /**
     * Checks the reply status, sets the resume flags and totals, then either copies the body into
     * mOutputStream or, in convert mode, hands the stream to readHttpData. It then closes the
     * file, renames it with mFormatExt and returns an Error code.
     */
    public int write2File(HttpResponse response) {
        // Outside convert mode a file stream from download() is required.
        if (!mConvertFormat && mOutputStream == null) {
            return Error.CONTENT_NOT_FOUND;
        }

        if (response.getStatusLine() != null) {
            int statusCode = response.getStatusLine().getStatusCode();
            // An error status is not saved as the file.
            if (statusCode >= 400) {
                mLastError = response.getStatusLine().toString();
                currentRequest.abort();  // releases the connection without reading the page
                // 404 maps to CONTENT_NOT_FOUND, and every other status of 400 or above maps to
                // UNKNOW_NETWEORK_ERROR.
                return statusCode == 404 ? Error.CONTENT_NOT_FOUND : Error.UNKNOW_NETWEORK_ERROR;
            }
            if (statusCode == 206) {  // partial content
                // The server honoured the Range header, so appending after the bytes already on
                // disk is correct.
                mIsResumingSupport = true;
                DroiDownloaderService.reportHttpResumable(mConvertVideoId, mIsResumingSupport);
            } else if (statusCode == 200) {
                // A 200 reply to a Range request carries the whole body, so the bytes already on
                // disk are dropped and the file is written from its start.
                if (downloadRangeStart > 0 && mOutputStream != null) try {
                    // truncate(0) on the append-mode channel empties the file, so the following
                    // writes start at offset 0.
                    mOutputStream.getChannel().truncate(0);
                    downloadRangeStart = 0;
                } catch (IOException e) {
                    mLastError = e.toString();
                    return Error.UNABLE_APPEND_FILE;
                }
                Header[] headers = response.getHeaders("Accept-Ranges");
                // Resume support is inferred from the first Accept-Ranges header containing
                // "bytes".
                if (headers != null && headers.length > 0 && headers[0].getValue().contains("bytes")) {
                    mIsResumingSupport = true;
                    DroiDownloaderService.reportHttpResumable(mConvertVideoId, mIsResumingSupport);
                }
            }
        }

        InputStream inputStream = null;
        boolean bisGZipStream = false;
        try {
            if (mAutoUngzip) {
                bisGZipStream = isGZipStream(response);
            }
            if (bisGZipStream) {
                inputStream = new GZIPInputStream(response.getEntity().getContent());
                // an unzipped stream cannot be resumed
                mIsResumingSupport = false;
                DroiDownloaderService.reportHttpResumable(mConvertVideoId, mIsResumingSupport);
            } else {
                inputStream = response.getEntity().getContent();
            }
            // For a 206 reply this is the length of the remaining part only; it is -1 when
            // unknown.
            totalToDownloadSize = response.getEntity().getContentLength();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mLastError = e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            mLastError = e.toString();
        }

        if (inputStream == null) {
            if (mContext != null) {
            }
            return Error.CONTENT_NOT_FOUND;
        }

        totalDownloadedSize = downloadRangeStart;
        // Example: 1000000 bytes on disk and a 206 with Content-Length 4000000 give a total of
        // 5000000, with the downloaded count starting at 1000000. With no Content-Length the total
        // becomes 999999.
        totalToDownloadSize += totalDownloadedSize;
        prevTotalDownloadedSize = 0;
        mLastReportTime = System.currentTimeMillis();
        int nRet = Error.NO_HTTP_ERROR;

        if (mConvertFormat) {
            // The stream stays open and unread; the caller must drain it through readHttpData,
            // which also keeps the progress counters going.
            mActiveInputStream = inputStream;
            if (mContext != null) {
            }
            return nRet;
        }

        try {
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until end of stream; an abort from abortRequest makes
            // read throw, which ends the loop with UNKNOW_NETWEORK_ERROR.
            while ((len = inputStream.read(buffer)) != -1) {
                mOutputStream.write(buffer, 0, len);
                totalDownloadedSize += len;
                reportDownloadProgress();
            }
        } catch (IOException e) {
            e.printStackTrace();
            mLastError = e.toString();
            nRet = Error.UNKNOW_NETWEORK_ERROR;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                mLastError = e.toString();
                nRet = Error.UNKNOW_NETWEORK_ERROR;
            }
        }

        try {
            mOutputStream.flush();
            mOutputStream.close();
            // The final report is sent only when reporting is on and the copy succeeded, and only
            // in that case does a user cancel turn the result into USER_CANCELLED here.
            if (mContext != null && mReportProgress && nRet == Error.NO_HTTP_ERROR) {
                if (stopReason == StopReason.USER_CANCELLED) {
                    nRet = Error.USER_CANCELLED;
                } else {
                    DroiDownloaderService.reportHttpDownloadProgress(mConvertVideoId, mOutputFileName,
                            totalToDownloadSize, totalDownloadedSize, downloadSpeed, VideoItem.VideoState.vsDownloading);
                }
            }
            // rename the downloaded file to its final extension
            if (nRet == Error.NO_HTTP_ERROR && mFormatExt != null && mFormatExt.length() > 0
                    && !mOutputFileName.equals(mOutputFileName + mFormatExt)) {
                // Example: "/data/v/clip" with ext ".mp4" is renamed to "/data/v/clip.mp4"; any
                // file already holding that name is deleted first.
                File fileDownloaded = new File(mOutputFileName);
                File fileFinal = new File(mOutputFileName + mFormatExt);
                fileFinal.delete();
                fileDownloaded.renameTo(fileFinal);
            }
        } catch (IOException e) {
            e.printStackTrace();
            mLastError = e.toString();
            nRet = Error.UNABLE_CREATE_FILE;
        }

        // The count includes resumed bytes, so a resume with data already on disk and an empty
        // reply is not reported as CONTENT_NOT_FOUND.
        if (totalDownloadedSize == 0) {
            if (mLastError == null || mLastError.length() == 0) {
                mLastError = "No content downloaded";
            }
            nRet = Error.CONTENT_NOT_FOUND;
        }

        return nRet;
    }
  
	int timeOutTimerId;
	int timeLeftTimerId;

	/**
	 * Values kept in stopReason; 100 to 107 do not overlap the Error codes (0 and 20 to 35), so
	 * getLastStopReason and getLastError values cannot be mixed up.
	 */
	public class StopReason 
	{
		public static final int NO_STOPPED = 100;
		public static final int DOWNLOAD_FINISHED = 101;
		public static final int USER_CANCELLED = 102;
		public static final int USER_PAUSED = 103;
		public static final int TIME_OUT = 104;
		public static final int MAX_AUTO_JUMPS_REACHED = 105;
		public static final int AUTO_RESTART = 106;
		public static final int CANNOT_RESUME = 107;
	}
	
	/**
	 * Selects the request class in jumpToURL; any other value leaves no request built.
	 */
	public class HttpMethod {
		public static final int httpGet = 0;
		public static final int httpPost = 1;
		public static final int httpHead = 2;
		public static final int httpDeleteResource = 3;
	}
	
	// HttpHeaderHandler related class 
	public class CustomRedirectHandler extends DefaultRedirectHandler
	{

	    /**
	     * Tries the library's own parsing first. If it fails, it parses the raw Location header,
	     * and if that fails too, it percent-encodes the last path segment. It returns null when
	     * there is no Location header or none of the attempts yields a URI.
	     */
	    @Override
	    public URI getLocationURI(HttpResponse response, HttpContext context)
	    {
	    	URI result = null;
	        
	        try {

	        	result = super.getLocationURI(response, context);
	        	
	        } catch (IllegalArgumentException e) {
				e.printStackTrace();  // specifically for Location header during redirect
			} catch (ProtocolException e) {
				e.printStackTrace();  // specifically for Location header during redirect
			}

	        if (result == null) {

                // The header name is matched case-insensitively by HttpClient, so "location" also
                // finds "Location".
                Header locationHeader = response.getFirstHeader("location");

                if (locationHeader == null) {
                // got no "Location" header to be found
                    return null;
                }

                final String location = locationHeader.getValue();

                try {
                    result = new URI(location);

                } catch (URISyntaxException ex) {
                    ex.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();  // specifically for Location header during redirect
                }

                if (result == null) { // try own method for url escape
                    String urlName = null;
                    String urlNameEncoded = null;
                    
                    // A Location ending in "/" has no last segment to encode, so this last attempt
                    // is skipped.
                    if (location.lastIndexOf("/") < location.length()-1) {
                        urlName = location.substring(location.lastIndexOf("/")+1);
                    }
                    
                    if (urlName != null) try {
                        urlNameEncoded = URLEncoder.encode(urlName, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if (urlNameEncoded != null) {
                        // Example: ".../dir/my file.mp4" becomes ".../dir/my+file.mp4", since
                        // URLEncoder writes a space as "+"; only the segment after the last "/" is
                        // encoded.
                        String fixedLocation = location.substring(0, location.lastIndexOf("/")+1) + urlNameEncoded;
                        
                        try {
                            result = new URI(fixedLocation);

                        } catch (URISyntaxException ex) {
                            ex.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();  // specifically for Location header during redirect
                        }
                    }
                }

	        }
	        
	        return result;
	    }

	}

	/**
	 * Return codes of download, jumpToURL and write2File; write2File maps HTTP statuses to
	 * CONTENT_NOT_FOUND (404) or UNKNOW_NETWEORK_ERROR (other 4xx and 5xx).
	 */
	public class Error {
		public static final int NO_HTTP_ERROR = 0;
		public static final int UNABLE_CREATE_DIR			= 20;
		public static final int UNABLE_CREATE_FILE			= 21;
		public static final int INVALID_URL					= 22;
		public static final int ALREADY_DOWNLOADING			= 23;
		public static final int INVALID_INITIAL_FILE_SIZE	= 24;
		public static final int MISSING_RESUME_FILE			= 25;
		public static final int UNABLE_RESUME_DOWNLOAD		= 26;
		public static final int UNABLE_APPEND_FILE			= 27;
		public static final int TOO_MUCH_REDIRECTIONS		= 28;
		public static final int INTERNAL_NETWEORK_TIME_OUT	= 29;
		public static final int CONNECTION_REFUSED 			= 30;
		public static final int HOST_NOT_FOUND_ERROR		= 31;
		public static final int CONTENT_ACCESS_DENIED		= 32;
		public static final int CONTENT_NOT_FOUND			= 33;
		public static final int UNKNOW_NETWEORK_ERROR		= 34;
		public static final int USER_CANCELLED 				= 35;
	}

	public class ArrayAvg
	{
		int maxItems;
		Vector<Float> arrayAvg;
		public ArrayAvg(int maxItems) {
			
		}
		float avg() {

		       return 0;
		}	
		float add(float item) {

		       return 0;
		}
		
		void reset() {

		}
	}
}
