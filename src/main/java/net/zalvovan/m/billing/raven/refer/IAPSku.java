/*
 * Holds one store product's catalog data and converts it between its fields and a server JSON form
 * with upper-case keys. A product is built empty, copied from another product, or parsed by the
 * JSONObject constructor, which also derives the item type, the display amount and the reward
 * list. Two serializers write it out in different shapes. The instance getJSONObject URL-encodes
 * the currency symbol and display amount and adds PRODUCT_TYPE_CD; the static one writes raw
 * values plus SOURCE and REWARD_ITEM. Both write subscription fields only when the kind type is
 * "P" in any case.
 */
package net.zalvovan.m.billing.raven.refer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sku Class
 */
public class IAPSku {
	private String itemId = "";
	private String productId = "";
	private String amount = "";
	private String currencyCd = "";
	private String currencySymbol = "";
	private String dispAmount = "";
	private String dispName = "";
	private String dispNote = "";
	private String dsntRate = "";
	private String imgUrl = "";
	/**
	 * These defaults are kept when the source JSON lacks the key, so a parsed product counts as
	 * "zalvovan" and kind "D".
	 */
	private String source = "zalvovan";
	private String itemType = "";
	private String kindType = "D";
	private String subscriptionPeriod = "";
	private String freeTrialPeriod = "";
	private String dispIntroductoryAmount = "";
	private String introductoryAmount = "";
	private String introductoryPriceCycles = "";
	private String introductoryPricePeriod = "";
	private String subscriptionGroupId = "";
	private String subscriptionGroupName = "";
	/**
	 * Stays 0 when KIND_TYPE or SUBSCRIPTION_GROUP_LEVEL is absent from the parsed JSON.
	 */
	private int    subscriptionGroupLevel = 0;
	private String subscriptionUpgradeOption = "";
	private String subscriptionDowngradeOption = "";

	/**
	 * Never null in the shown constructors, which either keep this empty list or take another
	 * instance's list.
	 */
	private List<Reward> rewards = new ArrayList<Reward>();

	public IAPSku() { }

	public IAPSku(IAPSku sku) {
		itemId = sku.getItemId();
		productId = sku.getProductId();
		amount = sku.getAmount();
		currencyCd = sku.getCurrencyCd();
		currencySymbol = sku.getCurrencySymbol();
		dispAmount = sku.getDispAmount();
		dispName = sku.getDispName();
		dispNote = sku.getDispNote();
		dsntRate = sku.getDsntRate();
		imgUrl = sku.getImgUrl();
		// The reward list is shared, not copied, so adding a Reward through either instance's
		// getRewards changes both; the other fields are immutable strings or an int.
		rewards = sku.getRewards();
		source = sku.getSource();
		itemType = sku.getItemType();
		kindType = sku.getKindType();
		subscriptionPeriod = sku.getSubscriptionPeriod();
		freeTrialPeriod = sku.getFreeTrialPeriod();
		dispIntroductoryAmount = sku.getDispIntroductoryAmount();
		introductoryAmount = sku.getIntroductoryAmount();
		introductoryPriceCycles = sku.getIntroductoryPriceCycles();
		introductoryPricePeriod = sku.getIntroductoryPricePeriod();
		subscriptionGroupId   = sku.getSubscriptionGroupId();
		subscriptionGroupName = sku.getSubscriptionGroupName();
		subscriptionGroupLevel = sku.getSubscriptionGroupLevel();
		subscriptionUpgradeOption = sku.getSubscriptionUpgradeOption();
		subscriptionDowngradeOption = sku.getSubscriptionDowngradeOption();
	}

