/*
 * Starts Crashlytics reporting through Fabric and shows the splash layout; this activity contains
 * no navigation or timing logic itself.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric

import net.cydelia.kwaitcaller.R

class SplashActivity : AppCompatActivity() {
    override fun onCreate(saveInstance: Bundle?) {
        super.onCreate(saveInstance)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_splash)
    }
}
