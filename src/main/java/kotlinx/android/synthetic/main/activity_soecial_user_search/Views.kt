// The views of layout activity_soecial_user_search that its activity reaches by id, in place of the Kotlin Android
// Extensions plugin, which this build does not have.
package kotlinx.android.synthetic.main.activity_soecial_user_search

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import net.cydelia.kwaitcaller.R

val Activity.viewPager: ViewPager get() = findViewById(R.id.viewPager)
val Activity.tab_layout: TabLayout get() = findViewById(R.id.tab_layout)
