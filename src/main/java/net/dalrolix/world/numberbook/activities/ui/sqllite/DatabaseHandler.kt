package net.dalrolix.world.numberbook.activities.ui.sqllite

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * One database file holding two tables, blocked and searched, with the same three columns: id,
 * name, phone_number.
 */
class DatabaseHandler(context: Context) : SQLiteOpenHelper(context, DatabaseHandler.DATABASE_NAME, null, DatabaseHandler.DATABASE_VERSION) {

    val allContacts: List<UserModel>? = null

    val allContactsSearched: List<UserModel>? = null

    // Getting all blocked contacts
    fun getall(): java.util.ArrayList<UserModel> {
        val contactList = java.util.ArrayList<UserModel>()
        // Select All Query
        val selectQuery = "SELECT  * FROM $TABLE_BLOCKED"

        val db = this.writableDatabase
        val cursor = db.rawQuery(selectQuery, null)

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Integer.parseInt(cursor.getString(0))
                // SELECT * returns columns in creation order (id, name, phone_number), so index 1
                // is the name and index 2 is the number.
                val contact = UserModel(cursor.getString(1), cursor.getString(2))
                // Adding contact to list
                contactList.add(contact)
            } while (cursor.moveToNext())
        }
        cursor.close()

        // return contact list
        return contactList

    }

    fun getallContactsSearched(): java.util.ArrayList<UserModel> {
        val contactList = java.util.ArrayList<UserModel>()
        // Select All Query
        val selectQuery = "SELECT  * FROM $SEARCHED_CONTACTS"

        val db = this.writableDatabase
        val cursor = db.rawQuery(selectQuery, null)

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Integer.parseInt(cursor.getString(0))
                val contact = UserModel(cursor.getString(1), cursor.getString(2))
                // Adding contact to list
                contactList.add(contact)
            } while (cursor.moveToNext())
        }
        cursor.close()

        // return contact list
        return contactList

    }

    // Getting contacts Count // Select All Query
    // return count
    val contactsCount: Int
        get() {
            // Counts by loading every row and reading the cursor size; an empty table gives 0.
            val countQuery = "SELECT  * FROM $TABLE_BLOCKED"
            val db = this.readableDatabase
            val cursor = db.rawQuery(countQuery, null)
            val count = cursor.count
            cursor.close()

            // return count
            return count
        }

    // Getting contacts Count // Select All Query
    // return count
    val searchedCount: Int
        get() {
            val countQuery = "SELECT  * FROM $SEARCHED_CONTACTS"
            val db = this.readableDatabase
            val cursor = db.rawQuery(countQuery, null)
            val count = cursor.count
            cursor.close()

            // return count
            return count
        }


    override fun onCreate(db: SQLiteDatabase) {
        // INTEGER PRIMARY KEY makes id the SQLite rowid, so rows inserted without an id are given
        // one automatically.
        val CREATE_CONTACTS_TABLE = ("CREATE TABLE " + TABLE_BLOCKED + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT,"
                + KEY_PH_NO + " TEXT" + ")")
        db.execSQL(CREATE_CONTACTS_TABLE)
        val CREATE_SEARCHED_CONTACTS_TABLE = ("CREATE TABLE " + SEARCHED_CONTACTS + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT,"
                + KEY_PH_NO + " TEXT" + ")")
        db.execSQL(CREATE_SEARCHED_CONTACTS_TABLE)
    }

    /**
     * Any rise in DATABASE_VERSION drops both tables, so every stored row is lost on upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS $TABLE_BLOCKED")
        db.execSQL("DROP TABLE IF EXISTS $SEARCHED_CONTACTS")

        // Create tables again
        onCreate(db)
    }

    /**
     * contact.id is not written; the database assigns the id. phone_number has no unique
     * constraint, so adding the same number twice stores two rows.
     */
    internal fun addContact(contact: UserModel) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_NAME, contact.name) // Contact Name
        values.put(KEY_PH_NO, contact.phoneNumber) // Contact Phone
        // Inserting Row
        db.insert(TABLE_BLOCKED, null, values)
        // This closes the helper's shared connection; the next readableDatabase or
        // writableDatabase call opens it again.
        db.close() // Closing database connection
    }

    internal fun addSearched(contact: UserModel) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_NAME, contact.name) // Contact Name
        values.put(KEY_PH_NO, contact.phoneNumber) // Contact Phone
        // Inserting Row
        db.insert(SEARCHED_CONTACTS, null, values)
        db.close() // Closing database connection
    }



    /**
     * Matches the number as exact text. If several rows share it, the first returned row is used.
     * If none match, reading the cursor throws.
     */
    internal fun getContact(num: String): UserModel {
        val db = this.readableDatabase

        val cursor = db.query(TABLE_BLOCKED, arrayOf(KEY_ID,
                KEY_NAME, KEY_PH_NO), "$KEY_PH_NO=?",
                arrayOf(num.toString()), null, null, null, null)
        if (cursor != null)
            cursor.moveToFirst()

        return cursor.use { UserModel(cursor.getString(1), cursor.getString(2)) }
    }

    internal fun getSearched(id: Int): UserModel {
        val db = this.readableDatabase

        val cursor = db.query(SEARCHED_CONTACTS, arrayOf(KEY_ID,
                KEY_NAME, KEY_PH_NO), "$KEY_ID=?",
                arrayOf(id.toString()), null, null, null, null)
        if (cursor != null)
            cursor.moveToFirst()

        return cursor.use { UserModel(cursor.getString(1), cursor.getString(2)) }
    }


    // Updating single contact by its id
    // return the number of updated rows
    fun updateContact(contact: UserModel): Int {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_NAME, contact.name) // Contact Name
        values.put(KEY_PH_NO, contact.phoneNumber)
        // Matches on contact.id, which UserModel leaves at 0 unless it is set, so the caller must
        // set it to the stored row id.
        return db.update(TABLE_BLOCKED, values, "$KEY_ID = ?",
                arrayOf(contact.id.toString()))
    }

    fun updateSearched(contact: UserModel): Int {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_NAME, contact.name) // Contact Name
        values.put(KEY_PH_NO, contact.phoneNumber)
        return db.update(SEARCHED_CONTACTS, values, "$KEY_ID = ?",
                arrayOf(contact.id.toString()))
    }

    // Deleting single contact
    fun deleteContact(contact: UserModel) {
        val db = this.writableDatabase
        // Removes every row with this number, not just one.
        db.delete(TABLE_BLOCKED, "$KEY_PH_NO = ?",
                arrayOf(contact.phoneNumber.toString()))
        db.close()
    }

    fun deleteSearched(contact: UserModel) {
        val db = this.writableDatabase
        db.delete(SEARCHED_CONTACTS, "$KEY_PH_NO = ?",
                arrayOf(contact.phoneNumber.toString()))
        db.close()
    }


    companion object {

        // All Static variables
        // Database Version
        private val DATABASE_VERSION = 1

        // Database Name
        private val DATABASE_NAME = "contactsManager"

        // Table names
        private val TABLE_BLOCKED = "blocked"
        private val SEARCHED_CONTACTS = "searched"

        // Contacts Table Columns names
        private val KEY_ID = "id"
        private val KEY_NAME = "name"
        /**
         * Column names are stored in the database file; renaming one without raising
         * DATABASE_VERSION leaves existing installs with the old columns.
         */
        private val KEY_PH_NO = "phone_number"
    }

}
