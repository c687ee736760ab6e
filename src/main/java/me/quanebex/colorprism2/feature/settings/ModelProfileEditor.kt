/*
 * Holds the editing state for one model profile role in a state flow and drives it through the
 * repository. Load fetches the profile, edit replaces the form, save writes the form as a patch,
 * and test checks the saved profile. A busy flag makes calls during an in-flight operation be
 * ignored. Save and test do nothing until a profile has loaded.
 */
package me.quanebex.colorprism2.feature.settings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.ModelProfileRepository
import me.quanebex.colorprism2.creation.api.ModelProfileRole

class ModelProfileEditor(
    private val repository: ModelProfileRepository,
) {
    /**
     * This is the only writer of the state; observers read it through the read-only view below.
     */
    private val mutable = MutableStateFlow(ModelProfileEditorState())
    val state: StateFlow<ModelProfileEditorState> = mutable.asStateFlow()

    fun edit(form: ModelProfileForm) {
        if (!mutable.value.busy) {
            mutable.value = mutable.value.copy(form = form, message = null)
        }
    }

    suspend fun load(role: ModelProfileRole) {
        if (mutable.value.busy) return
        // Starts from a fresh state, which drops the previous role's profile, form and message
        // before the fetch. On failure the profile stays null, which keeps save and test disabled.
        mutable.value = ModelProfileEditorState(
            role = role,
            busy = true,
        )
        when (val result = repository.get(role)) {
            is CreationResult.Success -> mutable.value = mutable.value.copy(
                profile = result.value,
                busy = false,
            )

            is CreationResult.Failure -> mutable.value = mutable.value.copy(
                busy = false,
                message = message(result.reason),
            )
        }
    }

    suspend fun save() {
        val state = mutable.value
        if (state.busy || state.profile == null) return
        // toPatch reports an invalid form by throwing, and its message is shown. It reports an
        // empty form by returning null. Neither case reaches the repository.
        val patch = try {
            state.form.toPatch()
        } catch (e: IllegalArgumentException) {
            mutable.value = state.copy(message = e.message)
            return
        } ?: run {
            mutable.value = state.copy(message = "未填写新配置，继续使用当前配置")
            return
        }

        mutable.value = state.copy(busy = true, message = null)
        // Both outcomes copy the state captured before busy was set, which clears busy again.
        // Success empties the form; failure keeps the user's input.
        when (val result = repository.patch(state.role, patch)) {
            is CreationResult.Success -> mutable.value = state.copy(
                profile = result.value,
                form = ModelProfileForm(),
                message = "已保存，仅本设备后续任务生效",
            )

            is CreationResult.Failure ->
                mutable.value = state.copy(message = message(result.reason))
        }
    }

    suspend fun test() {
        val state = mutable.value
        if (state.busy || state.profile == null) return
        // An invalid form also counts as unsaved changes.
        val hasPatch = try {
            state.form.toPatch() != null
        } catch (e: IllegalArgumentException) {
            true
        }
        // Only the stored profile is tested, so any pending edit blocks the test.
        if (hasPatch) {
            mutable.value = state.copy(message = "请先保存修改，再测试已保存配置")
            return
        }

        mutable.value = state.copy(busy = true, message = "正在测试已保存配置…")
        // The test outcome, success or failure, is shown through the message field. An error code is
        // appended when present.
        when (val result = repository.test(state.role)) {
            is CreationResult.Success -> mutable.value = state.copy(
                message = "${result.value.message}" +
                    (result.value.errorCode?.let { "（$it）" } ?: ""),
            )

            is CreationResult.Failure ->
                mutable.value = state.copy(message = message(result.reason))
        }
    }

    /**
     * Maps each failure kind to a message. It appends the conflict or rejection code, or the
     * request id when an unknown failure has one.
     */
    private fun message(reason: CreationFailure): String = when (reason) {
        CreationFailure.Offline -> "网络连接异常或服务暂不可用，请保留输入后重试"
        CreationFailure.AuthenticationRequired ->
            "设备身份暂未就绪，请稍后重新加载"
        CreationFailure.IdentityRevoked ->
            "设备身份已失效，请检查应用连接状态"
        is CreationFailure.Conflict ->
            "配置状态已变化，请重新加载（${reason.code}）"
        is CreationFailure.Rejected ->
            "配置请求被拒绝，请检查地址、模型名和参数（${reason.code}）"
        is CreationFailure.Unknown ->
            "服务返回的配置无法读取，请重试" +
                (reason.requestId?.let { "（$it）" } ?: "")
    }
}
