/*
 * Opens, configures and closes web view content through static bridge calls. nmg_webView_show
 * turns a content name plus optional JSON with type and param into one Contents instance. On the
 * current activity's UI thread, it then shows that instance with a config parsed from JSON and a
 * listener. The listener reports each event back through NMGUnityPlayer.sendMessage under the
 * caller's handler number. nmg_webView_setConfig maps the same names to Contents classes instead
 * of instances and hands WebView a config for that class. Both rely on the private toJson helper,
 * which yields null for empty or malformed input.
 */
package com.zalvovan.unity;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.uiview.contents.ChannelConnect;
import com.zalvovan.uiview.contents.CommonWebView;
import com.zalvovan.uiview.contents.Contents;
import com.zalvovan.uiview.contents.Coupon;
import com.zalvovan.uiview.contents.CustomerSupport;
import com.zalvovan.uiview.contents.Forum;
import com.zalvovan.uiview.contents.GameGuide;
import com.zalvovan.uiview.contents.Notice;
import com.zalvovan.uiview.contents.Promotion;
import com.zalvovan.uiview.contents.SelfCertification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 유니티 브릿지 클래스
 */
public class NMGWebViewUnity {

    private static final String TAG = NMGWebViewUnity.class.getSimpleName();
    public static final String VERSION = "4.9.0.1.1";

