package net.dalrolix.world.numberbook.activities.ui.adapters

import android.content.Context
import android.widget.ArrayAdapter

/**
 * The caller overlay's list: one row of the given TextView layout per name.
 */
class IncommingCallResultAdapter(context: Context, layout: Int, names: ArrayList<String>) : ArrayAdapter<String>(context, layout, names)
