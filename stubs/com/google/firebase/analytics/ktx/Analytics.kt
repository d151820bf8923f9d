/*
 * Stand-in for the Firebase Analytics KTX extensions (com.google.firebase:firebase-analytics-ktx):
 * Firebase.analytics and FirebaseAnalytics.logEvent(name) { param(..) }. The KTX artifact is not
 * served beside this project's Firebase stack, so it is not used. Both hand on to the real
 * FirebaseAnalytics (firebase-analytics), which needs the default FirebaseApp to be initialised.
 */
package com.google.firebase.analytics.ktx

import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.getInstance(FirebaseApp.getInstance().applicationContext)

fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) {
    logEvent(name, ParametersBuilder().apply(block).bundle)
}

class ParametersBuilder {
    val bundle = Bundle()

    fun param(key: String, value: String) {
        bundle.putString(key, value)
    }
}
