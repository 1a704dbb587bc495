/*
 * Tests DatabaseHandler's two local tables, blocked contacts and searched numbers. Each goes
 * through add, list, count, update and delete, and each table shows only its own rows.
 */
package net.dalrolix.world.numberbook

import net.dalrolix.world.numberbook.activities.ui.sqllite.DatabaseHandler
import net.dalrolix.world.numberbook.activities.ui.sqllite.UserModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    @Test
    fun blockedAndSearchedTablesAddListCountUpdateAndDelete() {
        val db = DatabaseHandler(RuntimeEnvironment.getApplication())
        fun List<UserModel>.rows() = map { "${it.name} ${it.phoneNumber}" }
        db.addContact(UserModel("Spam", "96555123456"))
        db.addContact(UserModel("Ads", "96555000000"))
        db.addSearched(UserModel("Sara", "96555123456"))
        assertEquals(listOf("Spam 96555123456", "Ads 96555000000"), db.getall().rows())
        assertEquals(listOf("Sara 96555123456"), db.getallContactsSearched().rows())
        assertEquals(2, db.contactsCount)
        assertEquals(1, db.searchedCount)

        // Ids follow insertion order from 1 within each table, so id 1 is the first row added.
        // Each update reports one changed row and keeps the list order.
        assertEquals(1, db.updateContact(UserModel("Spammer", "96555123456").apply { id = 1 }))
        assertEquals(1, db.updateSearched(UserModel("Sarah", "96555123456").apply { id = 1 }))
        assertEquals(listOf("Spammer 96555123456", "Ads 96555000000"), db.getall().rows())
        assertEquals(listOf("Sarah 96555123456"), db.getallContactsSearched().rows())

        // The screens delete with a new model that carries the number.
        db.deleteContact(UserModel("", "96555123456"))
        db.deleteSearched(UserModel("Sarah", "96555123456"))
        // Deleting with an empty name still removed the renamed row, so the delete matches on the
        // phone number.
        assertEquals(listOf("Ads 96555000000"), db.getall().rows())
        assertEquals(0, db.searchedCount)
    }
}
