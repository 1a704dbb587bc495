// The views of layout activity_activation_phone_num that its activity reaches by id, in place of the Kotlin Android
// Extensions plugin, which this build does not have.
package kotlinx.android.synthetic.main.activity_activation_phone_num

import android.app.Activity
import android.widget.TextView
import com.alimuzaffar.lib.pin.PinEntryEditText
import net.cydelia.kwaitcaller.R

val Activity.et_code: PinEntryEditText get() = findViewById(R.id.et_code)
val Activity.tv_num: TextView get() = findViewById(R.id.tv_num)
