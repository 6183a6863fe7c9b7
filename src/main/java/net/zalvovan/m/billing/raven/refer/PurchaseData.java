package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 영수증 정보 클래스.<br>
 * getResult 메소드에서 정상적인 결과인지 체크 후 {@link PurchaseData #toJSONString()} 메소드를 호출하여 JSONString을 게임서버로 전달합니다.
 */
@SuppressWarnings("unused")
public class PurchaseData {
    /**
     * Log tag for this class.
     */
    public final static String TAG = "PurchaseData";

    private String applicationId = "";
    private String applicationKey = "";
    private String productId = "";
    private String accessToken = "";
    private String platformId = "";
    private String platformCode = "";
    private String accountSeq = "";
    /**
     * Default country sent when setCountryCode is never called.
     */
    private String countryCode = "KR";
    private String urlInfo = "";
    private String productTypeCd = "";
    private String provideTypeCd = "";
    private String currencyUnit = "";
    private String itemId = "";
    /**
     * "D" unless the response carries "kindType"; "P" additionally requires subscription group
     * data during parsing.
     */
    private String kindType = "D";

    private long transactionId = 0;
    private int amount = 0;
    /**
     * 0 means a valid parse. -1 only remains if parsing never assigns a result, and toJSONString
     * refuses every value other than 0.
     */
    private int result = -1;

    private String subscriptionGroupId = "";
    /**
     * -1 marks "not set"; it is filled only for kindType "P".
     */
    private int subscriptionGroupLevel = -1;


    /**
     * serverResponse 이스트링으로 PurchaseData 객체를 생성합니다.
     * @param serverResponse 영수증 정보 JSONString
     */
    public PurchaseData(String serverResponse) {
        // The platform values come from the current session, not from the response. accountSeq
        // starts equal to the player ID until setAccountSeq changes it.
        platformCode = "NM";

        SessionImpl sessionImpl = SessionImpl.getInstance();
        platformId = sessionImpl.getPlayerID();
        accountSeq = platformId;

        // 응답에 토큰과 키가 포함되므로 내용은 기록하지 않는다.
        Log.d(TAG, "serverResponse length : " + (serverResponse == null ? 0 : serverResponse.length()));

        // Parsing runs last so the session-derived fields are already set; the constructor never
        // throws, and failures appear only through getResult.
        parseResponse(serverResponse);
    }

    /**
     * serverResponse 이스트링으로 PurchaseData 객체를 생성합니다.
     * platformId와 platformCode은 실제 사용되지 않습니다.
     * @param platformId
     * @param platformCode
     * @param serverResponse 영수증 정보 JSONString
     */
    @Deprecated
    public PurchaseData(String platformId, String platformCode, String serverResponse) {
        // The extra arguments are ignored; both values come from the session as in the
        // one-argument constructor.
        this(serverResponse);
    }

    /**
     * 리소폰스 응답 결과를 반환합니다
     * @return int 응답결과를 진단할 값
     */
    public int getResult() {
        return this.result;
    }

    /**
     * 클라이언트 구글플레이 어플리케이션 아이디를 반환합니다.
     * @return String 클라이언트 구글플레이 어플리케이션 아이디.
     */
    public String getApplicationId() {
        return applicationId;
    }

    /**
    * 코어서버 결제 트랜젝션 아이디를 반환합니다
    * @return long 코어서버 결제 트랜잭션 아이디
    */
    public long getTransactionId() {
        return transactionId;
    }

    /**
     * 플랫폼 아이디를 반환합니다.
     * @return String 플랫폼 아이디
     */
    public String getPlatformId() {
        return platformId;
    }

    /**
     * 플랫폼 코드를 반환합니다.
     * @return String 플랫폼 코드
     */
    public String getPlatformCode() {
        return platformCode;
    }

    /**
     * 구글플레이 어플리케이션 아이디를 설정합니다.
     * @param applicationId  설정할 구글플레이 어플리케이션 아이디
     */
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * 트랜젝션 아이디를 설정합니다
     * @param transactionId 설정할 트랜젝션 아이디
     */
    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * 계정 시퀀스를 설정합니다
     * @param accountSeq 설정할 계정 시퀀스
     */
    public void setAccountSeq(String accountSeq) {
        this.accountSeq = accountSeq;
    }

    /**
     * 계정 지역 코드를 설정합니다.
     * 설정하지 않은 경우 기본값 'KR'을 사용합니다.
     * @param countryCode 설정할 계정 지역 코드
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
    * 스토어의 액세스토큰을 설정합니다.
    * @param accessToken 스토어 액세스 토큰
    */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * 상품의 프로비젼타입코드를 반환합니다.
     * @return String 상품의 프로비젼 타입코드
     */
    public String getProvideTypeCd() {
        return provideTypeCd;
    }

    /**
     * 상품의 스토어 상품아이디를 반환합니다.
     * @return String 상품의 스토어 상품아이디
     */
    public String getProductId() {
        return productId;
    }

    /**
     * 상품의 키타입을 반환합니다.
     * 키타입이 P 면 구독상품, D면 일반상품입니다.
     * 기본값은 D 입니다.
     * @return String 상품의 키타입
     */
    public String getKindType() {
        return kindType;
    }

    /**
     * 구매하고자 요청한 상품의 아이템아이디를 반환합니다.
     * @return String 구매하고자 하는 아이템 아이디
     */
    public String getItemId() {
        return itemId;
    }

    /**
     * 구매하고자 요청한 상풀의 구독상품 그룹 아이디를 반환합니다.
     * @return String 구매하고자 하는 구독상품 그룹 아이디
     */
    public String getSubscriptionGroupId() {
        return subscriptionGroupId;
    }
    /**
     * 구매하고자 요청한 상풀의 구독상품 그룹 안에서의 레벨값을 반환합니다.
     * @return int 구매하고자 하는 구독상품 그룹 정보
     */
    public int getSubscriptionGroupLevel() {
        return subscriptionGroupLevel;
    }

    /**
     * 코어서버로 전송할 결제 관련 정보를 담은 JSON 이스트링을 반환합니다.<br>
     * @return String 코어서버로 전송할 결제 정보를 담은 JSON 이스트링
     */
    public String toJSONString() {
        // Returns null for any non-zero result, so callers must check getResult or handle null.
        if (result != 0) {
            return null;
        }

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("transactionId", transactionId);
            jsonObj.put("applicationId", applicationId);
            jsonObj.put("productId", productId);
            jsonObj.put("itemId", itemId);
            jsonObj.put("accountSeq", accountSeq);
            jsonObj.put("userId", platformId);
            jsonObj.put("amount", amount);
            jsonObj.put("applicationKey", applicationKey);
            // The output includes the access token and application key, so this string should not
            // be logged.
            jsonObj.put("accessToken", accessToken);
            jsonObj.put("platformCode", platformCode);
            jsonObj.put("platformId", platformId);
            jsonObj.put("CountryCD", countryCode);
            jsonObj.put("urlInfo", urlInfo);
            jsonObj.put("productTypeCd", productTypeCd);
            jsonObj.put("currencyUnit", currencyUnit);
            jsonObj.put("kindType", kindType);
            jsonObj.put("subscriptionGroupId", subscriptionGroupId);
            jsonObj.put("subscriptionGroupLevel", subscriptionGroupLevel);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObj.toString();
    }


    /**
     * Sets result to 0 on success or to a negative error code: -9000 for empty input, -9001 when
     * "resCode" is missing, -9006 when subscription info is missing, -9003 for a missing
     * applicationId, -9005 for a missing productId, and -9999 for JSON errors.
     */
    private void parseResponse(String serverResponse) {

        if (TextUtils.isEmpty(serverResponse)) {
            result = -9000;
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(serverResponse);
            // A non-zero server code is kept as the result and parsing stops there, so every other
            // field keeps its default.
            result = jsonObj.optInt("resCode", -9001);

            if (result != 0) {
                return;
            }

            try {
                // A non-numeric ID leaves transactionId at 0 and parsing continues.
                transactionId = Long.parseLong(jsonObj.optString("transactionId", "0"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            applicationId = jsonObj.optString("applicationId");
            productId = jsonObj.optString("productId");

            amount = jsonObj.optInt("amount");
            currencyUnit = jsonObj.optString("currencyUnit");
            applicationKey = jsonObj.optString("applicationKey");
            urlInfo = jsonObj.optString("urlInfo");
            productTypeCd = jsonObj.optString("productTypeCd");
            provideTypeCd = jsonObj.optString("provideTypeCd");

            if (jsonObj.has("Etc01")) {
                // getJSONObject throws when Etc01 is not an object, which ends up as -9999.
                JSONObject jsonStrMac = jsonObj.getJSONObject("Etc01");
                // "strMac" takes priority over "token" when both are present.
                if (jsonStrMac.has("strMac")) {
                    accessToken = jsonStrMac.optString("strMac");
                } else if (jsonStrMac.has("token")) {
                    accessToken = jsonStrMac.optString("token");
                }

                try {
                    // The amount inside Etc01 overrides the top-level amount; if it is absent, "0"
                    // resets it to 0. A non-numeric value keeps the top-level amount.
                    amount = Integer.parseInt(jsonStrMac.optString("amount", "0"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            itemId = jsonObj.optString("itemId");
            if (jsonObj.has("kindType")) {
                kindType = jsonObj.optString("kindType");

                if (kindType.equals("P")) {
                    // A subscription ("P") needs both group keys; getString or getInt on a value
                    // of the wrong type throws JSONException, which becomes -9999.
                    if (jsonObj.has("subscriptionGroupId") && jsonObj.has("subscriptionGroupLevel")) {
                        subscriptionGroupId = jsonObj.getString("subscriptionGroupId");
                        subscriptionGroupLevel = jsonObj.getInt("subscriptionGroupLevel");
                    } else {
                        result = -9006;
                        return;
                    }
                }
            }

            // These checks run after all fields are filled, so a failed object still holds partial
            // data. applicationId is checked before productId, so only the first missing one is
            // reported.
            if (TextUtils.isEmpty(applicationId)) {
                result = -9003;
                return;
            } else if (TextUtils.isEmpty(productId)) {
                result = -9005;
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            result = -9999;
        }

    }

    /**
     * JSONString PurchaseData 객체 생성 메소드입니다.
     * @param json 객체로 변환할 JSONString
     * @return PurchaseData 지정된 JSONString 기반으로 생성된 PurchaseData 객체
     * @throws JSONException
     */
    public static PurchaseData getObject(String json) throws JSONException {
        JSONObject jsonObj = new JSONObject(json);

        String serverRspnse = jsonObj.optString("serverResponse");
        return new PurchaseData(serverRspnse);
    }

}