	public IAPSku(JSONObject jObj) {
		// optString returns "" for a missing key, so absent fields become empty strings rather
		// than null.
		this.itemId = jObj.optString("PRODUCT_NO");
		this.productId = jObj.optString("STORE_PRODUCT_NO");
		this.dispName = jObj.optString("PRODUCT_NAME");
		this.dispNote = jObj.optString("PRODUCT_NOTE");
		this.amount = jObj.optString("AMOUNT");
		this.currencyCd = jObj.optString("CURRENCY_CD");
		this.currencySymbol = jObj.optString("CURRENCY_SYMBOL");
		this.dsntRate = jObj.optString("DISCOUNT_RATE");
		this.imgUrl = jObj.optString("IMG_URL");
		JSONArray jArr = jObj.optJSONArray("REWARD_ITEM");
		getRewardData(jArr);
		// When PRODUCT_TYPE_CD is present, "SSP" in any case or exactly "subs" maps to "subs" and
		// any other value maps to "inapp"; without the key, itemType stays "". For example, "ssp"
		// gives "subs" but "SUBS" gives "inapp".
		if (jObj.has("PRODUCT_TYPE_CD")) {
			String productType = jObj.optString("PRODUCT_TYPE_CD");
			if (productType.equalsIgnoreCase("SSP") || productType.equals("subs")) {
				this.itemType = "subs";
			} else {
				this.itemType = "inapp";
			}
		}
		// Computed once from symbol and amount, e.g. "$" and "0.99" give "$0.99". Later setAmount
		// or setCurrencySymbol calls leave it unchanged, so setDispAmount is needed to keep it in
		// step.
		this.dispAmount = this.currencySymbol + this.amount;
		// Subscription fields are read only when KIND_TYPE is present.
		if (jObj.has("KIND_TYPE")) {
			this.kindType = jObj.optString("KIND_TYPE", "D");
			this.subscriptionGroupId      = jObj.optString("SUBSCRIPTION_GROUP_ID");
			this.subscriptionGroupName    = jObj.optString("SUBSCRIPTION_GROUP_NAME");
			this.subscriptionGroupLevel   = jObj.optInt("SUBSCRIPTION_GROUP_LEVEL");
			this.subscriptionUpgradeOption = jObj.optString("UPGRADE_TYPE");
			this.subscriptionDowngradeOption = jObj.optString("DOWNGRADE_TYPE");
			this.freeTrialPeriod = jObj.optString("FREE_TRIAL_PERIOD");
			this.introductoryPricePeriod = jObj.optString("INTRO_PERIOD");
		}
	}

	/**
	 * getter / setter
	 */
	public String getItemId() {
		return itemId;
	}

	public String getProductId() {
		return productId;
	}

	public String getAmount() {
		return amount;
	}

	public String getCurrencyCd() {
		return currencyCd;
	}

	public String getCurrencySymbol() {
		return currencySymbol;
	}

	public String getDispName() {
		return dispName;
	}

	public String getDispNote() {
		return dispNote;
	}

