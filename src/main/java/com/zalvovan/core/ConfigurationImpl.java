/*
 * Holds the SDK's configuration in one lazily created instance with two layers: values parsed from
 * the nmconfiguration XML resource, and a top-priority layer filled by the public setters or by a
 * stored key=value string. Every getter returns the top-priority value when it is non-null and
 * otherwise the XML value or its field default, so a setter call wins whether it runs before or
 * after initWithXml. checkConfiguration validates the merged game code and zone, then manifest
 * permissions. The language methods store the chosen language through ConfigurationDataManager and
 * apply it as the default Locale and to the current activity's resources, taking the context and
 * activity from ActivityManager.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.base.GameDetails;
import com.zalvovan.logger.Logger;
import com.zalvovan.storage.ConfigurationDataManager;
import com.zalvovan.util.Utils;

import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class ConfigurationImpl {
    public static final String TAG = ConfigurationImpl.class.getName();

    /**
     * Set only after loadXml walks the whole document without throwing. initWithXml then returns
     * at once, so the resource is parsed successfully at most once; a missing resource or a parse
     * failure leaves this false, so a later call tries again.
     */
    private boolean isLoadXML = false;

    /**
     * Holder idiom: the JVM creates the instance the first time getInstance touches this class,
     * which makes creation thread-safe without explicit locking.
     */
    private static class ConfigurationImplHolder {
        static final ConfigurationImpl instance = new ConfigurationImpl();
    }

    /**
     * Override layer. Every field is a reference or boxed type, so null means "not set by code"
     * and the getters fall back to the XML layer; primitives here would always hide the XML values
     * behind false or 0.
     */
    private class TopPriorityConfiguration {
        private String gameCode;
        private String zone;
        @Deprecated
        private String gmc2Url;
        private String market;
        private Boolean useLog;
        private Integer httpTimeOutSec;
        private String localizedLevel;

        private Configuration.SDKType sdkType;
        private Boolean useAdvertisingId;
    }

    // 우선순위 - 1
    // 최우선으로 셋팅되는 값.
    private ConfigurationImpl.TopPriorityConfiguration topPriorityConfiguration;

    // nmconfiguration.xml에 작성된 설정값
    private String gameCode;
    private String zone;
    private boolean useLog = false;
    private String market = "googleplay";
    /**
     * Field defaults below apply when the XML omits a tag; for example, with no httpTimeOutSec tag
     * and no setter call, getHttpTimeOutSec returns 15.
     */
    private int httpTimeOutSec = 15;
    private String localizedLevel = "1";
    private Configuration.SDKType sdkType = Configuration.SDKType.Default;
    private boolean useAdvertisingId = true;

    @Deprecated
    private String gmc2Url;

    /**
     * The override holder is created here, so every getter and setter can dereference it without a
     * null check.
     */
    private ConfigurationImpl() {
        topPriorityConfiguration = new ConfigurationImpl.TopPriorityConfiguration();
    }

    public static ConfigurationImpl getInstance() {
        return ConfigurationImplHolder.instance;
    }

    /**
     * Example: XML gameCode "abc" followed by setGameCode("xyz") returns "xyz"; a later
     * setGameCode(null) clears the override and brings back "abc".
     */
    public String getGameCode() {
        if (this.topPriorityConfiguration.gameCode != null) {
            return this.topPriorityConfiguration.gameCode;
        }

        return gameCode;
    }

    public String getZone() {
        if (this.topPriorityConfiguration.zone != null) {
            return this.topPriorityConfiguration.zone;
        }

        return zone;
    }

    @Deprecated
    public String getGmc2Url() {
        if (this.topPriorityConfiguration.gmc2Url != null) {
            return this.topPriorityConfiguration.gmc2Url;
        }

        return gmc2Url;
    }

    /**
     * The Boolean override is unboxed only after the null check, so an unset override never throws
     * here.
     */
    public boolean getUseLog() {
        if (this.topPriorityConfiguration.useLog != null) {
            return this.topPriorityConfiguration.useLog;
        }

        return useLog;
    }

    public String getMarket() {
        if (this.topPriorityConfiguration.market != null) {
            return this.topPriorityConfiguration.market;
        }

        return market;
    }

    public int getHttpTimeOutSec() {
        if (this.topPriorityConfiguration.httpTimeOutSec != null) {
            return this.topPriorityConfiguration.httpTimeOutSec;
        }

        return httpTimeOutSec;
    }

    public String getLocalizedLevel() {
        if (this.topPriorityConfiguration.localizedLevel != null) {
            return this.topPriorityConfiguration.localizedLevel;
        }

        return localizedLevel;
    }

    public Configuration.SDKType getSDKType() {
        if (this.topPriorityConfiguration.sdkType != null) {
            return this.topPriorityConfiguration.sdkType;
        }

        return sdkType;
    }

    public boolean getUseAdvertisingId() {
        if (this.topPriorityConfiguration.useAdvertisingId != null) {
            return this.topPriorityConfiguration.useAdvertisingId;
        }

        return useAdvertisingId;
    }

    /**
     * Setters write only the override layer and leave the XML-loaded field untouched, so clearing
     * an override with null restores the XML value.
     */
    public void setGameCode(String gameCode) {
        this.topPriorityConfiguration.gameCode = gameCode;
    }

    public void setZone(String zone) {
        this.topPriorityConfiguration.zone = zone;
    }

    @Deprecated
    public void setGmc2Url(String gmc2Url) {
        this.topPriorityConfiguration.gmc2Url = gmc2Url;
    }

    /**
     * The public path keeps the real-zone check; only the internal callers bypass it.
     */
    public void setUseLog(boolean useLog) {
        setUseLog(useLog, false);
    }

    /**
     * The zone comes from getZone, so an override zone counts. When the zone is "real" in any case
     * and the check is not bypassed, the method only logs a warning. Otherwise it records the
     * override and switches Logger's debug flag at once, so logging output changes immediately.
     * The dynamic-configuration and disableUseLogIfRealZone paths pass true to skip the check.
     */
    private void setUseLog(boolean useLog, boolean isIgnoreZoneValidate) {
        String zone = getZone();

        if (!isIgnoreZoneValidate && !TextUtils.isEmpty(zone) && zone.equalsIgnoreCase("real")) {
            Log.w(TAG, "setUseLog not available in real zone");
            return;
        }

        this.topPriorityConfiguration.useLog = useLog;
        Logger.getConfig().setDebug(useLog);
    }

    public void setMarket(String market) {
        this.topPriorityConfiguration.market = market;
    }

    public void setHttpTimeOutSec(int httpTimeOutSec) {
        this.topPriorityConfiguration.httpTimeOutSec = httpTimeOutSec;
    }

    public void setLocalizedLevel(String localizedLevel) {
        this.topPriorityConfiguration.localizedLevel = localizedLevel;
    }

    public void setSDKType(Configuration.SDKType sdkType) {
        this.topPriorityConfiguration.sdkType = sdkType;
    }

    public void setUseAdvertisingId(boolean useAdvertisingId) {
        this.topPriorityConfiguration.useAdvertisingId = useAdvertisingId;
    }

    public void setUsePush(boolean usePush){}
    public void disableUsePushIfNChina(){}

    /**
     * Returns the language stored by setLanguage, read through the application context, without
     * applying or validating it.
     */
    public String getLanguage() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        return ConfigurationDataManager.getLanguage(context);
    }

    /**
     * Applies the locale first and fires onConfigurationChanged only when changeApplicationLocale
     * reports a real change. It then stores the raw string in both GameDetails and
     * ConfigurationDataManager. With no application context the storing is skipped.
     */
    public void setLanguage(String language) {
        Log.d(TAG, "Save language : " + language);

        if( changeApplicationLocale(language) ) {
            ActivityManager.getInstance().onConfigurationChanged();
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (null != context) {
            GameDetails.INSTANCE.set(context, "language", language);
            ConfigurationDataManager.setLanguage(context, language);
        }
    }

    /**
     * Stores the current JVM default locale string, for example "en_US". changeApplicationLocale
     * falls back to this value when it is given an empty language.
     */
    public void setDefaultLanguage() {
        Context context = ActivityManager.getInstance().getApplicationContext();

        ConfigurationDataManager.setDefaultLanguage(context, Locale.getDefault().toString());
    }

    public String getDefaultLanguage() {
        Context context = ActivityManager.getInstance().getApplicationContext();

        return ConfigurationDataManager.getDefaultLanguage(context);
    }

    /**
     * Re-applies the stored language, for example at startup, with the same fallback rules as the
     * one-argument version.
     */
    public boolean changeApplicationLocale() {
        return changeApplicationLocale(getLanguage());
    }

    /**
     * Returns true only when it actually replaced the default locale and the activity's resource
     * configuration. A false result tells setLanguage not to notify ActivityManager.
     */
    public boolean changeApplicationLocale(String language) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        Locale locale = null;

        // An empty argument falls back to the default language saved by setDefaultLanguage; if
        // that is empty too, the method fails with false.
        if (TextUtils.isEmpty(language)) {
            language = ConfigurationDataManager.getDefaultLanguage(context);
        }

        if (TextUtils.isEmpty(language)) {
            Log.e(TAG, "language is null or empty");
            return false;
        } else {
            language = language.replace("-", "_");
        }

        Log.v(TAG, "language  : " + language);

        // Hyphens are already underscores here. Example: "ko-kr" becomes "ko_kr", splits into
        // ["ko","kr"] and yields Locale("ko","KR"); "ja" yields Locale("ja"). A three-part tag
        // such as "zh_Hant_TW" matches neither branch, so locale stays null.
        String[] split = language.split("_");

        if (1 == split.length) {
            // type:language
            locale = new Locale(split[0]);
        } else if (2 == split.length) {
            // type:language_country
            locale = new Locale(split[0], split[1].toUpperCase(Locale.getDefault()));
        } else {
            Log.v(TAG, "split.length : " + split.length);
            Log.e(TAG, "error occured");
        }

        // Any unparsable tag ends up as the current default locale rather than failing.
        if (null == locale) {
            Log.d(TAG, "locale is null. set default.");
            locale = Locale.getDefault();
        }

        // The equality test below compares the normalised string with the current default locale's
        // text, ignoring case: "ko_kr" equals "ko_KR", so nothing is changed and false is
        // returned.
        Log.v(TAG, "get Language : " + locale.getLanguage());
        Log.v(TAG, "get Country : " + locale.getCountry());

        //이전과 로컬이 같은 경우
        if( Locale.getDefault().toString().equalsIgnoreCase(language) ){
            Log.v(TAG, "Equal locale return.");
            return false;
        }

        // Sets the JVM-wide default first, so later Locale.getDefault calls, including the
        // equality check on the next call, see the new locale.
        Locale.setDefault(locale);

        // Takes the application context's Configuration, replaces its locale and pushes it into
        // the current activity's base-context resources with that activity's display metrics. This
        // step needs ActivityManager to hold a current activity.
        Activity activity = ActivityManager.getInstance().getActivity();
        android.content.res.Configuration config = 
            ActivityManager.getInstance().getApplicationContext().getResources().getConfiguration();
        config.locale = locale;
        activity.getBaseContext().getResources().updateConfiguration(config,
                activity.getResources().getDisplayMetrics());

        Log.v(TAG, "Locale.getDefault().toString() : " + Locale.getDefault());
        return true;
    }

    /**
     * A missing push-receive permission only logs a warning. The network-state, internet and
     * vibrate permissions each turn the result false and add a matching uses-permission line to a
     * manifest snippet, which is logged as one error after all three are checked.
     */
    private boolean checkPermission() {
        Context context = ActivityManager.getInstance().getApplicationContext();

        if (null == context) {
            Log.e(TAG, "context is null");
            return false;
        }

        if (!Utils.checkPermission(context, "com.google.android.c2dm.permission.RECEIVE")) {
            Log.w(TAG, "com.google.android.c2dm.permission.RECEIVE\" permission denied");
        }

        boolean result = true;
        StringBuffer sb = new StringBuffer();
        sb.append("Check AndroidManifest.xml\n");
        sb.append("<manifest>\n");
        sb.append("   <application>\n");

        if (!Utils.checkPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            result = false;

            sb.append("       <uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" />\n");
        }

        if (!Utils.checkPermission(context, "android.permission.INTERNET")) {
            result = false;

            sb.append("       <uses-permission android:name=\"android.permission.INTERNET\" />\n");
        }

        if (!Utils.checkPermission(context, "android.permission.VIBRATE")) {
            result = false;

            sb.append("       <uses-permission android:name=\"android.permission.VIBRATE\" />\n");
        }

        if (!result) {
            sb.append("   </application>\n");
            sb.append("</manifest>");

            Log.e(TAG, sb.toString());
        }

        return result;
    }

    /**
     * Stops at the first failure: an empty game code, an empty zone, or a zone other than dev,
     * beta, alpha or real (in any case) returns false with a logged hint. An empty market is only
     * a warning. When these pass, the result is whatever checkPermission returns.
     */
    public boolean checkConfiguration() {
        StringBuffer sb = null;

        // gameCode 체크
        String gameCode = getGameCode();
        if (TextUtils.isEmpty(gameCode)) {
            sb = new StringBuffer();
            sb.append("gameCode is not setting.\n");
            sb.append("<!-- set your issued gameCode -->\n");
            sb.append("<gameCode>banana</gameCode>");

            Log.e(TAG, sb.toString());
            return false;
        }

        // zone 체크
        String zone = getZone();

        if (TextUtils.isEmpty(zone)) {
            sb = new StringBuffer();
            sb.append("zone is not setting.\n");
            sb.append("<!-- dev, real -->\n");
            sb.append("<zone>real</zone>");

            Log.e(TAG, sb.toString());
            return false;
        } else {
            Log.v(TAG, "check zone");

            if (!zone.equalsIgnoreCase("dev")
                    && !zone.equalsIgnoreCase("beta")
                    && !zone.equalsIgnoreCase("alpha")
                    && !zone.equalsIgnoreCase("real")) {
                Log.e(TAG, "zone is wrong : " + zone);
                return false;
            }
        }

        // market 체크
        if (TextUtils.isEmpty(market)) {
            sb = new StringBuffer();
            sb.append("nmconfiguration.xml is wrong.\n");
            sb.append("market is not setting.\n");
            sb.append("<!-- googleplay, onestore, facebook, kakaomarket, marblestore, ljsdk -->\n");
            sb.append("<market>googleplay</market>");
            
            Log.w(TAG, sb.toString());

            //마켓 정보는 비 필수. 
            market = "googleplay";
        }

        return checkPermission();
    }

    /**
     * Parses pairs separated by '&', with key and value split by '='. Example:
     * "zone=dev&useLog=true" calls setDynamicConfiguration("zone","dev"), then ("useLog","true").
     * A pair without '=' passes a null value, which the next method rejects. In "a=b=c" only "b"
     * is used.
     */
    private void initDynamicConfigurationValue(String dynamicConfigurationValue) {
        android.util.Log.v(TAG, "initDynamicConfigurationValue : " + dynamicConfigurationValue);

        if (TextUtils.isEmpty(dynamicConfigurationValue)) {
            //비 정상 입력 값.
            return;
        }

        String[] split = dynamicConfigurationValue.split("&");
        String[] keyValueSplit = null;

        for( String keyValue : split ){
            keyValueSplit = keyValue.split("=");
            setDynamicConfiguration( keyValueSplit[0], keyValueSplit.length > 1 ? keyValueSplit[1] : null);
        }
    }

    /**
     * Keys match in any case. "zone" goes into the override layer. "useLog" goes through the
     * private setter with the zone check bypassed, so logging can be enabled even in the real
     * zone. "useTraceLog" sets the static flag on Log directly. Boolean.parseBoolean treats
     * anything other than "true" (any case) as false.
     */
    private void setDynamicConfiguration(String key, String value) {
        if( TextUtils.isEmpty(key) == true ) {
            android.util.Log.w(TAG, "key is null or empty");
            return;
        }

        if( TextUtils.isEmpty(value) == true ) {
            android.util.Log.w(TAG, "value is null or empty");
            return;
        }

        if( key.equalsIgnoreCase("zone") == true ) {
            setZone(value);

            android.util.Log.d(TAG, "Set custom configuration. " + key + " : " + value);
        } else if( key.equalsIgnoreCase("useLog") == true ) {
            setUseLog( Boolean.parseBoolean(value), true );

            android.util.Log.d(TAG, "Set custom configuration. " + key + " : " + value);
        } else if( key.equalsIgnoreCase("useTraceLog") == true ) {
            boolean isUse = Boolean.parseBoolean(value);
            
            android.util.Log.d(TAG, "set " + key + " : " + value);
            
            Log.useTraceLog = isUse;
        } else {
            android.util.Log.w(TAG, "Wrong key name key : " + key + ", value : " + value);
        }
    }

    /**
     * The stored string feeds the override layer, so its values beat the XML ones whether this
     * runs before or after initWithXml. With no application context it does nothing.
     */
    public void checkDynamicConfiguration(){
        Context context = ActivityManager.getInstance().getApplicationContext();
        
        if (null == context) {
            Log.w(TAG, "context is null");
            return;
        }

        String dynamicConfigurationValue = ConfigurationDataManager.getCustomConfiguration(context);
        
        initDynamicConfigurationValue( dynamicConfigurationValue );
    }

    /**
     * Synchronized so that concurrent callers cannot parse twice. The resource is found by name
     * through getIdentifier, where 0 means it does not exist. loadXml catches its own exceptions,
     * so the parser is closed after both success and failure.
     */
    public synchronized void initWithXml() {
        if (isLoadXML) {
            return;
        }

        // context 체크
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (null == context) {
            android.util.Log.e(TAG, "context is null");
            return;
        }

        int id = context.getResources().getIdentifier("nmconfiguration", "xml",
                context.getPackageName());

        if (0 == id) {
            Log.e(TAG, "res/xml/nmconfiguration.xml file is not found.");
        } else {
            android.content.res.XmlResourceParser parser = context.getResources().getXml(id);
            loadXml(parser);
            parser.close();
        }
    }

    /**
     * Walks the pull-parser events and remembers the name of the latest start tag. Each TEXT event
     * is stored in the XML-layer field matching that tag, in any case, and unknown tags are
     * ignored. Overrides set earlier still take precedence in the getters.
     */
    private void loadXml(XmlPullParser xpp) {
        try {
            String tag = null;
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (eventType == XmlPullParser.TEXT) {
                    
                    if (true == tag.equalsIgnoreCase("gameCode")) {
                        //GameCode
                        gameCode = xpp.getText();
                    } else if (true == tag.equalsIgnoreCase("zone")) {
                        zone = xpp.getText();
                    } else if (true == tag.equalsIgnoreCase("market")) {
                        market = xpp.getText();
                    } else if (true == tag.equalsIgnoreCase("useLog")) {
                        useLog = Boolean.parseBoolean(xpp.getText());
                    } else if (true == tag.equalsIgnoreCase("httpTimeOutSec")) {
                        // Only a non-empty, all-digit string above zero replaces the value. "30"
                        // sets 30; "0" is rejected; "-5" fails isDigitsOnly because of the minus
                        // sign. A digit string beyond the int range makes parseInt throw, which
                        // ends the whole parse in the catch below.
                        String httpTimeOutSecStr = xpp.getText();

                        //ignore abnormal httpTimeOutSec
                        if( TextUtils.isEmpty(httpTimeOutSecStr) || TextUtils.isDigitsOnly(httpTimeOutSecStr) == false){
                            Log.e(TAG, "httpTimeOutSec is null or empty or not digits");
                        } else {
                            int httpTimeOutSec = Integer.parseInt(httpTimeOutSecStr);

                            if( 0 < httpTimeOutSec )
                                this.httpTimeOutSec = httpTimeOutSec;
                            else
                                Log.e(TAG, "httpTimeOutSec <= 0");
                        }
                    } else if (true == tag.equalsIgnoreCase("gmc2Url")) {
                        gmc2Url = xpp.getText();
                    } else if (true == tag.equalsIgnoreCase("SDKType")) {
                        sdkType = Configuration.SDKType.get(xpp.getText());
                    } else if (tag.equalsIgnoreCase("useAdvertisingId")) {
                        String tmp = xpp.getText();
                        // True unless the text is "false" in any case, so an empty or unexpected
                        // value keeps advertising-ID use on.
                        useAdvertisingId = TextUtils.isEmpty(tmp) || !tmp.equalsIgnoreCase("false");
                    }
                }

                eventType = xpp.next();
            }

            // Reached only when the end of the document is hit without an exception.
            isLoadXML = true;
        } catch (Exception e) {
            Log.w(TAG, "nmconfiguration.xml file parsing fail.");
            e.printStackTrace();
        }
    }
    
    /**
     * Passes the bypass flag because the public setUseLog refuses to act in the real zone, which
     * is exactly the case handled here.
     */
    public void disableUseLogIfRealZone(){
        String zone = getZone();

        if(!TextUtils.isEmpty(zone) && zone.equalsIgnoreCase("real")){
            setUseLog(false, true);
        }
    }
    
    /**
     * Logs the merged values through the getters with android.util.Log directly, so the output
     * does not depend on the useLog setting.
     */
    public void print() {
        android.util.Log.i("ZalvovanS", "ZalvovanS SDK version " + Configuration.getSDKVersion());
        android.util.Log.i("ZalvovanS", new StringBuffer()
                .append("<<< Configuration Start >>>\n")
                .append("    GameCode : ").append(getGameCode()).append("\n")
                .append("    Zone : ").append(getZone()).append("\n")
                .append("    Market : ").append(getMarket()).append("\n")
                .append("    UseLog : ").append(getUseLog()).append("\n")
                .append("<<< Configuration End >>>\n")
                .toString());
    }

    /**
     * Reports the XML-layer fields directly rather than the getters, so override values do not
     * appear here.
     */
    @Override
    public String toString() {
        return "ConfigurationImpl{" +
                "GameCode=" + gameCode +
                ", Zone=" + zone +
                ", Market=" + market +
                ", UseLog=" + useLog +
                ", HttpTimeOutSec=" + httpTimeOutSec +
                ", GMC2Url=" + gmc2Url +
                ", sdkType=" + sdkType.name() +
                ", useAdvertisingId=" + useAdvertisingId +
                '}';
    }
}
