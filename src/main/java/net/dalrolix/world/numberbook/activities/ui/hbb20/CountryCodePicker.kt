/*
 * Shows a flag and dialling code, and keeps the current choice in two public fields. Construction
 * parses the CountryCodes array and selects its first entry. It also registers a click handler
 * that lists every country as "<ISO code> +<dial code>". Picking a row calls select, dismisses the
 * dialog and only then notifies the listener, so the listener reads the new values.
 */
package net.dalrolix.world.numberbook.activities.ui.hbb20

import android.content.Context
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import net.cydelia.kwaitcaller.R

/**
 * Shows the selected country's flag and dialling code; a tap lists the countries of the
 * CountryCodes array ("<dial code>,<ISO code>") to pick another one.
 */
class CountryCodePicker(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface OnCountryChangeListener {
        fun onCountrySelected()
    }

    /**
     * Each entry is split on commas. For example, "965,KW" gives nameCode "kw" (used for the flag
     * drawable), phoneCode "965" and name "KW". An entry without a comma throws at fields[1].
     */
    private val countries = context.resources.getStringArray(R.array.CountryCodes).map {
        val fields = it.split(",")
        Country(fields[1].trim().toLowerCase(), fields[0].trim(), fields[1].trim())
    }
    private var listener: OnCountryChangeListener? = null
    private val textViewCode = TextView(context)
    var imageViewFlag: ImageView? = ImageView(context)
    var selectedCountryCode: String = ""
    var selectedCountryNameCode: String = ""

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(imageViewFlag, LayoutParams(64, 44))
        addView(textViewCode)
        // CountryCodes must hold at least one entry, or this index throws during construction.
        select(countries[0])
        setOnClickListener {
            AlertDialog.Builder(context)
                    .setItems(countries.map { it.name + " +" + it.phoneCode }.toTypedArray()) { dialog, which ->
                        select(countries[which])
                        dialog.dismiss()
                        listener?.onCountrySelected()
                    }
                    .show()
        }
    }

    private fun select(country: Country) {
        selectedCountryCode = country.phoneCode
        // This stores the name field, which is the ISO code as written in the array.
        selectedCountryNameCode = country.name
        imageViewFlag!!.setImageResource(Country.getFlagResID(country))
        textViewCode.text = " +" + country.phoneCode
    }

    fun setOnCountryChangeListener(onCountryChangeListener: OnCountryChangeListener) {
        listener = onCountryChangeListener
    }
}
