/*
 * Abstract Room database that exposes the composer draft DAO.
 */
package me.quanebex.colorprism2.creation.core.composer

import androidx.room.RoomDatabase

abstract class ComposerDraftDatabase : RoomDatabase() {
    abstract fun dao(): ComposerDraftDao
}
