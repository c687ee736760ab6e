// Stand-in for the device's image decoder where Robolectric's legacy graphics leave it out: the
// sampled size that ImageDecoder.setTargetSampleSize asks for (the decoding itself stays with
// Robolectric's ShadowImageDecoder). Tests that import images list it in @Config(shadows).
package me.quanebex.colorprism2.stubs.graphics

import android.graphics.ImageDecoder
import android.os.Build
import android.util.Size
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageDecoder
import org.robolectric.util.ReflectionHelpers

@Implements(value = ImageDecoder::class, isInAndroidSdk = false, minSdk = Build.VERSION_CODES.P)
class StubImageDecoderShadow : ShadowImageDecoder() {
    @RealObject
    private lateinit var decoder: ImageDecoder

    /** The header's size divided by the sample size, rounded up, as the platform decoder gives. */
    @Implementation
    protected fun getSampledSize(sampleSize: Int): Size {
        require(sampleSize > 0) { "sampleSize must be positive" }
        val width: Int = ReflectionHelpers.getField(decoder, "mWidth")
        val height: Int = ReflectionHelpers.getField(decoder, "mHeight")
        return Size((width + sampleSize - 1) / sampleSize, (height + sampleSize - 1) / sampleSize)
    }
}
