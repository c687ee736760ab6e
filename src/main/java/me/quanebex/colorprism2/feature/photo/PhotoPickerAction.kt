/*
 * Builds a callback that reopens the system picker for images and videos to replace one asset. It
 * records which asset is being reselected and shows an error message when no picker is available.
 */
package me.quanebex.colorprism2.feature.photo

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.LocalAssetId

fun photoPickerAction(
    asset: LocalAsset,
    singlePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickerError: MutableState<String?>,
    reselectingAsset: MutableState<LocalAssetId?>,
): () -> Unit = {
    pickerError.value = null
    reselectingAsset.value = asset.id
    try {
        // The earlier lines clear the old error and set reselectingAsset before the launch, so the
        // asset id is already in place when the picker result comes back.
        singlePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
    } catch (_: ActivityNotFoundException) {
        // No activity can handle the request, so the reselection mark is cleared and a fixed
        // user-facing error message is shown instead.
        reselectingAsset.value = null
        pickerError.value = "系统素材选择器不可用，请检查系统相册应用"
    }
}
