package com.zalvovan;

import android.text.TextUtils;

import com.zalvovan.core.ConfigurationImpl;

import java.util.Locale;

/**
 * SDK 의 Configuration 정보를 가지는 클래스. <br>
 *  <br>
 */

public class Configuration {
    final static String TAG = Configuration.class.getSimpleName();

    /**
     * 카카오 로그인 SDK 2.0.0 이상 버전 사용 여부 플래그<br>
     * (기본 - {@code FALSE}) <br>
     */
    static public boolean USE_KAKAO_SDK_VERSION_2 = false;

    /**
     * 카카오 로그인 SDK 1.x.x 버전과 2.0.0 이상의 버전이 함께 존재하는 경우의 예외상황 처리 플래그<br>
     *  (기본 - {@code TRUE}) <br>
     */
    static public boolean EXCEPTION_KAKAO_SDK_INCLUDED_BOTH_VER_1_AND_VER_2 = true;

    /**
     * 안내페이지(공지) 액티비티 생성시 상태바 제거 플래그. <br>
     * (기본 - {@code true}) <br>
     */
    static public boolean IS_CLEAR_FULLSCREEN = true;

    /**
     * 안내페이지(공지) 액티비티 생성시 타이틀 바 제거 플래그. <br>
     * (기본 - {@code false}) <br>
     */
    static public boolean IS_HIDDEN_NOTICE_TITLE_BAR = false;

    /**
     * 기본 UIView Theme 설정
     *  <br>
     *  (기본 - {@code android.R.style.Theme_Translucent_NoTitleBar}) <br>
     */
    static public int UIVIEW_DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar;

    /**
     * SDK에서 사용하는 언어 셋
     */
    public enum Language {
        /**
         * Locale 값을 지정하지 않음.
         */
        NONE("", null),

        /**
         * 한국어
         */
        KOREAN("ko-kr", new Locale("ko", "KR")),

        /**
         * 일본어
         */
        JAPANESE("ja-jp", new Locale("ja", "JP")),

        /**
         * 영어
         */
        ENGLISH("en-us", new Locale("en", "US")),

        /**
         * 태국어
         */
        THAI("th-th", new Locale("th", "TH")),

        /**
         * 간체 중국어
         */
        SIMPLIFIED_CHINESE("zh-cn", new Locale("zh", "CN")),

        /**
         * 번체 중국어
         */
        TRADITIONAL_CHINESE("zh-tw", new Locale("zh", "TW")),

        /**
         * 터키어
         */
        TURKISH("tr-tr", new Locale("tr", "TR")),

        /**
         * 아랍어
         */
        ARABIC("ar-eg", new Locale("ar", "EG")),

        /**
         * 프랑스어
         */
        FRENCH("fr-fr", new Locale("fr", "FR")),

        /**
         * 이탈리아어
         */
        ITALIAN("it-it", new Locale("it", "IT")),

        /**
         * 독일어
         */
        GERMAN("de-de", new Locale("de", "DE")),

        /**
         * 스페인어
         */
        SPANISH("es-es", new Locale("es", "ES")),

        /**
         * 포루투갈어
         */
        PORTUGUESE("pt-pt", new Locale("pt", "PT")),

        /**
         * 인도네시아어
         */
        INDONESIAN("id-id", new Locale("id", "ID")),

        /**
         * 러시아어
         */
        RUSSIAN("ru-ru", new Locale("ru", "RU")),

        /**
         * 네덜란드어
         */
        DUTCH("nl-nl", new Locale("nl", "NL")),

        /**
         * 베트남어
         */
        VIETNAMESE("vi-vn", new Locale("vi", "VN"));


        /**
         * 외부에 제공하는 enum값
         */
        private String value;

        /**
         * 지정된 언어의 Locale값
         */
        private Locale locale;

