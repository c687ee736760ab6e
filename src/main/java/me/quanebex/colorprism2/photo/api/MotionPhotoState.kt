package me.quanebex.colorprism2.photo.api

/** 动态照片导入状态。 */
enum class MotionPhotoState {
    /** 非动态照片（普通静态媒体）。 */
    NOT_MOTION_PHOTO,
    /** 动态照片视频可用。 */
    DYNAMIC_READY,
    /** 已降级为静态图，需用户复核是否接受。 */
    STATIC_FALLBACK_REVIEW_REQUIRED,
    /** 用户已接受降级静态。 */
    STATIC_FALLBACK_ACCEPTED,
    /** 视频派生失败，可重试。 */
    DYNAMIC_DERIVATION_FAILED_RETRYABLE,
}
