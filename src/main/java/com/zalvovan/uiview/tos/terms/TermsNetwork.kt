package com.zalvovan.uiview.tos.terms

import org.json.JSONArray
import org.json.JSONObject

/** The terms requests the managers make; each answer is a TermsResult read by the converters. */
internal object TermsNetwork : ITermsNetwork by TermsNetworkImpl() {

    /**
     * json keeps the whole answer alongside the parsed resultData.
     */
    class TermsResult<T>(val json: JSONObject, val resultCode: Int, val resultMessage: String, val resultData: T)

    object Converters {
        val CONVERTER_TERMS_DATA = TermsDataConverter
        val CONVERTER_TERMS_DATA_LIST = TermsDataListConverter
        val CONVERTER_AGREEMENT_MAP = AgreementMapConverter

        /** The "resultData" object of a single terms answer, or empty terms without one. */
        fun parseTermsData(json: JSONObject): TermsData =
                json.optJSONObject("resultData")?.let { TermsData(it) } ?: TermsData()

        /** The "resultData" array; the list stays mutable, since invalid terms are removed from it. */
        fun parseTermsDataList(json: JSONObject): ArrayList<TermsData> {
            val list = ArrayList<TermsData>()
            // A missing array gives an empty list, and entries that are not objects are skipped.
            val array = json.optJSONArray("resultData") ?: JSONArray()
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { list.add(TermsData(it)) }
            }
            return list
        }

        /** "agreementList" entries {type, agreementFlag}; "Y" is agreed. */
        fun parseAgreementMap(json: JSONObject): Map<String, Boolean> {
            val map = HashMap<String, Boolean>()
            val array = json.optJSONArray("agreementList") ?: JSONArray()
            for (i in 0 until array.length()) {
                // A later entry of the same type replaces an earlier one; any flag other than "Y"
                // or "y" reads as not agreed.
                val item = array.optJSONObject(i) ?: continue
                map[item.optString("type")] = item.optString("agreementFlag").equals("Y", true)
            }
            return map
        }
    }
}