        /**
         * Enum 값이 일치하는지 여부를 반환한다.
         *
         * @param value 언어 값 문자열
         * @return 같은 값이면 true, 아니면 false
         */
        private boolean isSameValue(String value) {
            // Every constant has a non-null value, so a null argument simply gives false.
            if (this.value.equals(value)) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * 언어 값 문자열을 비교하여 Lanugage Enum 값을 반환한다.
         *
         * @param value 언어 값 문자열
         * @return 각 언어에 해당하는 Enum 값
         */
        public static Language getLanguage(String value) {
            // Codes are checked one by one and NONE is never tested, so an empty, null or unknown
            // code falls back to NONE. Matching is exact and case-sensitive: "ko-kr" gives KOREAN,
            // but "ko-KR" gives NONE. A new constant needs its own check here or it can never be
            // returned.
            Language tmp = KOREAN;
            if (tmp.isSameValue(value)) {
                return tmp;
            }
            tmp = JAPANESE;
            if (tmp.isSameValue(value)) {
                return tmp;
            }
            tmp = ENGLISH;
            if (tmp.isSameValue(value)) {
                return tmp;
            }
            tmp = THAI;
            if (tmp.isSameValue(value)) {
                return tmp;
            }
            tmp = SIMPLIFIED_CHINESE;
            if (tmp.isSameValue(value)) {
                return tmp;
            }
            tmp = TRADITIONAL_CHINESE;
            if (tmp.isSameValue(value)) {
                return tmp;
            }
            tmp = TURKISH;
            if (tmp.isSameValue(value)) {
                return tmp;
            }
            tmp = ARABIC;
            if (tmp.isSameValue(value)) {
                return tmp;
            }
            tmp = FRENCH;
            if (tmp.isSameValue(value)) {
                return tmp;
            }
            tmp = ITALIAN;
            if (tmp.isSameValue(value)) {
                return tmp;
            }
            tmp = GERMAN;
            if (tmp.isSameValue(value)) {
                return tmp;
            }
            tmp = SPANISH;
            if (tmp.isSameValue(value)) {
                return tmp;
            }
            tmp = PORTUGUESE;
            if (tmp.isSameValue(value)) {
                return tmp;
            }
            tmp = INDONESIAN;
            if (tmp.isSameValue(value)) {
                return tmp;
            }
            tmp = RUSSIAN;
            if (tmp.isSameValue(value)) {
                return tmp;
            }
            tmp = DUTCH;
            if (tmp.isSameValue(value)) {
                return tmp;
            }
            tmp = VIETNAMESE;
            if (tmp.isSameValue(value)) {
                return tmp;
            }

            return NONE;
        }

        /**
         * 각 언어에 해당하는 Enum값과 각 언어의 Locale값을 저장할 멤버변수초기화한다.
         *
         * @param value 언어 값 문자열
         * @param locale 각 언어의 Locale
         */
        private Language(String value, Locale locale) {
            this.value = value;
            this.locale = locale;
        }

        /**
         * 각 언어의 Enum에 해당하는 문자열을 반환한다.
         *
         * @return 각 언어의 Enum에 해당되는 문자열
         */
        public String getValue() {
            return this.value;
        }

        /**
         * 각 언어의 Enum에 해당하는 Locale정보를 반환한다.
         *
         * @return 각 언어의 Enum에 해당하는 Locale
         */
        public Locale getLocale() {
            // Null only for NONE, so callers must handle a missing locale.
            return this.locale;
        }
    }

    public enum SDKType {
        Default,
        NChina;

        public static SDKType get(String value) {
            // A null or empty string gives Default.
            if (TextUtils.isEmpty(value)) {
                return Default;
            }

            for (SDKType value_ : SDKType.values()) {
                // Both sides are lowercased with Locale.ENGLISH so that "nchina" and "NCHINA" both
                // match NChina, whatever the device locale. An unmatched name falls through to
                // Default.
                if (value_.name().toLowerCase(Locale.ENGLISH).equals(value.toLowerCase(Locale.ENGLISH))) {
                    return value_;
                }
            }

            return Default;
        }
    }

    /**
     * SDK의 major version(ex: 1.0)을 반환한다.
     *
     * @return SDK version(ex: 1.0)
     */
    static public String getMajorVersion() {
        String[] versionArray = "4.9.2.1".split("\\.");
        return versionArray[0] + "." + versionArray[1];
    }

    /**
     * SDK version정보를 반환한다.
     *
     * @return SDK version
     */
    static public String getSDKVersion() {
        return "4.9.2.1";
    }

    /**
     * 등록된 game code 값을 반환한다.
     *
     * @return game code
     */
    static public String getGameCode() {
        return ConfigurationImpl.getInstance().getGameCode();
    }

    /**
     * Game code 값을 설정한다. Game code 값은 게임에 따라 부여되는 값이다.
     *
     * @param gameCode 게임에 할당된 값
     */
    static public void setGameCode(String gameCode) {
        ConfigurationImpl.getInstance().setGameCode(gameCode);
    }

    /**
     * ZONE 값을 반환한다.
     *
     * @return ZONE 값
     */
    static public String getZone() {
        return ConfigurationImpl.getInstance().getZone();
    }

    /**
     * ZONE 값을 설정한다.
     *
     * @param zone 존 값
     */
    static public void setZone(String zone) {
        ConfigurationImpl.getInstance().setZone(zone);
    }

    /**
     * 등록된 market 값을 반환한다.
     *
     * @return market 값
     */
    static public String getMarket() {
        return ConfigurationImpl.getInstance().getMarket();
    }

