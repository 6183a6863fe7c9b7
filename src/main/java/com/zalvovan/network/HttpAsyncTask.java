/*
 * Wraps one Volley request: setup, sending, logging, and delivery of the result to a listener. A
 * constructor calls initialize, which stores the URL, method and encoding and sets the default
 * timeout and retry values. Unless the URL matches one of the session's log URLs, initialize also
 * adds the common device/session headers and a Cookie header. Callers may add headers or change
 * timeout and retries, then call an execute overload. The byte[], JSON and Map overloads choose a
 * content type and retry policy and pass into the five-argument execute. That method checks the
 * URL and method, builds the request with its success and error listeners, logs the start, stamps
 * the time and enqueues the request. executeBitmap does the same for images, with fixed image
 * retry and cache settings.
 */
package com.zalvovan.network;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 비동기로 HTTP 요청을 한다.
 */
public class HttpAsyncTask {

    private static final String TAG = HttpAsyncTask.class.getName();

    /**
     * Given in seconds. It is multiplied by 1000 because Volley's DefaultRetryPolicy takes
     * milliseconds.
     */
    public static final int TIMEOUT_DEFAULT = 5;
    public static final int MAX_RETRIES_DEFAULT = 1;
    public static final int LOG_MAX_RETRIES_DEFAULT = 2;
    public static final int IMAGE_MAX_RETRIES_DEFAULT = 2;

    public static final float MAX_MULT_DEFAULT = 2f;
    public static final float LOG_MAX_MULT_DEFAULT = 2f;
    public static final float IMAGE_MAX_MULT_DEFAULT = 2f;

    public static final boolean SHOULD_CACHE_DEFAULT = false;
    public static final boolean LOG_SHOULD_CACHE_DEFAULT = false;
    public static final boolean IMAGE_SHOULD_CACHE_DEFAULT = true;

    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";

    /**
     * Used only by the one-argument constructor.
     */
    public static final String METHOD_DEFAULT = POST;
    public static final String ENCODING_DEFAULT = "utf-8";

    protected String url;
    protected String method;
    /**
     * startTime holds a System.nanoTime reading, and latency holds the elapsed milliseconds
     * computed from it.
     */
    protected long startTime;
    protected long latency;
    protected int timeOutSec;
    protected int retryCount;
    protected float retryMultiplier;
    protected String encoding;
    /**
     * Kept apart from headers. addHeader routes any Content-Type key here, and the execute
     * overloads fill in a default only while it is empty, so a value set earlier always wins.
     */
    protected String contentType;

    /**
     * The same map is passed to every request this instance builds, so headers added before
     * execute are sent with it.
     */
    protected Map<String, String> headers = new HashMap<String, String>();

    /**
     * 유저에게 전달되는 비동기 결과이다.
     */
    public interface HttpAsyncTaskListener {

        /**
         * 성공일경우 result 는 Result(0, "Success"), response 는 응답 문자열이다.
         * 실패일경우 response 는 null 이다.
         *
         * @param result 서버 통신에 대한 결과 값.
         * @param response 서버에서 받은 데이터.
         */
        void onReceive(final Result result, final String response);
    }

    /**
     * 유저에게 전달되는 비동기 이미지 결과이다.
     */
    public interface HttpAsyncTaskBitmapListener {

        /**
         * 성공일경우 result 는 Result(0, "Success"), response 는 Bitmap 이다.
         * 실패일경우 response 는 null 이다.
         *
         * @param result 서버 통신에 대한 결과 값.
         * @param response 서버에서 받은 이미지.
         */
        void onReceive(final Result result, final Bitmap response);
    }


    /**
     * HTTP 요청을 위한 객체를 생성한다.
     *
     * @param url 요청할 URL.
     */
    public HttpAsyncTask(final String url) {

        initialize(url, METHOD_DEFAULT, ENCODING_DEFAULT, null);
    }

