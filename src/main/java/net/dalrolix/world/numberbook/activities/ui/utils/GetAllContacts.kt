package net.dalrolix.world.numberbook.activities.ui.utils

import android.content.Context
import android.provider.ContactsContract

object GetAllContacts {
    private val PHONE_CONTACT_ID = "contact_id"
    private val HAS_PHONE_NUMBER = "has_phone_number"
    private val CONTACT_ID = "_id"
    private val PHONE_NUMBER = "data1"

    /**
     * Returns a flat list with one entry per phone row, so a contact with three numbers adds three
     * and repeated numbers stay. Returns null, never an empty list, when either query gives null
     * or no rows.
     */
    fun getAll(context: Context): ArrayList<String>? {

        val cr = context.contentResolver
        //get all raw contacts id and all phone numbers
        val phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(PHONE_NUMBER, PHONE_CONTACT_ID),
                null, null, null)
        if (phones != null) {
            if (phones.count > 0) {
                //put all phones with contact id in the hashmap
                val map = HashMap<Int, ArrayList<String>>()
                while (phones.moveToNext()) {
                    val id = phones.getInt(phones.getColumnIndex(PHONE_CONTACT_ID))
                    var list: ArrayList<String>
                    if (map.containsKey(id))
                        list = map[id]!!
                    else
                        list = ArrayList()
                    list.add(phones.getString(phones.getColumnIndex(PHONE_NUMBER)))
                    map[id] = list
                }

                val contacts = cr.query(ContactsContract.Contacts.CONTENT_URI, arrayOf(CONTACT_ID, HAS_PHONE_NUMBER),
                        HAS_PHONE_NUMBER + " > 0", null, null)
                //collect the phone numbers of every contact that has at least one
                if (contacts != null) {
                    if (contacts.count > 0) {
                        val userContacts = ArrayList<String>()
                        while (contacts.moveToNext()) {
                            val id = contacts.getInt(contacts.getColumnIndex(CONTACT_ID))
                            if (map.containsKey(id)) {
                                userContacts.addAll(map[id]!!)
                            }
                        }
                        contacts.close()
                        // Both cursors are closed before returning the list.
                        phones.close()
                        return userContacts

                    } else {
                        contacts.close()
                    }
                }

            }
            phones.close()

        }
        return null
    }
}