    /**
     * 웹뷰 컨텐츠를 보여준다.
     * @param contentsName 컨텐츠이름
     * @param contentsDataJson 컨텐츠에 필요한 데이터 JSON, ex) {"type": "intro", "param": "sports"}
     * @param configJson 웹뷰설정 JSON
     * @param handlerNum 결과를 전달받을 유니티 핸들러 번호
     */
    public static void nmg_webView_show(String contentsName, String contentsDataJson, final String configJson, final int handlerNum) {
        Log.i(TAG, "nmg_webView_show (contentsName:" + contentsName + ", contentsDataJson:" + contentsDataJson + ", config:" + configJson + ")");

        // An empty or null name stops here with only a log line, before any JSON is parsed or UI
        // work is queued.
        if (TextUtils.isEmpty(contentsName)) {
            Log.e(TAG, "contentsName is null");
            return;
        }

        Contents contents;

        // json is null when contentsDataJson is null, empty or not valid JSON, and then type and
        // param stay null. When json exists, optString returns "" rather than null for a missing
        // key, so a missing type reaches a default branch below instead of a null check.
        JSONObject json = toJson(contentsDataJson);
        String type = null;
        String param = null;

        if (json != null) {
            type = json.optString("type");
            param = json.optString("param");
        }

        // Each case sets contents or leaves it null, and a null result is rejected after the
        // switch. Example: "Forum" with {"type": "guild", "param": "abc"} gives
        // Forum.Guild("abc"), while "Forum" with {"type": "news"} gives null.
        switch (contentsName) {
            case "Notice":
                // type is null only when the data JSON was absent or unparseable; the same check
                // guards every typed content below.
                if (type == null) {
                    contents = null;
                } else {
                    switch (type) {
                        case "intro":
                            contents = new Notice.Intro();
                            break;
                        case "ingame":
                            contents = new Notice.InGame();
                            break;
                        default:
                            contents = null;
                            break;
                    }
                }
                break;
            case "CustomerSupport":
                if (type == null) {
                    contents = null;
                } else {
                    switch (type) {
                        case "home":
                            contents = new CustomerSupport.Home();
                            break;
                        case "faq":
                            contents = new CustomerSupport.Faq();
                            break;
                        case "inquiry":
                            contents = new CustomerSupport.Inquiry();
                            break;
                        case "inquiryHistory":
                            contents = new CustomerSupport.InquiryHistory();
                            break;
                        case "guide":
                            contents = new CustomerSupport.Guide();
                            break;
                        default:
                            contents = null;
                            break;
                    }
                }
                break;
            // GameGuide and CommonWebView ignore type and take param as is, which is null without
            // data JSON and "" when the key is missing.
            case "GameGuide":
                contents = new GameGuide(param);
                break;
            case "CommonWebView":
                contents = new CommonWebView(param);
                break;
            case "ChannelConnect":
                if (type == null) {
                    contents = null;
                } else {
                    switch (type) {
                        case "link":
                            contents = new ChannelConnect.Link();
                            break;
                        case "guest":
                            contents = new ChannelConnect.Guest();
                            break;
                        case "default":
                            contents = new ChannelConnect.Default();
                            break;
                        default:
                            contents = null;
                            break;
                    }
                }
                break;
            case "Forum":
                if (type == null) {
                    contents = null;
                } else {
                    switch (type) {
                        case "official":
                            contents = new Forum.Official();
                            break;
                        case "intro":
                            contents = new Forum.Intro();
                            break;
                        case "guild":
                            contents = new Forum.Guild(param);
                            break;
                        default:
                            contents = null;
                            break;
                    }
                }
                break;
            // SelfCertification and Coupon are built without reading type or param.
            case "SelfCertification":
                contents = new SelfCertification();
                break;
            case "Promotion":
                if (type == null) {
                    contents = null;
                } else {
                    switch (type) {
                        case "main":
                            contents = new Promotion.Main();
                            break;
                        case "location":
                            // param is null only without data JSON; a missing key gives "", which
                            // the parse below rejects instead.
                            if (param == null) {
                                Log.e(TAG, "location is null");
                                contents = null;
                            } else {
                                try {
                                    // location must be a decimal integer: {"type": "location",
                                    // "param": "3"} gives new Promotion(3), while "abc" or ""
                                    // throws NumberFormatException and leaves contents null.
                                    contents = new Promotion(Integer.parseInt(param));
                                } catch (NumberFormatException e) {
                                    Log.e(TAG, "location not valid : " + param);
                                    e.printStackTrace();
                                    contents = null;
                                }
                            }
                            break;
                        case "event":
                            contents = new Promotion.Event();
                            break;
                        case "monitoring":
                            contents = new Promotion.Monitoring();
                            break;
                        case "etc":
                            contents = new Promotion.Etc();
                            break;
                        default:
                            contents = null;
                    }
                }
                break;
            case "Coupon":
                contents = new Coupon();
                break;
            default:
                contents = null;
                break;
        }

        // Unknown names, unknown or missing types and bad locations all end here, showing nothing
        // and sending no message to handlerNum.
        if (contents == null) {
            Log.e(TAG, "contents is null");
            return;
        }

        // A final copy is needed because the anonymous Runnable can capture only final or
        // effectively final locals, and contents is assigned in many branches.
        final Contents showContents = contents;
        // Building and showing the view is queued onto the activity's UI thread, so this method
        // returns before the view appears. getCurrentActivity() must not return null at this
        // point.
        NMGUnityPlayer.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // configJson is parsed only inside the Runnable, on the UI thread; an empty or
                // invalid string reaches WebViewConfig.update as null.
                WebView.contents(showContents)
                        .config(new WebViewConfig().update(toJson(configJson)))
                        .listener(new OnWebViewEventListener() {
                            @Override
                            public void onEvent(WebViewState state, WebViewResult result) {
                                // Every event the listener receives produces its own message
                                // addressed to the handlerNum captured from the show call.
                                NMGMessage message = new NMGMessage(handlerNum);
                                message.put("webViewState", state.getValue());
                                message.put("resultCode", result.getResultCode());
                                message.put("message", result.getMessage());
                                // Missing result data is sent as "" and present data as its
                                // toString() form, so the receiver gets a string instead of null.
                                message.put("data", result.getData() == null ? "" : result.getData().toString());

                                NMGUnityPlayer.sendMessage(message);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * 웹뷰 컨텐츠를 설정한다.
     * @param contentsName 컨텐츠이름
     * @param config 웹뷰설정 JSON
     */
    public static void nmg_webView_setConfig(String contentsName, String config) {
        Log.i(TAG, "nmg_webView_setConfig (contentsName:" + contentsName + ", config:" + config + ")");

        Class<? extends Contents> cls;
        // Only the content name is read here, with no type: "Forum" gives Forum.class whatever
        // Forum type a show call uses. contentsName must not be null, since a switch on a null
        // String throws NullPointerException.
        switch (contentsName) {
            case "Notice": cls = Notice.class; break;
            case "CustomerSupport": cls = CustomerSupport.class; break;
            case "GameGuide": cls = GameGuide.class; break;
            case "CommonWebView": cls = CommonWebView.class; break;
            case "ChannelConnect": cls = ChannelConnect.class; break;
            case "Forum": cls = Forum.class; break;
            case "SelfCertification": cls = SelfCertification.class; break;
            case "Promotion": cls = Promotion.class; break;
            case "Coupon": cls = Coupon.class; break;
            default: cls = null;
        }

        // An unknown name is logged and ignored, so WebView.setConfig is never called with a null
        // class.
        if (cls == null) {
            Log.e(TAG, "cls is null");
            return;
        }

        // Unlike show, this runs directly on the calling thread and parses config here; an empty
        // or invalid string becomes a null argument to update.
        WebView.setConfig(cls, new WebViewConfig().update(toJson(config)));
    }

    /**
     * 웹뷰를 닫는다.
     */
    public static void nmg_webView_close() {
        Log.i(TAG, "nmg_webView_close");

        // Takes no handler number, so nothing is reported back from this method itself.
        WebView.close();
    }

    /**
     * Parses a JSON object string. Null, empty and malformed input all return null, with a parse
     * failure only printed as a stack trace, so callers get null rather than an exception.
     */
    private static JSONObject toJson(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }


}