    /**
     * HTTP 요청을 위한 객체를 생성한다.
     *
     * @param url 요청할 URL.
     * @param method HTTP method. GET, POST, PUT, DELETE
     */
    public HttpAsyncTask(final String url, final String method) {

        initialize(url, method, ENCODING_DEFAULT, null);
    }

    /**
     * HTTP 요청을 위한 객체를 생성한다.
     *
     * @param url 요청할 URL.
     * @param method HTTP method. GET, POST, PUT, DELETE
     * @param encoding URL 인코딩 설정.
     */
    public HttpAsyncTask(final String url, final String method, final String encoding) {

        initialize(url, method, encoding, null);
    }

    /**
     * HTTP 요청을 위한 객체를 생성한다.
     *
     * @param url 요청할 URL.
     * @param method HTTP method. GET, POST, PUT, DELETE
     * @param cookies 추가할 cookie 값.
     */
    public HttpAsyncTask(final String url, final String method, final Map<String, String> cookies) {

        initialize(url, method, ENCODING_DEFAULT, cookies);
    }

    protected void initialize(String url, String method, String encoding, Map<String, String> cookies){

        this.url = url;
        this.method = method;
        this.encoding = encoding;
        timeOutSec = TIMEOUT_DEFAULT;
        retryCount = MAX_RETRIES_DEFAULT;
        retryMultiplier = MAX_MULT_DEFAULT;

        // isGameLogUrl reads this.url, so the URL must be assigned above before this check.
        // Log-URL requests get neither the common headers nor the Cookie header.
        if(!isGameLogUrl()) {
            setCommonHeader(cookies);
        }
    }

    /**
     * Adds the headers in a fixed order. Later puts with the same key replace earlier ones, so
     * device-info keys can replace the standard headers above them. NMLanguage and NMRegion come
     * after device info, and extension-cache entries, added last, replace anything before them.
     * Every value passes through addHeader, which silently drops any value that contains a control
     * or non-ASCII character.
     */
    private void setCommonHeader(Map<String, String> cookies) {

        SessionImpl session = SessionImpl.getInstance();
        Context context = ActivityManager.getInstance().getApplicationContext();
        Activity activity = ActivityManager.getInstance().getActivity();

        String geoLocation = session.getCountryCode();
        if (geoLocation != null) {
            addHeader("countryCode", geoLocation);
            addHeader("GeoLocation", geoLocation);
        } else {
            // Without a country code, GeoLocation is sent as an empty value and countryCode is
            // left out.
            addHeader("GeoLocation", new String());
        }

        String deviceModel =  Utils.getDeviceModelName();
        addHeader("DeviceModel", deviceModel);

        String timeZone = Utils.getTimeZoneOnLog();
        addHeader("TimeZone", timeZone);

        String networkStatus = Utils.getNetwork(context);
        addHeader("NetworkStatus", networkStatus);

        String screenSize = Utils.getScreenSize(activity);
        addHeader("ScreenSize", screenSize);

        Locale default_locale = Locale.getDefault();
        // Locale.toString gives a form such as "ko_KR". The same string is used for locale,
        // NMLanguage and the NS_Lang cookie.
        String language = default_locale.toString();
        addHeader("locale", language);

        addHeader("platform", "android");

        addHeader("version", Configuration.getSDKVersion());

        addHeader("module", "sdk");

        String region = session.getRegion();

        Map<String, String> zalvovanSDeviceInfoMap = session.getZalvovanSDeviceInfo();
        if (zalvovanSDeviceInfoMap != null) {
            for (final String key : zalvovanSDeviceInfoMap.keySet()) {
                String value = zalvovanSDeviceInfoMap.get(key);
                if (value == null) {
                    // Device-info entries with a null value are sent as empty headers rather than
                    // skipped.
                    value = new String();
                }
                addHeader(key, value);
            }
        }

        addHeader("NMLanguage", language);
        if (region != null) {
            addHeader("NMRegion", region);
        } else {
            addHeader("NMRegion", new String());
        }

        Set<String> extraKeys = NetworkExtensionCache.getInstance().keySet();
        if(extraKeys != null) {
            for (String key : extraKeys) {
                String value = NetworkExtensionCache.getInstance().get(key);
                // Unlike device info, extension entries with a null or empty value are skipped.
                if(!TextUtils.isEmpty(value)) {
                    addHeader(key, value);
                }
            }
        }

        // The generated NS_Lang and NS_Region cookies come first. setCookies then appends the
        // caller's cookies and skips its own versions of these two names.
        List<String> cookieList = new ArrayList<String>();
        cookieList.add("NS_Lang=" + language);
        if (region != null) {
            cookieList.add("NS_Region=" + region);
        } else {
            cookieList.add("NS_Region=");
        }

        // Example: cookies {"sid":"x"}, language "ko_KR" and a null region give the Cookie header
        // "NS_Lang=ko_KR; NS_Region=; sid=x; ". If any part contains a non-ASCII character,
        // addHeader drops the whole Cookie header.
        setCookies(cookies, cookieList);
        addCookie(cookieList);
    }

