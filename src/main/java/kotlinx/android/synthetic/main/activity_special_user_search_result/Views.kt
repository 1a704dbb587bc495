// The views of layout activity_special_user_search_result that its activity reaches by id, in place of the Kotlin Android
// Extensions plugin, which this build does not have.
package kotlinx.android.synthetic.main.activity_special_user_search_result

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import net.cydelia.kwaitcaller.R

val Activity.img_user_image: ImageView get() = findViewById(R.id.img_user_image)
val Activity.tv_email_info: TextView get() = findViewById(R.id.tv_email_info)
val Activity.tv_job_info: TextView get() = findViewById(R.id.tv_job_info)
val Activity.special_result_name: TextView get() = findViewById(R.id.special_result_name)
val Activity.tv_gender_info: TextView get() = findViewById(R.id.tv_gender_info)
val Activity.special_result_number: TextView get() = findViewById(R.id.special_result_number)
