/*
 * Resolves any media reference into its content, wrapped in a CreationResult.
 */
package me.quanebex.colorprism2.creation.api

interface IdeaMediaResolver {
    suspend fun resolve(reference: IdeaMediaReference): CreationResult<IdeaMediaContent>
}
