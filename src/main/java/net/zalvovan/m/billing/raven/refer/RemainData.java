package net.zalvovan.m.billing.raven.refer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;

/**
 * 미종결 영수증 정보 클래스.<br>
 * getRemainData 메소드로 획득한 Purchase 객체 리스트를 활용하여 게임서버로 전달한다.<br>
 */
@SuppressWarnings("unused")
public class RemainData {

    /**
     * Both values stay "" when the constructor gets a null or empty list.
     */
    private String storeType = "";
    private String applicationId = "";

    private List<Purchase> mPurchases = new ArrayList<>();

    /**
     * 지정된 영수증 리스트 중 첫 영수증과 같은 스토어 타입의 영수증만 모아 객체를 생성합니다.<br>
     * 어플리케이션 아이디가 없으면 컨텍스트의 패키지명을 사용합니다.
     * @param context RemainData 객체를 생성하고자 하는 컨텍스트
     * @param purchases 대상 영수증 리스트
     */
    public RemainData(Context context, List<Purchase> purchases) {
        sortByStoreType(context, purchases);
    }

    /**
     * RemainData의 스토어 타입을 반환합니다.
     * @return String 스토어 타입
     */
    public String getStoreType() {
        return storeType;
    }

    /**
     * RemainData의 어플리케이션 아이디를 반환합니다.
     * @return String 어플리케이션 아이디
     */
    public String getApplicationId() {
        return applicationId;
    }

    /**
     * Purchase 객체의 리스트를 반환합니다. 조회된 미종결 영수증만큼의 Purchase 리스트 입니다.
     * @return List<Purchase> 미종결 영수증 리스트
     */
    public List<Purchase> getRemainData() {
        return mPurchases;
    }

    /**
     * Keeps only the purchases whose store type matches the first purchase's type, compared
     * case-insensitively. The first item's blank store type defaults to "googleplay" and its blank
     * application ID to the package name.
     */
    private void sortByStoreType(Context context, List<Purchase> purchases) {

        if (purchases != null && purchases.size() > 0) {
            storeType = purchases.get(0).getStoreType();
            applicationId = purchases.get(0).getApplicationId();

            if (storeType==null || storeType.length()<=0) {
                storeType = "googleplay";
            }

            if (applicationId==null || applicationId.length()<=0) {
                applicationId = context.getPackageName();
            }

            for (int i=0; i<purchases.size(); i++) {

                // Calls equalsIgnoreCase on each purchase's own store type, so a purchase with a
                // null store type throws NullPointerException here.
                if (purchases.get(i).getStoreType().equalsIgnoreCase(storeType)) {
                    mPurchases.add(purchases.get(i));
                }
            }
        }

    }

}
