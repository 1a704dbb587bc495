package net.dalrolix.world.numberbook.activities.ui.hbb20

import net.cydelia.kwaitcaller.R

/**
 * One country of the picker: ISO name code (lower case), dialling code and display name.
 */
class Country(val nameCode: String, val phoneCode: String, val name: String) {
    companion object {
        /**
         * The flag drawable is named flag_<name code>; a country without one gets 0.
         */
        fun getFlagResID(country: Country): Int {
            return try {
                R.drawable::class.java.getField("flag_" + country.nameCode.toLowerCase()).getInt(null)
            } catch (e: NoSuchFieldException) {
                0
            }
        }
    }
}