	public String getDsntRate() {
		return dsntRate;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getSource() {
		return source;
	}

	public List<Reward> getRewards() {
		return rewards;
	}

	public String getDispAmount() {
		return dispAmount;
	}

	public String getKindType() {
		return kindType;
	}

	public String getSubscriptionPeriod() {
		return subscriptionPeriod;
	}

	public String getFreeTrialPeriod() {
		return freeTrialPeriod;
	}

	public String getDispIntroductoryAmount() {
		return dispIntroductoryAmount;
	}

	public String getIntroductoryAmount() {
		return introductoryAmount;
	}

	public String getIntroductoryPriceCycles() {
		return introductoryPriceCycles;
	}

	public String getIntroductoryPricePeriod() {
		return introductoryPricePeriod;
	}

	public String getSubscriptionGroupId() {
		return subscriptionGroupId;
	}

	public String getSubscriptionGroupName() {
		return subscriptionGroupName;
	}

	public int getSubscriptionGroupLevel() {
		return subscriptionGroupLevel;
	}

	public String getSubscriptionUpgradeOption() {
		return subscriptionUpgradeOption;
	}

	public String getSubscriptionDowngradeOption() {
		return subscriptionDowngradeOption;
	}

	/**
	 * A null array leaves rewards empty. An element that is not an object is skipped and the loop
	 * continues, and a missing ITEMID or ITEMNAME becomes "".
	 */
	private void getRewardData(JSONArray jArr) {
		if (jArr != null) {
			for (int i = 0; i < jArr.length(); i++) {
				try {
					JSONObject j = jArr.getJSONObject(i);
					Reward r = new Reward(j.optString("ITEMID")
							, j.optString("ITEMNAME"));
					rewards.add(r);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public void setDispName(String dispName) {
		this.dispName = dispName;
	}
	public void setDispNote(String dispNote) {
		this.dispNote = dispNote;
	}
	public void setCurrencyCd(String currencyCd) {
		this.currencyCd = currencyCd;
	}
	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public void setDispAmount(String dispAmount) {
		this.dispAmount = dispAmount;
	}
	public void setDsntRate(String dsntRate) {
		this.dsntRate = dsntRate;
	}
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	public void setSource(String source) {
		this.source = source;
	}

	public void setFreeTrialPeriod(String freeTrialPeriod) {
		this.freeTrialPeriod = freeTrialPeriod;
	}

	public void setDispIntroductoryAmount(String dispIntroductoryAmount) {
		this.dispIntroductoryAmount = dispIntroductoryAmount;
	}

	public void setIntroductoryAmount(String introductoryAmount) {
		this.introductoryAmount = introductoryAmount;
	}

	public void setIntroductoryPriceCycles(String introductoryPriceCycles) {
		this.introductoryPriceCycles = introductoryPriceCycles;
	}

	public void setIntroductoryPricePeriod(String introductoryPricePeriod) {
		this.introductoryPricePeriod = introductoryPricePeriod;
	}

	public void setSubscriptionPeriod(String subscriptionPeriod) { this.subscriptionPeriod = subscriptionPeriod; }

	/**
	 * CURRENCY_SYMBOL and DISP_AMOUNT are URL-encoded as UTF-8, so "$0.99" is written as
	 * "%240.99"; SOURCE and REWARD_ITEM are left out. Parsing this output back with the JSON
	 * constructor puts the encoded "%24" into currencySymbol and dispAmount.
	 */
	public JSONObject getJSONObject() throws JSONException,
			UnsupportedEncodingException {
		JSONObject res = new JSONObject();
		res.put("PRODUCT_NO", itemId);
		res.put("STORE_PRODUCT_NO", productId);
		res.put("AMOUNT", amount);
		res.put("CURRENCY_CD", currencyCd);
		res.put("CURRENCY_SYMBOL",
				URLEncoder.encode(currencySymbol, "UTF-8"));
		res.put("DISP_AMOUNT", URLEncoder.encode(dispAmount, "UTF-8"));
		res.put("PRODUCT_NAME", dispName);
		res.put("PRODUCT_NOTE", dispNote);
		res.put("DISCOUNT_RATE", dsntRate);
		res.put("IMG_URL", imgUrl);
		res.put("PRODUCT_TYPE_CD", itemType);

		res.put("KIND_TYPE", kindType);

		// Because of equalsIgnoreCase, "p" also writes the subscription block. SUBSCRIPTION_PERIOD
		// and INTRO_CYCLES are written here, although the JSON constructor does not read them.
		if (kindType.equalsIgnoreCase("P")) {
			res.put("SUBSCRIPTION_GROUP_NAME", subscriptionGroupName);
			res.put("SUBSCRIPTION_GROUP_ID"  , subscriptionGroupId);
			res.put("SUBSCRIPTION_GROUP_LEVEL", subscriptionGroupLevel);
			res.put("UPGRADE_TYPE"           , subscriptionUpgradeOption);
			res.put("DOWNGRADE_TYPE"         , subscriptionDowngradeOption);
			res.put("SUBSCRIPTION_PERIOD"    , subscriptionPeriod);
			res.put("FREE_TRIAL_PERIOD"      , freeTrialPeriod);
			res.put("DISP_INTRODUCTORY_AMOUNT", dispIntroductoryAmount);
			res.put("INTRODUCTORY_AMOUNT"    , introductoryAmount);
			res.put("INTRO_CYCLES"           , introductoryPriceCycles);
			res.put("INTRO_PERIOD"           , introductoryPricePeriod);
		}

		return res;
	}

	/**
	 * Writes raw, unencoded values and includes SOURCE and REWARD_ITEM but not PRODUCT_TYPE_CD. An
	 * object rebuilt from this output by the JSON constructor gets itemType "" and keeps source
	 * "zalvovan", since SOURCE is never read.
	 */
	public static JSONObject getJSONObject(IAPSku sku) throws JSONException {
		JSONObject res = new JSONObject();
		res.put("PRODUCT_NO", sku.getItemId());
		res.put("STORE_PRODUCT_NO", sku.getProductId());
		res.put("AMOUNT", sku.getAmount());
		res.put("CURRENCY_CD", sku.getCurrencyCd());
		res.put("CURRENCY_SYMBOL", sku.getCurrencySymbol());
		res.put("DISP_AMOUNT", sku.getDispAmount());
		res.put("PRODUCT_NAME", sku.getDispName());
		res.put("PRODUCT_NOTE", sku.getDispNote());
		res.put("IMG_URL", sku.getImgUrl());
		res.put("DISCOUNT_RATE", sku.getDsntRate());
		res.put("SOURCE", sku.getSource());
		res.put("KIND_TYPE", sku.getKindType());
		if (sku.getKindType().equalsIgnoreCase("P")) {
			res.put("SUBSCRIPTION_GROUP_NAME"   , sku.getSubscriptionGroupName());
			res.put("SUBSCRIPTION_GROUP_ID"     , sku.getSubscriptionGroupId());
			res.put("SUBSCRIPTION_GROUP_LEVEL"  , sku.getSubscriptionGroupLevel());
			res.put("UPGRADE_TYPE"              , sku.getSubscriptionUpgradeOption());
			res.put("DOWNGRADE_TYPE"            , sku.getSubscriptionDowngradeOption());
			res.put("SUBSCRIPTION_PERIOD"       , sku.getSubscriptionPeriod());
			res.put("FREE_TRIAL_PERIOD"         , sku.getFreeTrialPeriod());
			res.put("DISP_INTRODUCTORY_AMOUNT"  , sku.getDispIntroductoryAmount());
			res.put("INTRODUCTORY_AMOUNT"       , sku.getIntroductoryAmount());
			res.put("INTRO_CYCLES"              , sku.getIntroductoryPriceCycles());
			res.put("INTRO_PERIOD"              , sku.getIntroductoryPricePeriod());
		}

		// An empty reward list is still written as an empty REWARD_ITEM array, which the
		// constructor reads back as no rewards.
		JSONArray jArr = new JSONArray();
		for (Reward r : sku.getRewards()) {
			jArr.put(r.getJSONObject());
		}
		res.put("REWARD_ITEM", jArr);
		return res;
	}

	/**
	 * A non-static inner class, so each Reward holds a reference to the IAPSku that created it.
	 */
	public class Reward {
		private String itemId;
		private String itemName;

		public Reward(String itemId, String itemName) {
			this.itemId = itemId;
			this.itemName = itemName;
		}

		public String getItemId() {
			return this.itemId;
		}

		public String getItemName() {
			return this.itemName;
		}

		/**
		 * A JSONException from put is printed and swallowed, so the caller always gets an object,
		 * though it may lack either key.
		 */
		public JSONObject getJSONObject() {
			JSONObject res = new JSONObject();
			try {
				res.put("ITEMID", itemId);
				res.put("ITEMNAME", itemName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return res;
		}
	}
}
