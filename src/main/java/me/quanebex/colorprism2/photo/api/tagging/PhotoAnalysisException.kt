/*
 * Analysis failure that carries a failureCode string, which is also its message.
 */
package me.quanebex.colorprism2.photo.api.tagging

class PhotoAnalysisException(val failureCode: String) : Exception(failureCode)
