package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 영수증 조회 및 상품 조회를 위한 정보를 담아 놓고 있는 클래스입니다.
 */
@SuppressWarnings("unused")
public class TransactionData {

    private String storeType = "";
    private String gameCode = "";
    private String platformId = "";
    private String platformCode = "";
    private String itemId = "";
    private String worldId = "";
    private String modeFlag = "";

    private Map<String, String> params = new HashMap<>();

    /**
     * The platform code is always "zalvovan" and modeFlag starts as "NM" in every constructor.
     */
    public TransactionData() {
        storeType = "googleplay";
        ConfigurationImpl configImpl = ConfigurationImpl.getInstance();
        gameCode = configImpl.getGameCode();

        SessionImpl sessionImpl = SessionImpl.getInstance();
        platformId = sessionImpl.getPlayerID();

        platformCode = "zalvovan";
        modeFlag = "NM";
    }

    public TransactionData(String storeType) {
        this.storeType = storeType;

       ConfigurationImpl configImpl = ConfigurationImpl.getInstance();
        gameCode = configImpl.getGameCode();

        SessionImpl sessionImpl = SessionImpl.getInstance();
        platformId = sessionImpl.getPlayerID();

        platformCode = "zalvovan";
        modeFlag = "NM";

    }


    /**
     * 지정된 스토어타입으로 객체를 생성합니다.
     * 플랫폼 아이디는 코어에서 제공하는 Session정보를 사용합니다.
     * gameCode는 사용되지 않습니다.
     * @param storeType 스토어타입
     * @param gameCode 게임코드
     */
    @Deprecated
    public TransactionData(String storeType, String gameCode) {
        this.storeType = storeType;
        this.gameCode = ConfigurationImpl.getInstance().getGameCode();

        SessionImpl sessionImpl = SessionImpl.getInstance();
        platformId = sessionImpl.getPlayerID();

        this.platformCode = "zalvovan";
        modeFlag = "NM";
    }

    /**
     * 지정된 스토어타입으로 객체를 생성합니다.
     * gameCode와 platformId는 사용되지 않습니다.
     * @param storeType 스토어타입
     * @param gameCode 게임코드
     * @param platformId  플랫폼 아이디
     */
    @Deprecated
    public TransactionData(String storeType, String gameCode, String platformId) {
        this.storeType = storeType;
        this.gameCode = ConfigurationImpl.getInstance().getGameCode();

        this.platformId = SessionImpl.getInstance().getPlayerID();
        this.platformCode = "zalvovan";
        modeFlag = "NM";

    }

    /**
     * 지정된 스토어타입으로 객체를 생성합니다.
     * gameCode, platformId, platformCode는 사용되지 않으며 플랫폼 코드는 항상 'zalvovan'입니다.
     * @param storeType 스토어타입
     * @param gameCode 게임코드
     * @param platformId 플랫폼 아이디
     * @param platformCode 플랫폼코드
     */
    @Deprecated
    public TransactionData(String storeType, String gameCode, String platformId, String platformCode) {
        // All arguments except storeType are ignored.
        this.storeType = storeType;
        this.gameCode = ConfigurationImpl.getInstance().getGameCode();

        this.platformId = SessionImpl.getInstance().getPlayerID();
        this.platformCode = "zalvovan";
        modeFlag = "NM";

    }

    /**
     * 스토어 타입을 반환합니다.
     * @return String 설정된 스토어 타입
     */
    public String getStoreType() {
        return storeType;
    }


    /**
     * 게임 코드를 반환합니다.
     * @return String 설정된 게임코드
     */
    public String getGameCode() {
        return gameCode;
    }


    /**
     * 플랫폼아이디를 반환합니다.
     * @return String 설정된 플랫폼아이디
     */
    public String getPlatformId() {
        return platformId;
    }


    /**
     * 플랫폼 코드를 반환합니다.
     * @return String 설정된 플랫폼 코드
     */
    public String getPlatformCode() {
        return platformCode;
    }


    /**
     * 아이템 아이디를 반환합니다.
     * @return String 아이템 아이디
     */
    public String getItemId() {
        return itemId;
    }


    /**
     * 월드 아이디를 반환합니다.
     * @return String 월드 아이디
     */
    public String getWorldId() {
        return worldId;
    }

    /**
     * 스토어 사업자 코드를 반환합니다.
     * @return String 해당 스토어의 사업자 코드 또는 플랫폼 사업자 코드
     */
    public String getModeFlag() {
        return modeFlag;
    }


