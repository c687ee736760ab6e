/*
 * Name, folder and owner read from one MediaStore row, compared exactly with expected values; a
 * null field never equals a non-null expectation.
 */
package me.quanebex.colorprism2.creation.core.export

internal data class MediaStoreTargetIdentity(
    val ownerPackageName: String?,
    val displayName: String?,
    val relativePath: String?,
) {
    fun matches(
        expectedOwnerPackageName: String,
        expectedDisplayName: String,
        expectedRelativePath: String,
    ): Boolean = ownerPackageName == expectedOwnerPackageName &&
        displayName == expectedDisplayName &&
        relativePath == expectedRelativePath
}