    /**
     * 이미지를 요청한다.
     * @param httpAsyncTaskBitmapListener 이미지 요청의 대한 비동기 결과를 전달한다.
     */
    public void executeBitmap(final HttpAsyncTaskBitmapListener httpAsyncTaskBitmapListener) {
        // An empty URL or an unsupported method is reported on the calling thread, and nothing is
        // queued. A null listener is allowed.
        if(TextUtils.isEmpty(url)) {
            if(httpAsyncTaskBitmapListener != null) {
                httpAsyncTaskBitmapListener.onReceive(new Result(65538, "url is null or empty"), null);
            }
            return;
        }

        int requestMethod = convertRequestMethod(method);
        if ( requestMethod < 0 ) {
            if ( httpAsyncTaskBitmapListener != null ) {
                String errorMsg = "wrong method :  " + method;
                Log.e(TAG, errorMsg);
                httpAsyncTaskBitmapListener.onReceive(new Result(65538, errorMsg), null);
            }
            return;
        }

        // The image request is given only the URL and headers. The body, contentType and encoding
        // fields play no part here.
        final ZalvovanImageRequest request =  new ZalvovanImageRequest(url, headers,
            new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    setLatency();
                    httpEndSuccess("bitmap");

                    if (httpAsyncTaskBitmapListener != null) {
                        Result result = new Result(0, "Success");
                        httpAsyncTaskBitmapListener.onReceive(result, response);
                    }
                }
            },

            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The message is the error's simple class name, then its message and the
                    // response body when present. The status code stays 0 when there is no network
                    // response. A TimeoutError gets a different Result code from all other errors.
                    if (error != null) {

                        StringBuilder sb = new StringBuilder();

                        sb.append(error.getClass().getSimpleName());
                        if (!TextUtils.isEmpty(error.getMessage())) {
                            sb.append(" [Error Message] ");
                            sb.append(error.getMessage());
                        }

                        int statusCode = 0;
                        if (error.networkResponse != null) {
                            statusCode = error.networkResponse.statusCode;

                            if (error.networkResponse.data != null &&
                                error.networkResponse.data.length > 0) {
                                sb.append(" [Response Data] ");
                                // new String(byte[]) decodes with the platform default charset.
                                sb.append(new String(error.networkResponse.data));
                            }
                        }

                        httpEndFail(sb.toString());
                        if (httpAsyncTaskBitmapListener != null) {
                            Result result;
                            if (error instanceof TimeoutError) {
                                result = new Result(65540, sb.toString(), statusCode);
                            } else {
                                result = new Result(65539, sb.toString(), statusCode);
                            }
                            httpAsyncTaskBitmapListener.onReceive(result, null);
                        }
                    }
                    else {
                        httpEndFail(null);

                        if (httpAsyncTaskBitmapListener != null) {
                            Result result = new Result(65539, "Unknown Error");
                            httpAsyncTaskBitmapListener.onReceive(result, null);
                        }
                    }
                }
            });

        // Uses the fixed image values of 2 retries and a multiplier of 2, not retryCount or
        // retryMultiplier. Only the timeout follows the setters. With the 5 s default,
        // DefaultRetryPolicy adds timeout × multiplier on each retry: 5000, then 15000, then 45000
        // ms.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(timeOutSec * 1000, IMAGE_MAX_RETRIES_DEFAULT, IMAGE_MAX_MULT_DEFAULT);

        request.setRetryPolicy(retryPolicy);
        request.setShouldCache(IMAGE_SHOULD_CACHE_DEFAULT);

        // The timestamp is taken just before enqueueing, so the measured latency includes time
        // spent waiting in the queue.
        httpStart(null);
        setStartTime();
        ZalvovanRequestQueue.getInstance().add(request);

    }

    /**
     * HTTP 요청을 시작한다.
     *
     * @param httpAsyncTaskListener HTTP 요청의 대한 비동기 결과를 전달한다.
     *
     * @see HttpAsyncTaskListener
     * @see Result
     */
    public void execute(final HttpAsyncTaskListener httpAsyncTaskListener) {

        // Goes through the Map path with null parameters. The request is form-encoded with an
        // empty body, or no body for GET.
        execute((Map<String, String>)null, httpAsyncTaskListener);
    }

    /**
     * Matches case-sensitively, so "get" gives -1, as do null and empty. Callers treat any
     * negative value as an unsupported method.
     */
    private int convertRequestMethod(String method){
        if ( TextUtils.isEmpty(method) ) {
            return -1;
        }

        int requestMethod;
        switch(method) {
            case "GET":
                requestMethod = Request.Method.GET;
                break;
            case "PUT":
                requestMethod = Request.Method.PUT;
                break;
            case "POST":
                requestMethod = Request.Method.POST;
                break;
            case "DELETE":
                requestMethod = Request.Method.DELETE;
                break;
            default:
                requestMethod = -1;
        }

        return requestMethod;
    }

    /**
     * HTTP 요청을 시작한다.
     *
     * @param body 전달할 Body 데이터
     * @param httpAsyncTaskListener HTTP 요청의 대한 비동기 결과를 전달한다.
     *
     * @see HttpAsyncTaskListener
     * @see Result
     */
    public void execute(final byte[] body, final HttpAsyncTaskListener httpAsyncTaskListener) {

        // A null body falls back to the Map path rather than sending an empty octet stream.
        if(body == null) {
            execute((Map<String, String>)null, httpAsyncTaskListener);
            return;
        }

        // The default is used only if no Content-Type was set. This overload queues at NORMAL
        // priority, while the JSON and Map overloads use IMMEDIATE.
        if(TextUtils.isEmpty(contentType)) {
            contentType = "application/octet-stream";
        }

        RetryPolicy retryPolicy = new DefaultRetryPolicy(timeOutSec * 1000, retryCount, retryMultiplier);

        execute(Request.Priority.NORMAL, SHOULD_CACHE_DEFAULT, retryPolicy, body, httpAsyncTaskListener);
    }

    /**
     * HTTP 요청을 시작한다.
     *
     * @param body 전달할 Body JSON
     * @param httpAsyncTaskListener HTTP 요청의 대한 비동기 결과를 전달한다.
     *
     * @see HttpAsyncTaskListener
     * @see Result
     */
    public void execute(final JSONObject body, final HttpAsyncTaskListener httpAsyncTaskListener) {

        if(body == null) {
            execute((Map<String, String>)null, httpAsyncTaskListener);
            return;
        }

        if(TextUtils.isEmpty(contentType)) {
            contentType = "application/json";
        }

        RetryPolicy retryPolicy = new DefaultRetryPolicy(timeOutSec * 1000, retryCount, retryMultiplier);

        // getBytes() encodes with the platform default charset, not the encoding field.
        execute(Request.Priority.IMMEDIATE, SHOULD_CACHE_DEFAULT, retryPolicy, body.toString().getBytes(), httpAsyncTaskListener);
    }

    /**
     * HTTP 요청을 시작한다.
     *
     * @param parameters 전달할 parameters.
     * @param httpAsyncTaskListener HTTP 요청의 대한 비동기 결과를 전달한다.
     *
     * @see HttpAsyncTaskListener
     * @see Result
     */
    public void execute(final Map<String, String> parameters, final HttpAsyncTaskListener httpAsyncTaskListener) {

        final byte[] body;

        // charset encoding
        if(TextUtils.isEmpty(contentType)) {
            contentType = "application/x-www-form-urlencoded";
        }

        // encoding parameters
        final String encodedParameters = encodeParameters(parameters);
        // The body bytes are computed even for GET, but the GET branch does not send them.
        body = encodedParameters.getBytes();

        // retry policy
        RetryPolicy retryPolicy = new DefaultRetryPolicy(timeOutSec * 1000, retryCount, retryMultiplier);

        // Compared case-sensitively, like convertRequestMethod. A null method goes to the else
        // branch and is rejected later.
        if (method != null && method.equals("GET")) {
            // make get url
            makeGetUrl(encodedParameters);

            execute(Request.Priority.IMMEDIATE, SHOULD_CACHE_DEFAULT, retryPolicy, null, httpAsyncTaskListener);
        } else {
            execute(Request.Priority.IMMEDIATE, SHOULD_CACHE_DEFAULT, retryPolicy, body, httpAsyncTaskListener);
        }
    }

    /**
     * HTTP 요청을 시작한다.
     *
     * @param priority Volley request의 우선순위.
     * @param shouldCache cache 설정.
     * @param retryPolicy 재시도 정책.
     * @param body HTTP body에 기록될 데이터.
     * @param httpAsyncTaskListener HTTP 요청의 대한 비동기 결과를 전달한다.
     *
     * @see HttpAsyncTaskListener
     * @see Result
     */
    public void execute(final Request.Priority priority, final boolean shouldCache, final RetryPolicy retryPolicy, final byte[] body, final HttpAsyncTaskListener httpAsyncTaskListener) {

        // These checks report failure on the calling thread. Only a request that passes them
        // reaches the queue and gets an asynchronous callback.
        if(TextUtils.isEmpty(url)) {
            if(httpAsyncTaskListener != null) {
                httpAsyncTaskListener.onReceive(new Result(65538, "url is null or empty"), null);
            }
            return;
        }

        int requestMethod = convertRequestMethod(method);
        if ( requestMethod < 0 ) {
            if ( httpAsyncTaskListener != null ) {
                String errorMsg = "wrong method :  " + method;
                Log.e(TAG, errorMsg);
                httpAsyncTaskListener.onReceive(new Result(65538, errorMsg), null);
            }
            return;
        }

        // add request.
        final ZalvovanRequest zalvovanRequest = new ZalvovanRequest(requestMethod, url, priority, headers,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Latency must be set first, because sendGlobalLatencyLog reads the latency
                    // field.
                    setLatency();

                    // A response from the latency endpoint is used up here. The listener is never
                    // called and no success is logged, even when the JSON parse fails, because
                    // that case also returns true.
                    if(sendGlobalLatencyLog(response)) {
                        Log.v(TAG, "isSendGlobalLatencyLog true. return");
                        return;
                    }

                    httpEndSuccess(response);

                    if(httpAsyncTaskListener != null) {
                        Result result = new Result(0, "Success");
                        httpAsyncTaskListener.onReceive(result, response);
                    }
                }
            },

            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null) {

                        StringBuilder sb = new StringBuilder();

                        sb.append(error.getClass().getSimpleName());
                        if (!TextUtils.isEmpty(error.getMessage())) {
                            sb.append(" [Error Message] ");
                            sb.append(error.getMessage());
                        }

                        int statusCode = 0;
                        if (error.networkResponse != null) {
                            statusCode = error.networkResponse.statusCode;

                            if (error.networkResponse.data != null &&
                                error.networkResponse.data.length > 0) {
                                sb.append(" [Response Data] ");
                                sb.append(new String(error.networkResponse.data));
                            }
                        }

                        // The end log gets the same text as the Result, so both describe the same
                        // failure.
                        httpEndFail(sb.toString());

                        if(httpAsyncTaskListener != null) {
                            Result result;
                            if (error instanceof TimeoutError) {
                                result = new Result(65540, sb.toString(), statusCode);
                            } else {
                                result = new Result(65539, sb.toString(), statusCode);
                            }
                            httpAsyncTaskListener.onReceive(result, null);
                        }
                    }
                    else {
                        // A null error gives a generic failure Result with no status code.
                        httpEndFail(null);

                        if(httpAsyncTaskListener != null) {
                            Result result = new Result(65539, "Unknown Error");
                            httpAsyncTaskListener.onReceive(result, null);
                        }
                    }
                }
            });

        zalvovanRequest.setShouldCache(shouldCache);
        zalvovanRequest.setRetryPolicy(retryPolicy);

        // Both values are passed on unchanged. encoding is "utf-8" unless it was given to a
        // constructor.
        zalvovanRequest.setBodyContentType(contentType, encoding);

        zalvovanRequest.setBody(body);

        // The body is logged as a String decoded with the platform default charset. The hashCode
        // passed to the log ties the start line to the end line of the same task.
        httpStart(body);
        setStartTime();
        ZalvovanRequestQueue.getInstance().add(zalvovanRequest);
    }

    private void setStartTime() {
        startTime = System.nanoTime();
    }

    /**
     * Converts nanoseconds to whole milliseconds, so 250,400,000 ns gives 250 ms.
     */
    private void setLatency() {
        long endTime = System.nanoTime();
        latency = (endTime - startTime)/1000000;
        Log.v(TAG, url + " : " + latency + "ms");
    }

    /**
     * The start and end log calls below are skipped for log-URL requests, just as the common
     * headers are.
     */
    private void httpStart(final byte[] body){
        if(!isGameLogUrl()) {
            String bodyStr = null;

            if(body != null){
                bodyStr = new String(body);
            }

            Log.HttpStart(hashCode(), method, url, headers, bodyStr);
        }
    }

    private void httpEndSuccess(String response){
        if(!isGameLogUrl()) {
            Log.HttpEndSuccess(hashCode(), method, url, response);
        }
    }

    private void httpEndFail(String result){
        if(!isGameLogUrl()) {
            Log.HttpEndFail(hashCode(), method, url, result);
        }
    }

    /**
     * Adds the caller's cookie map to the list. Empty keys are skipped with a warning, and NS_Lang
     * and NS_Region are skipped case-insensitively so the generated values stay. A null value
     * gives "key=".
     */
    private void setCookies(final Map<String, String> originalHeaders, final List<String> cookieList) {
        if(originalHeaders == null) {
            return;
        }

        final Iterator<String> iterator = originalHeaders.keySet().iterator();
        while(iterator.hasNext()) {
            final String key = iterator.next();
            if(TextUtils.isEmpty(key)) {
                Log.w(TAG, "key is null or empty");
                continue;
            }

            if(key.equalsIgnoreCase("NS_Lang")) {
                Log.v(TAG, "already contains : NS_Lang");
                continue;
            } else if(key.equalsIgnoreCase("NS_Region")) {
                Log.v(TAG, "already contains : NS_Region");
                continue;
            }

            String value = originalHeaders.get(key);
            if(value == null) {
                value = new String();
            }

            cookieList.add(key + "=" + value);
        }
    }

    /**
     * Each cookie is followed by "; ", including the last one, so ["a=1","b=2"] gives "a=1; b=2;
     * ".
     */
    private void addCookie(final List<String> cookieList) {
        if(cookieList == null) {
            return;
        }
        StringBuilder cookies = new StringBuilder();
        for(String cookie : cookieList) {
            cookies.append(cookie.concat("; "));
        }

        addHeader("Cookie", cookies.toString());
    }

    /**
     * header를 추가한다.
     * value 에 제어 문자나 ASCII 이외의 문자가 있으면 추가하지 않는다.
     *
     * @param key http의 헤더 Key.
     * @param value http의 헤더 Value.
     */
    public void addHeader(final String key, final String value) {

        // A null or empty key, or a null value, is ignored. An empty value is accepted.
        if(TextUtils.isEmpty(key) || value == null) {
            Log.v(TAG, "Header key or value is null.");
            return;
        }

        int len = value.length();
        // Any character outside 0x20–0x7E, such as a tab or "é", rejects the whole header with no
        // log message.
        for(int i = 0; i < len; i++) {
            final char c = value.charAt(i);
            if(c <= '\u001f' || c >= '\u007f') {
                return;
            }
        }

        // The key is compared case-insensitively, so "content-type" also sets contentType instead
        // of entering headers.
        if(key.equalsIgnoreCase("Content-Type")) {
            contentType = value;
        } else {
            headers.put(key, value);
        }
    }

    private void makeGetUrl(final String encodedParameters) {
        if(TextUtils.isEmpty(url) || TextUtils.isEmpty(encodedParameters)) {
            return;
        }

        if(url.contains("?")) {
            if(!url.substring(url.length()-1).equals("&")) {
                url += "&";
            }
            url += encodedParameters;
        } else {
            url += "?" + encodedParameters;
        }
    }

    /**
     * Url의 Query encoding
     *
     * @param parameters encoding 할 parameters.
     */
    private String encodeParameters(final Map<String, String> parameters) {
        // Null or empty parameters give "". The Map execute then sends an empty body, and
        // makeGetUrl leaves the URL unchanged.
        if(parameters == null || parameters.size() <= 0) {
            return "";
        }

        final StringBuilder encodedParams = new StringBuilder();

        try {
            final Set<Map.Entry<String, String>> entries = parameters.entrySet();
            for (final Map.Entry<String, String> entry : entries) {
                String key = entry.getKey();
                // Empty keys are dropped and null values are sent as empty strings. URLEncoder
                // turns a space into "+", so {"a":"1 2","b":null} gives "a=1+2&b=". Pairs follow
                // HashMap iteration order, which is unspecified.
                if (TextUtils.isEmpty(key)) {
                    continue;
                }

                String value = entry.getValue();
                if (value == null) {
                    value = "";
                }

                encodedParams.append(URLEncoder.encode(key, encoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(value, encoding));
                encodedParams.append('&');
            }

            // clear & at the string end, if any entry was appended
            if (encodedParams.length() > 0)
                encodedParams.deleteCharAt(encodedParams.length()-1);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }

        return encodedParams.toString();
    }

    /**
     * Returns true when the response has been turned into a latency log and must not reach the
     * listener. Returns false when normal delivery goes ahead.
     */
    private boolean sendGlobalLatencyLog(String response) {
        SessionImpl session = SessionImpl.getInstance();
        final String latencyUrl = session.getUrl("latencyUrl");

        if(TextUtils.isEmpty(latencyUrl)) {
            Log.v(TAG, "latencyUrl is null or empty");
            return false;
        }

        // Matches by substring: the session's latency URL must contain this request's host part as
        // returned by getDomain.
        if(!latencyUrl.contains(getDomain())) {
            Log.v(TAG, "Url is not latencyUrl.");
            return false;
        }

        // With no application context, the response is delivered normally and no latency log is
        // sent.
        Context context = ActivityManager.getInstance().getApplicationContext();

        if(context == null) {
            Log.v(TAG, "Activity is null. don't send");
            return false;
        }

        // get response data
        String serverIp;
        // A missing serverIp becomes "0".
        try {
            JSONObject jsonObject = new JSONObject(response);
            serverIp = jsonObject.optString("serverIp", "0");
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }

        // field value set.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("serverIp", serverIp);

        String clientIp = session.getClientIP();
        if(TextUtils.isEmpty(clientIp)) {
            clientIp = "0";
        }

        param.put("clientIp", clientIp);
        // Each value is put under a fixed key, and the collected map is passed to
        // ZalvovanLog.sendLatency.
        param.put("decimalTimestamp", System.currentTimeMillis());
        param.put("latency", latency);

        String networkKind = Utils.getNetwork(context);
        param.put("networkKind", networkKind);

        String networkCarrier = Utils.getNetworkOperater(context);
        if(!TextUtils.isEmpty(networkCarrier)) {
            param.put("carrier", networkCarrier);
        } else {
            param.put("carrier", "NONE");
        }

        ZalvovanLog.sendLatency(3, param);
        return true;
    }

    protected String getDomain() {

        if(TextUtils.isEmpty(url)) {
            return null;
        }

        final String prefix = "://";

        // find prefix
        int prefixNum = url.indexOf(prefix);
        if (-1 == prefixNum) {
            return null;
        }

        // find '/'
        final String domain = url.substring(prefixNum + prefix.length());
        int slashNumber = domain.indexOf("/");
        if (-1 == slashNumber) {

            int questionNumber = domain.indexOf("?");
            if (-1 == questionNumber) {
                return domain;
            }

            return domain.substring(0, questionNumber);
        }

        return domain.substring(0, slashNumber);
    }

    /**
     * True when this URL contains the session's logUrl or secureLogUrl as a substring. The result
     * decides whether common headers, cookies and start/end logging are skipped.
     */
    protected boolean isGameLogUrl() {
        if(TextUtils.isEmpty(url)) {
            return false;
        }

        SessionImpl session = SessionImpl.getInstance();
        final String logUrl = session.getUrl("logUrl");
        final String secureLogUrl = session.getUrl("secureLogUrl");

        if(logUrl != null) {
            if(url.contains(logUrl)) {
                return true;
            }
        }

        if(secureLogUrl != null) {
            if(url.contains(secureLogUrl)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Timeout을 설정하고 재시도 횟수를 0으로 만든다.
     *
     * @param timeOutSec second 단위 timeout.
     * @deprecated
     */
    @Deprecated
    public void setTimeOutSec(final int timeOutSec) {

        // Zeroing the retry count means a single attempt with no retries. A later setRetryCount
        // can turn retries back on.
        this.timeOutSec = timeOutSec;
        retryCount = 0;
    }

    /**
     * Timeout을 설정한다.
     *
     * @param timeoutSecond second 단위 timeout.
     */
    public void setTimeoutSecond(final int timeoutSecond) {

        // Read when execute or executeBitmap builds its retry policy, so it must be set before
        // that call.
        this.timeOutSec = timeoutSecond;
    }

    /**
     * Used only by the execute overloads, not by executeBitmap.
     */
    public void setRetryCount(final int retryCount) {

        this.retryCount = retryCount;
    }

    /**
     * Passed to DefaultRetryPolicy as the backoff multiplier. Each retry adds the current timeout
     * multiplied by this value, and executeBitmap does not use it.
     */
    public void setRetryMultiplier(final float retryMultiplier) {

        this.retryMultiplier = retryMultiplier;
    }
}
