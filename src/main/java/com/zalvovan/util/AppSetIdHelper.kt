package com.zalvovan.util

import android.content.Context
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdClient

object AppSetIdHelper {

    interface Callback {
        fun onReceived(appSetId: String)
    }

    /**
     * appsetId를 얻어오는 함수
     * 얻어온 appSetId를 [Callback]을 실행하면서 인자로 전달.
     *
     * @param callback appSetId를 전달할 Callback
     */
    fun getId(context: Context, callback: Callback?) {
        val client: AppSetIdClient = AppSet.getClient(context)
        // The ID arrives asynchronously through a Task, not as a return value.
        val task = client.appSetIdInfo
        // Only success is handled; if the task fails, the callback never runs.
        task.addOnSuccessListener { info -> callback?.onReceived(info.id) }
    }
}