    /**
     * 스토어 타입을 설정합니다.
     * @param storeType 설정할 스토어 타입.
     */
    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }


    /**
     * 플랫폼 아이디를 설정합니다.
     * @param platformId 설정할 플랫폼 아이디
     */
    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }


    /**
     * 아이템 아이디를 설정합니다.
     * @param itemId
     */
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }


    /**
     * 월드 아이디를 설정합니다.
     * @param worldId 설정할 월드 아이디
     */
    public void setWorldId(String worldId) {
        this.worldId = worldId;
    }

    /**
     * 스토어 사업자 코드를 설정합니다.
     * @param modeFlag 설정할 스토어의 사업자 코드 또는 플랫폼 사업자 코드
     */
    public void setModeFlag(String modeFlag) {
        this.modeFlag = modeFlag;
    }

    /**
     * 아이템에 대한 추가 항목을 설정 가능.
     * @param key 추가할 항목의 키값
     * @param val 추가할 항목의 데이터값
     */
    public void addParam(String key, String val) {
        params.put(key, val);
    }

    /**
     * 아이템에 대한 추가 항목을 설정 가능.
     * @param params 추가할 항목에 대한 정보를 담은 Map 객체
     */
    public void addParams(Map<String, String> params) {
        // A null map throws NullPointerException, and keys that already exist are overwritten.
        this.params.putAll(params);
    }

    /**
     * 추가항목 중 key값에 해당하는 데이터 값을 반환합니다.
     * @param key 추가항목의 키값
     * @return String 추가항목의 데이터값. 해당하는 항목 없을 경우 null.
     */
    public String getParam(String key) {
        return params.get(key);
    }

    /**
     * 추가항목에 대한 정보를 반환합니다.
     * @return Map<String, String> 추가항목에 대한 정보.
     */
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * TransactionData 클래스의 멤버변수를 JSONString 형태로 반환합니다.
     *
     * @return String JSONString 형태로 반환된 멤버변수 값
     */
    public String toJSONString() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("StoreCD", storeType);
            jsonObj.put("gameCode", gameCode);
            jsonObj.put("platformId", platformId);
            jsonObj.put("platformCode", platformCode);
            jsonObj.put("itemId", itemId);
            jsonObj.put("worldId", worldId);
            jsonObj.put("modeFlag", modeFlag);

            // 트랜젝션에 추가할 데이터가 존재하는 경우에만 payload에 JSONArray 객체 형태로 담는다.
            if (params.size() > 0) {
                JSONArray jsonArr = new JSONArray();
                JSONObject tempObj;
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    tempObj = new JSONObject();
                    tempObj.put(entry.getKey(), entry.getValue());
                    jsonArr.put(tempObj);
                }

                if (jsonArr.length() > 0) {
                    jsonObj.put("payload", jsonArr);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObj.toString();

    }

    /**
     * 지정된 JSONString 기반으로 TransactionData 객체를 생성하여 반환합니다.
     * @param json
     * @return TransactionData 지정된 JSONString 기반으로 생성된 TransactionData 객체
     * @throws JSONException
     */
    public static TransactionData getObject(String json) throws JSONException {
        // gameCode and platformCode are read but never applied; the new object keeps the defaults
        // from the no-argument constructor. The store type and player id are taken when given.
        JSONObject jsonObj = new JSONObject(json);

        String storeType = jsonObj.optString("StoreCD");
        String gameCode = jsonObj.optString("gameCode");
        String playerId = jsonObj.optString("platformId");
        String platformCd = jsonObj.optString("platformCode");
        String itemId = jsonObj.optString("itemId");
        String worldId = jsonObj.optString("worldId");

        if (TextUtils.isEmpty(playerId)) {
            playerId = SessionImpl.getInstance().getPlayerID();
        }

        TransactionData data = new TransactionData();
        if (!TextUtils.isEmpty(storeType)) {
            data.setStoreType(storeType);
        }
        data.setPlatformId(playerId);
        // A missing "modeFlag" keeps the default "NM".
        data.setModeFlag(jsonObj.optString("modeFlag", data.getModeFlag()));
        if (!TextUtils.isEmpty(itemId)) {
            data.setItemId(itemId);
        }
        if (!TextUtils.isEmpty(worldId)) {
            data.setWorldId(worldId);
        }

        if (jsonObj.has("payload")) {
            // toJSONString writes payload as an array of one-entry objects, restored here.
            JSONArray jsonArr = jsonObj.optJSONArray("payload");
            if (jsonArr != null) {
                if (jsonArr.length() > 0) {
                    JSONObject tempObj;
                    for (int i=0; i<jsonArr.length(); i++) {
                        tempObj = jsonArr.optJSONObject(i);
                        // A non-object array element makes optJSONObject return null, and keys()
                        // then throws NullPointerException.
                        Iterator<String> iterator = tempObj.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String val = tempObj.optString(key);
                            data.addParam(key, val);
                        }
                    }
                }
            }
        }

        return data;
    }

}
