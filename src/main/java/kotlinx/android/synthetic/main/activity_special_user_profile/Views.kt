// The views of layout activity_special_user_profile that its activity reaches by id, in place of the Kotlin Android
// Extensions plugin, which this build does not have.
package kotlinx.android.synthetic.main.activity_special_user_profile

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.widget.ImageView
import net.cydelia.kwaitcaller.R

val Activity.viewPager: ViewPager get() = findViewById(R.id.viewPager)
val Activity.tab_layout: TabLayout get() = findViewById(R.id.tab_layout)
val Activity.img_special_user_main: ImageView get() = findViewById(R.id.img_special_user_main)
