package net.dalrolix.world.numberbook.activities.ui

import android.content.DialogInterface

class LoginActivityShowAskCodeDialog1OnClick1 : DialogInterface.OnClickListener {
    /**
     * Clicking this button takes no action of its own.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
