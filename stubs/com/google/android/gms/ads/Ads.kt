// Stand-in for the Google Mobile Ads banner (com.google.android.gms.ads), which is not served and
// is not rebuilt: only the members SecondActivity calls, and the banner shows nothing.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

/** An empty view in the banner's place; it loads and shows no ad. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""

    /**
     * This stub ignores the size, while the real AdView keeps it and returns it from getAdSize.
     */
    fun setAdSize(size: AdSize) {}

    fun loadAd(request: AdRequest) {}
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** A banner of the given width in dp, 50 dp high. */
        fun getCurrentOrientationBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
