/*
 * Checks that the app's launcher intent points to LoginActivity, and that this activity sets up
 * with its ccp_login picker present.
 */
package net.dalrolix.world.numberbook

import net.dalrolix.world.numberbook.activities.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric

class LauncherTest : AppTestBase() {
    @Test
    fun launcherOpensLoginScreen() {
        // The manifest must declare a launcher entry, or this is null and the test fails here.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        assertNotNull(activity.window.decorView.findViewById(net.cydelia.kwaitcaller.R.id.ccp_login))
    }
}
