package net.zalvovan.m.billing.raven.refer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 상품 정보 클래스 입니다.<br>
 * {@link IAPSkuCustom #getJSONObject()} 메소드를 호출하여 통화 및 가격 정보를 조회하시면 됩니다.
 */
@SuppressWarnings("unused")
@Deprecated
public class IAPSkuCustom {

    /**
     * Every field starts as an empty string, so a key missing from the constructor's JSON leaves
     * "" rather than null and string concatenation and JSON output still work.
     */
    private String itemId = "";
    private String productId = "";
    private String amount = "";
    private String currencyCd = "";
    private String currencySymbol = "";
    private String languageCd = "";
    private String dispName = "";
    private String dispNote = "";
    private String dispDeco = "";
    private String dispDesc = "";
    private String boldFlag = "";
    private String markCd = "";
    private String dsntRate = "";
    private String imgUrl = "";
    private String itemType = "";
    private String dispAmount = "";
    private String rewards = "";
    private String productTypeCd = "";
    /**
     * Stays 0 when the source JSON has no "score" key.
     */
    private Float score = 0f;

    /**
     * IAPSKuCustom 클래스의 기본 Constructor
     */
    public IAPSkuCustom() {
    }

    /**
     * IAPSkuCustom 클래스의 멤버변수를 설정합니다.
     * @param jsonObj 설정할 멤버변수 값을 가진 json Object
     * @throws JSONException
     */
    public IAPSkuCustom(JSONObject jsonObj) throws JSONException {

        // Each key is read only when present, so a missing key keeps the field's empty default
        // instead of whatever optString would return.
        if (jsonObj.has("productCode")) {
            itemId = jsonObj.optString("productCode");
        }

        if (jsonObj.has("marketProductCode")) {
            productId = jsonObj.optString("marketProductCode");
        }

        if (jsonObj.has("amount")) {
            amount = jsonObj.optString("amount");
        }

        if (jsonObj.has("currencyCode")) {
            currencyCd = jsonObj.optString("currencyCode");
        }

        if (jsonObj.has("currencySymbol")) {
            currencySymbol = jsonObj.optString("currencySymbol");
        }

        if (jsonObj.has("languageCode")) {
            languageCd = jsonObj.optString("languageCode");
        }

        if (jsonObj.has("productName")) {
            dispName = jsonObj.optString("productName");
        }

        if (jsonObj.has("productNote")) {
            dispNote = jsonObj.optString("productNote");
        }

        if (jsonObj.has("productDeco")) {
            dispDeco = jsonObj.optString("productDeco");
        }

        if (jsonObj.has("productDesc")) {
            dispDesc = jsonObj.optString("productDesc");
        }

        if (jsonObj.has("boldFlag")) {
            boldFlag = jsonObj.optString("boldFlag");
        }

        if (jsonObj.has("markCode")) {
            markCd = jsonObj.optString("markCode");
        }

        if (jsonObj.has("discountRate")) {
            dsntRate = jsonObj.optString("discountRate");
        }

        if (jsonObj.has("imgUrl")) {
            imgUrl = jsonObj.optString("imgUrl");
        }

        if (jsonObj.has("supplyItems")) {
            rewards = jsonObj.optString("supplyItems");
        }

        // Float.parseFloat throws NumberFormatException, which is not a JSONException, on a
        // non-numeric or empty "score", so one bad value aborts the whole constructor.
        if (jsonObj.has("score")) {
            score = Float.parseFloat(jsonObj.optString("score"));
        }

        // itemType is set only when "productTypeCode" exists; without it itemType stays "",
        // neither "subs" nor "inapp".
        if (jsonObj.has("productTypeCode")) {
            productTypeCd = jsonObj.optString("productTypeCode");

            // Only "SSP", in any letter case, maps to "subs"; every other code, including an empty
            // one, maps to "inapp".
            if (jsonObj.optString("productTypeCode").equalsIgnoreCase("SSP")) {
                itemType = "subs";
            } else {
                itemType = "inapp";
            }
        }
        // Built last so it uses the parsed symbol and amount, e.g. symbol "$" and amount "1.99"
        // give "$1.99". It is not rebuilt when setAmount or setCurrencySymbol is called later.
        dispAmount = currencySymbol + amount;
    }

    /**
     * 상품의 아이템 아이디를 반환합니다.
     * @return String 상품의 아이템 아이디
     */
    public String getItemId() {
        return itemId;
    }

    /**
     * 상품의 스토어 상품코드를 반환합니다.
     * @return String 상품의 스토어 상품코드
     */
    public String getProductId() {
        return productId;
    }

    /**
     * 스토어 기준 상품의 가격을 반환합니다.
     * @return String 스토어 기준 상품의 가격
     */
    public String getAmount() {
        return amount;
    }

    /**
     * 결제 상품의 통화코드를 반환합니다.
     * @return String 통화코드
     */
    public String getCurrencyCd() {
        return currencyCd;
    }

    /**
     * 결제 상품의 통화 기호를 반환합니다.
     * @return String 통화 기호
     */
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    /**
     * 코어 사이트에 등록된 상품의 명칭을 반환합니다.
     * @return String 상품 명칭
     */
    public String getDispName() {
        return dispName;
    }

    /**
     * 코어 사이트에 등록된 상품에 대한 노트를 반환합니다.
     * @return String 상품에 대한 노트
     */
    public String getDispNote() {
        return dispNote;
    }

    /**
     * 코어 사이트에 등록된 상품의 장식을 반환합니다.
     * @return String 상품의 장식
     */
    public String getDispDeco() {
        return dispDeco;
    }

    /**
     * 코어 사이트에 등록된 상품의 설명을 반환합니다.
     * @return String 상품의 설명
     */
    public String getDispDesc() {
        return dispDesc;
    }

    /**
     * 상품에 대한 볼드 설정값을 반환합니다.
     * @return String 상품에 대한 볼드 설정값
     */
    public String getBoldFlag() {
        return boldFlag;
    }

    /**
     * 상품의 마크코드를 반환합니다.
     * @return String 상품의 마크코드
     */
    public String getMarkCd() {
        return markCd;
    }

    /**
     * 상품의 할인률값을 반환합니다.
     * @return Strimg 상품의 할인률값
     */
    public String getDsntRate() {
        return dsntRate;
    }

    /**
     * 상품의 이미지 Url을 반환합니다.
     * @return String 상품의 이미지 Url
     */
    public String getImgUrl() {
        return imgUrl;
    }

    /**
     * 상품의 표시 가격(통화기호 + 가격)을 반환합니다.
     * @return String 상품의 가격
     */
    public String getDispAmount() {
        return dispAmount;
    }

    /**
     * 상품의 아이템 타입을 반환합니다. 상품이 구독컨텐츠면 'subs', 일반컨텐츠면 'inapp'을 반환합니다.
     * @return String 구독컨텐츠면 'subs', 일반컨텐츠면 'inapp'
     */
    public String getItemType() {
        return itemType;
    }

    /**
     * 상품의 리워드값을 반환합니다.
     * @return String 상품의 리워드값
     */
    public String getRewards() {
        return rewards;
    }

    /**
     * 상품의 스코어를 반환합니다.
     * @return Float 상품의 스코어
     */
    public Float getScore() {
        return score;
    }

    /**
     * 상품타입을 반환합니다.
     * @return String 상품타입
     */
    public String getProductTypeCd() {
        return productTypeCd;
    }

    /**
     * 상품의 아이템아이디를 설정합니다.
     * @param itemId 상품의 아이템아이디
     */
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * 상품의 스토어 상품코드를 설정합니다.
     * @param productId 설정할 상품의 스토어 상품코드
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * 상품의 통화코드를 설정합니다.
     * @param currencyCd 설정할 상품의 통화코드
     */
    public void setCurrencyCd(String currencyCd) {
        this.currencyCd = currencyCd;
    }

    /**
     * 상품의 통화기호를 설정합니다.
     * @param currencySymbol 설정할 상품의 통화기호
     */
    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    /**
     * 상품의 가격을 설정합니다.
     * @param amount 설정할 상품가격
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * 상품의 표시 가격을 설정합니다.
     * @param dispAmount 설정할 상품가격
     */
    public void setDispAmount(String dispAmount) {
        this.dispAmount = dispAmount;
    }

    /**
     * IAPSkuCustom 클래스의 멤버 변수들을 담은 JSONObject를 반환합니다.
     * @return JSONObject IAPSkuCustom JSONObject
     * @throws JSONException
     */
    public JSONObject getJSONObject() throws JSONException, UnsupportedEncodingException {
        // This instance form writes only five keys, and the symbol and display price are
        // URL-encoded. The static form below writes them raw, so the two outputs are not
        // interchangeable.
        JSONObject jsonObj = new JSONObject();

        jsonObj.put("PRODUCT_NO", itemId);
        jsonObj.put("CURRENCY_CD", currencyCd);
        // URLEncoder turns spaces into '+' and non-ASCII symbols into %XX escapes, so a reader
        // must URL-decode these two values.
        jsonObj.put("CURRENCY_SYMBOL", URLEncoder.encode(currencySymbol, "UTF-8"));
        jsonObj.put("AMOUNT", amount);
        jsonObj.put("DISP_AMOUNT", URLEncoder.encode(dispAmount, "UTF-8"));

        return jsonObj;
    }

    /**
     * IAPSkuCustom 객체를 JSONObject로 변환하여 반환합니다.
     * @return JSONObject IAPSkuCustom 객체
     * @throws JSONException
     */
    public static JSONObject getJSONObject(IAPSkuCustom sku) throws JSONException {
        JSONObject jsonObj = new JSONObject();

        jsonObj.put("PRODUCT_NO", sku.getItemId());
        jsonObj.put("STORE_PRODUCT_NO", sku.getProductId());
        jsonObj.put("AMOUNT", sku.getAmount());
        jsonObj.put("CURRENCY_CD", sku.getCurrencyCd());
        jsonObj.put("CURRENCY_SYMBOL", sku.getCurrencySymbol());
        jsonObj.put("DISP_AMOUNT", sku.getDispAmount());
        jsonObj.put("PRODUCT_NAME", sku.getDispName());
        jsonObj.put("PRODUCT_NOTE", sku.getDispNote());
        jsonObj.put("PRODUCT_DECO", sku.getDispDeco());
        jsonObj.put("PRODUCT_DESC", sku.getDispDesc());
        jsonObj.put("BOLD_FLAG", sku.getBoldFlag());
        jsonObj.put("MARK_CD", sku.getMarkCd());
        jsonObj.put("IMG_URL", sku.getImgUrl());
        jsonObj.put("DISCOUNT_RATE", sku.getDsntRate());
        // The PRODUCT_TYPE_CD key carries itemType ("subs"/"inapp"/""), not the raw productTypeCd.
        jsonObj.put("PRODUCT_TYPE_CD", sku.getItemType());
        // Written as a number, not a string, unlike every other value here.
        jsonObj.put("SCORE", sku.getScore());
        jsonObj.put("REWARD_ITEM", sku.getRewards());

        return jsonObj;
    }
}
