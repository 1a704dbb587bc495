// The views of layout activity_normal_user that its activity reaches by id, in place of the Kotlin Android
// Extensions plugin, which this build does not have.
package kotlinx.android.synthetic.main.activity_normal_user

import android.app.Activity
import android.support.design.widget.FloatingActionButton
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import net.cydelia.kwaitcaller.R

val Activity.fab: FloatingActionButton get() = findViewById(R.id.fab)
val Activity.tv_edit_photo: TextView get() = findViewById(R.id.tv_edit_photo)
val Activity.img_special_user_main: ImageView get() = findViewById(R.id.img_special_user_main)
val Activity.normal_user_name: TextView get() = findViewById(R.id.normal_user_name)
val Activity.edit_profile: View get() = findViewById(R.id.edit_profile)
