package net.dalrolix.world.numberbook.activities.ui.sqllite

class UserModel(name: String, _phone_number: String) {
    /**
     * The constructor never sets this, so it stays 0 until assigned.
     */
    var id: Int = 0
    var name: String? = name
    var phoneNumber: String? = _phone_number
}
