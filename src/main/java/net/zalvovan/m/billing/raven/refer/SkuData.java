package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 구매할 아이템의 정보 클래스 입니다. 상품설정이 가능합니다.
 */
@SuppressWarnings("unused")
public class SkuData {
    private String storeType = "";
    private String gameCode = "";
    private String platformId = "";
    private String worldId = "";
    /**
     * "D" is the normal item and "P" the subscription; "store" is the default source.
     */
    private String kindType = "D";
    private String source = "store";

    private String characterId = "";
    private long revision = 0;
    /**
     * Replaced wholesale by setParam, which may set it to null; toJSONString guards against that,
     * but addParam, getParam and getParams would throw.
     */
    private Map<String, String> params = new HashMap<>();


    /**
     * SkuData 클래스의 생성자입니다.
     * 스토어 타입은 'googleplay'이며, 게임코드는 설정 정보에서 가져옵니다.
     */
    public SkuData() {
        storeType = "googleplay";

        ConfigurationImpl configImpl = ConfigurationImpl.getInstance();
        gameCode = configImpl.getGameCode();

        // 플랫폼 아이디 설정
        SessionImpl sessionImpl = SessionImpl.getInstance();
        platformId = sessionImpl.getPlayerID();
    }

    /**
     * SkuData 클래스의 생성자입니다.<br>
     * 스토어 타입을 입력할 수 있습니다. <br>
     * 게임코드는 설정 정보에서 가져옵니다.
     * @param storeType 스토어타입.
     */
    public SkuData(String storeType) {
        this.storeType = storeType;

        ConfigurationImpl configImpl = ConfigurationImpl.getInstance();
        gameCode = configImpl.getGameCode();

        // 플랫폼 아이디 설정
        SessionImpl sessionImpl = SessionImpl.getInstance();
        platformId = sessionImpl.getPlayerID();
    }

    /**
     * 지정된 스토어 타입으로 SkuData 객체를 생성합니다.<br>
     * gameCode와 platformId는 사용되지 않습니다.
     * @param storeType 스토어 타입.
     * @param gameCode 게임코드
     * @param platformId 플랫폼 아이디
     */
    @Deprecated
    public SkuData(String storeType, String gameCode, String platformId) {
        // The gameCode and platformId arguments are ignored in favour of configuration and session
        // values.
        this.storeType = storeType;

        ConfigurationImpl configImpl = ConfigurationImpl.getInstance();
        this.gameCode = configImpl.getGameCode();

        // 플랫폼 아이디 설정
        SessionImpl sessionImpl = SessionImpl.getInstance();
        this.platformId = sessionImpl.getPlayerID();
    }

    @Deprecated
    public void setStoreType(StoreType storeType) {
        // A null argument throws NullPointerException.
        this.storeType = storeType.getType();
    }

    /**
     * 스토어 타입을 설정합니다.
     * @param storeType 스토어타입.
     */
    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    /**
     * 플랫폼 아이디를 설정합니다.
     * @param platformId 플랫폼 아이디.
     */
    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    /**
     * 월드 아이디를 설정합니다.
     * @param worldId 월드 아이디.
     */
    public void setWorldId(String worldId) {
        this.worldId = worldId;
    }

    /**
     * 상품의 키타입을 설정합니다.
     * @param kindType 상품의 키타입.
     */
    public void setKindType(String kindType) {
        this.kindType = kindType;
    }

    /**
     * 결제요청 장소코드를 설정합니다.
     * @param source 결제요청 장소코드.
     */
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * 결제자의 캐릭터 아이디를 설정합니다.
     * @param characterId 결제자의 캐릭터 아이디.
     */
    public void setCharacterId(String characterId) {
        this.characterId = characterId;
    }

    /**
     * 게임의 정보 리비전값을 설정합니다.
     * @param revision 게임의 정보 리비전값.
     */
    public void setRevision(long revision) {
        this.revision = revision;
    }

    /**
     * 구매하고자 하는 상품에 대한 추가 항목을 설정 가능.
     * @param key 추가항목의 키값
     * @param val 추가항목의 데이터값
     */
    public void addParam(String key, String val) {
        params.put(key, val);
    }

    /**
     * 구매하고자 하는 상품에 대한 추가 항목을 설정 가능.
     * @param params 추가항목의 정보를 담은 Map 객체.
     */
    public void setParam(Map<String, String> params) {
        this.params = params;
    }

    /**
     * SkuData의 스토어타입정보를 반환합니다.
     * @return String 스토어 타입.
     */
    public String getStoreType() {
        return storeType;
    }

    /**
     * 코어 게임 코드값을 반환합니다.
     * @return String 코어 게임 코드.
     */
    public String getGameCode() {
        return gameCode;
    }

    /**
     * 아이템의 키타입을 반환합니다.
     * @return String 아이템의 키타입. 일반은 'D', 구독은 'P'.
     */
    public String getKindType() {
        return kindType;
    }

    /**
     * 아이템에 대한 추가항목 정보중 해당 키값에 해당하는 데이터값을 반환합니다.
     * @param key  추가항목 정보의 키값.
     * @return String 추가항목 데이터값. 없는 경우 null.
     */
    public String getParam(String key) {
        return params.get(key);
    }

    /**
     * 상품 정보를 추가 항목 정보를 담은 Map<String,String> 객체를 반환합니다.
     * @return Map<String, String> 추가 항목 정보.
     */
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * 클래스의 멤버 변수를 JSON String 형식으로 반환합니다.
     * @return String 멤버 변수를 이스트링 형태로 변환한 값.
     */
    public String toJSONString() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("gameCode", gameCode);
            jsonObj.put("source", source);
            jsonObj.put("kindType", kindType);
            jsonObj.put("storeCd", storeType);

            // Optional fields are omitted when empty or zero rather than sent as blanks.
            if(!TextUtils.isEmpty(platformId)) {
                jsonObj.put("userKey", platformId);
            }

            if(!TextUtils.isEmpty(worldId)) {
                jsonObj.put("worldId", worldId);
            }

            if(!TextUtils.isEmpty(characterId)) {
                jsonObj.put("characterId", characterId);
            }

            if(revision != 0) {
                jsonObj.put("revision", revision);
            }

            if(params != null) {
                if(params.size() > 0) {
                    // Extra params are written into the top level after the fixed keys, so a param
                    // named like "gameCode" or "kindType" overwrites that field.
                    for(Map.Entry<String, String> entry : params.entrySet()) {
                        jsonObj.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObj.toString();
    }

    /**
     * 지정된 JSONString 기반으로 SkuData 객체를 생성하여 반환합니다.
     * @param json 객체 생성에 필요한 JSONString
     * @return SkuData 지정된 JSONString 기반으로 생성된 SkuData 객체
     * @throws JSONException
     */
    public static SkuData getObject(String json) throws JSONException {
        // Only storeCd, kindType, source and worldId are restored. Any missing one becomes "",
        // replacing the constructor defaults such as "D" and "store". Params, characterId and
        // revision are not read back.
        JSONObject jsonObj = new JSONObject(json);

        SkuData skuData = new SkuData();

        String store = jsonObj.optString("storeCd");
        skuData.setStoreType(store);

        String kind = jsonObj.optString("kindType");
        skuData.setKindType(kind);

        String source = jsonObj.optString("source");
        skuData.setSource(source);

        if(jsonObj.has("worldId")) {
            skuData.setWorldId(jsonObj.optString("worldId"));
        }

        return skuData;
    }

}
