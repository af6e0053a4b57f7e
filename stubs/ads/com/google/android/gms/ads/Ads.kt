// Stand-in for the mobile ads SDK (com.google.android.gms.ads), which no registry here serves:
// the members the app calls, and nothing is fetched or shown. An AdView is a plain View that
// keeps the banner's place in the layout.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    fun initialize(context: Context) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    fun loadAd(request: AdRequest) {}
}

class LoadAdError
