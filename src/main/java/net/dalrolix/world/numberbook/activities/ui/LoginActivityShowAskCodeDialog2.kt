package net.dalrolix.world.numberbook.activities.ui

import android.content.DialogInterface

class LoginActivityShowAskCodeDialog2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

        // This assumes a non-null dialog.
        dialog!!.dismiss()
    }
}
