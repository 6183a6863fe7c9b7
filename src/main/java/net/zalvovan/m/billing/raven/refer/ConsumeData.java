/*
 * Turns a server reply to a consume or confirmation consume into a result code, per-transaction
 * Result entries and Purchase objects built from them. The constructor does all the parsing.
 * parseResponse reads the top-level resCode, then getResultData reads the "results" array. Which
 * entries become purchases depends on that code and on the isPurchase flag. getObject unwraps an
 * outer JSON holding both the flag and the raw reply, and parse failures become negative result
 * codes.
 */
package net.zalvovan.m.billing.raven.refer;

import android.text.TextUtils;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 소비 응답 결과
 */
public class ConsumeData {
	public static final String TAG = "ConsumeData";

	private boolean isPurchase;
	/**
	 * Holds resCode, or -1 when resCode is absent, -9000 for an empty reply, -9999 for unparsable
	 * JSON, or -999 when the results array can't be read.
	 */
	private int result = -1;
	private List<Purchase> mPurchases = null;
	private List<Result> mResults = null;

	/**
	 * 소비 응답 결과 클래스
	 * @param isPurchase	소비 / 확인소비
	 * @param response		성공 응답 문자열
	 */
	public ConsumeData(boolean isPurchase, String response) {
		Log.d(TAG, "isPurchase : " + isPurchase + "\nserverResponse : " + response);
		mPurchases = new ArrayList<Purchase>();
		mResults = new ArrayList<Result>();

		this.isPurchase = isPurchase;

		parseResponse(response);
	}

	public int getResult() {
		return this.result;
	}

	public boolean isPurchase() {
		return this.isPurchase;
	}

	public List<Purchase> getConsumeData() {
		return mPurchases;
	}

	public List<Result> getResults() {
		return mResults;
	}

	/**
	 * 거래 완료 정보 Set<br/>
	 *     - 결과 클래스의 거래 완료 정보를 갱신해야하는 상황이 있음
	 * @param purchaseList
	 */
	public void setConsumeData(List<Purchase> purchaseList) {
		// Clears and refills the existing list instead of replacing it, so a list returned earlier
		// by getConsumeData shows the new contents.
		this.mPurchases.clear();
		this.mPurchases.addAll(purchaseList);
	}

	/**
	 * 거래 결과 데이터 파싱
	 * @param recvStr	서버 응답 전체 문자열
	 */
	private void parseResponse(String recvStr) {
		// A null reply and "" both count as empty; they give -9000 and leave both lists empty.
		if (TextUtils.isEmpty(recvStr) == true) {
			result = -9000;
		} else {
			// 응답 결과 문자열 오류 상태 체크
			try {
				result = getResultCode(recvStr);
				if (result == 0) {
					List<Result> lstResult = getResultData(recvStr);
					if (lstResult.size() > 0) {
						// Every entry goes into mResults, but only the listed codes, or any code
						// when isPurchase is false, also make a Purchase. With isPurchase true,
						// entries with results 2 and 500 give two Results and one Purchase.
						for (Result r : lstResult) {
							// result가 0 | 2 | 8 | 800 ~ 810 아니지만 확인소비의 경우 구매완료 정보를 전달 해야하므로
							if (r.result == 0
									|| r.result == 2
									|| r.result == 8
									|| (r.result >= 800
										&& r.result <= 810)
									|| isPurchase == false) {
								PurchaseImpl purchase = new PurchaseImpl();
								purchase.setTransactionId(r.transactionId);
								purchase.setPaymentState(r.paymentState);
								mPurchases.add(purchase);
							}
							mResults.add(r);
						}
					}
				} else if ((result != 0) && (isPurchase == false)) {
					List<Result> lstResult = getResultData(recvStr);
					if (lstResult.size() > 0) {
						for (Result r : lstResult) {
							PurchaseImpl purchase = new PurchaseImpl();
							purchase.setTransactionId(r.transactionId);
							purchase.setPaymentState(r.paymentState);
							mPurchases.add(purchase);
							mResults.add(r);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = -9999;
			}
		}
	}

	private List<Result> getResultData(String recvStr) {
		List<Result> lstResult = new ArrayList<ConsumeData.Result>();
		try {
			JSONObject jObj = new JSONObject(recvStr);
			JSONArray jArray = jObj.getJSONArray("results");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject j = jArray.getJSONObject(i);
				long transactionId = 0;
				// originTransactionId takes precedence over transactionId when both are present; a
				// missing or non-numeric id becomes 0.
				if (j.has("originTransactionId")) {
					try {
						transactionId = Long.parseLong(j.optString("originTransactionId", "0"));
					} catch (NumberFormatException e) {
						transactionId = 0;
						e.printStackTrace();
					}
				} else if (j.has("transactionId")) {
					try {
						transactionId = Long.parseLong(j.optString("transactionId", "0"));
					} catch (NumberFormatException e) {
						transactionId = 0;
						e.printStackTrace();
					}
				}
                int result = j.optInt("result", -1);
                String expiryDatetime = j.optString("expiryTimeMillis", "0");
                int paymentState = j.optInt("paymentState", -1);
				Result r = new Result(transactionId, result, expiryDatetime, paymentState);
                // originalTransactionId is a different key from originTransactionId above and is
                // stored on its own field, defaulting to 0.
                r.originalTransactionId = 0;
                try {
                    r.originalTransactionId = Long.parseLong(j.optString("originalTransactionId", "0"));
                } catch (NumberFormatException e) {
                    r.originalTransactionId = 0;
                    e.printStackTrace();
                }
				lstResult.add(r);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = -999;
		}
		return lstResult;
	}

	/**
	 * 응답 결과 코드 파싱
	 * @param recvStr
	 * @return
	 * @throws JSONException
	 */
	private int getResultCode(String recvStr) throws JSONException {
		// Returns -1 when the reply has no resCode; invalid JSON throws to parseResponse, which
		// records -9999.
		int resCode = -1;
		if (recvStr != null || recvStr.length() > 0) {
			JSONObject jObject = new JSONObject(recvStr);
			if (jObject.has("resCode")) {
				resCode = jObject.optInt("resCode", -1);
			}
		}
		return resCode;
	}

	/**
	 * JSONObject -> ConsumeData 객체로 파싱
	 * @param json
	 * @return
	 * @throws JSONException
	 */
	public static ConsumeData getObject(String json) throws JSONException {
		ConsumeData res = null;
		JSONObject jObj = new JSONObject(json);
		// A missing isPurchased reads as false, so the reply is handled as a confirmation consume;
		// a missing serverResponse reads as "" and gives -9000.
		boolean isPurchase = jObj.optBoolean("isPurchased");
		String recvStr = jObj.optString("serverResponse");
		res = new ConsumeData(isPurchase, recvStr);
		return res;
	}

	/**
	 * A non-static inner class, so each Result is tied to the ConsumeData instance that parsed it.
	 */
	public class Result {
		public long transactionId = 0;
        public long originalTransactionId = 0;
		public int result = -1;
		public String expiryDatetime = "0";
        public int paymentState = -1;

		public Result(long transactionId, int result, String expiryDatetime, int paymentState) {
			this.transactionId = transactionId;
			this.result = result;
			this.expiryDatetime = expiryDatetime;
            this.paymentState = paymentState;
		}
	}
}
