/*
 * Sets up crash reporting with Fabric and Crashlytics, then shows the main layout; it holds no
 * state and handles no input.
 */
package net.dalrolix.world.numberbook.activities.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric

import net.cydelia.kwaitcaller.R

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_main)
    }
}