    /**
     * Market값을 설정한다.
     *
     * @param market 지원 마켓 값
     */
    static public void setMarket(String market) {
        ConfigurationImpl.getInstance().setMarket(market);
    }

    /**
     * 로그 설정 내용을 반환한다.
     *
     * @return 로그 출력 여부(true 이면 로그 출력)
     */
    static public boolean getUseLog() {
        return ConfigurationImpl.getInstance().getUseLog();
    }

    /**
     * 로그 출력 여부를 설정한다.
     *
     * @param isUseLog {@code true}로 설정되면 로그를 출력한다.
     */
    static public void setUseLog(boolean isUseLog) {
        ConfigurationImpl.getInstance().setUseLog(isUseLog);
    }

    /**
     * HTTP 커넥션의 타임아웃 시간을 반환한다.
     *
     * @return timeout 초
     */
    static public int getHttpTimeOutSec() {
        return ConfigurationImpl.getInstance().getHttpTimeOutSec();
    }

    /**
     * HTTP 커넥션을 위한 타임아웃 시간을 지정한다.
     *
     * @param seconds 초단위 타임아웃
     */
    static public void setHttpTimeOutSec(int seconds) {
        // The value is passed on in seconds, as given.
        ConfigurationImpl.getInstance().setHttpTimeOutSec(seconds);
    }

    /**
     * 언어 설정을 반환한다.
     *
     * @return 언어 설정 enum 값
     */
    static public Language getLanguage() {
        // The stored code is mapped back to the enum, so a code set through setCustomLanguage that
        // no constant carries reads back as NONE here. getCustomLanguage returns it unchanged.
        String lang = ConfigurationImpl.getInstance().getLanguage();
        return Language.getLanguage(lang);
    }

    /**
     * SDK에서 사용될 언어를 지정한다.
     *
     * @param language 사용할 언어의 enum 값
     */
    static public void setLanguage(Language language) {
        ConfigurationImpl config = ConfigurationImpl.getInstance();
        // Null is stored as NONE's empty value, which getLanguage maps back to NONE.
        if (language == null) {
            config.setLanguage(Language.NONE.getValue());
        } else {
            config.setLanguage(language.getValue());
        }
    }

    /**
     * SDK에서 사용될 언어 코드 문자열을 반환한다.
     *
     * @return 사용할 언어 코드 문자열
     */
    static public String getCustomLanguage() {
        return ConfigurationImpl.getInstance().getLanguage();
    }

    /**
     * SDK에서 사용될 언어를 지정한다.
     *
     * @param language 사용할 언어 코드 문자열
     */
    static public void setCustomLanguage(String language) {
        // Stored as given, in the same setting that setLanguage writes, so the last call to either
        // one wins.
        ConfigurationImpl.getInstance().setLanguage(language);
    }

    /**
     * GMC2 서버 URL을 지정한다.
     *
     * @param gmc2url 기본이 아닌 사용할 서버
     * @deprecated
     */
    @Deprecated
    static public void setGMC2Url(String gmc2url) {
        ConfigurationImpl.getInstance().setGmc2Url(gmc2url);
    }

    /**
     * GMC2 서버 URL을 반환한다.
     *
     * @return 서버 URL 문자열
     * @deprecated
     */
    @Deprecated
    static public String getGMC2Url() {
        return ConfigurationImpl.getInstance().getGmc2Url();
    }


    /**
     * User Level 을 설정한다.
     */
    static public void setLocalizedLevel(String localizedLevel) {
        ConfigurationImpl.getInstance().setLocalizedLevel(localizedLevel);
    }

    /**
     * User Level 을 반환한다.
     *
     * @return SDK에서 저장한 User Level
     */
    static public String getLocalizedLevel() {
        return ConfigurationImpl.getInstance().getLocalizedLevel();
    }

    /**
     * Use SDKType.get to turn a name string into a value; it gives Default for an empty or unknown
     * name.
     */
    static public void setSDKType(SDKType sdkType) {
        ConfigurationImpl.getInstance().setSDKType(sdkType);
    }

    static public SDKType getSDKType() {
        return ConfigurationImpl.getInstance().getSDKType();
    }

    /**
     * AdvertisingId를 사용할 지 여부를 세팅한다.<br>
     *
     * @param isUseAdvertisingId {@code true}이면 ADID 사용한다.
     */
    static public void setUseAdvertisingId(boolean isUseAdvertisingId) {
        ConfigurationImpl.getInstance().setUseAdvertisingId(isUseAdvertisingId);
    }

    /**
     * AdvertisingId를 사용 여부를 반환한다.
     *
     * @return ADID 사용 여부
     */
    static public boolean getUseAdvertisingId() {
        return ConfigurationImpl.getInstance().getUseAdvertisingId();
    }
}
