/*
 * Shows the home gadget list in the container.
 */
package com.lannoren.appmakerstorenative

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment

/** The launcher: the home screen with the app's gadgets. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Only on a fresh start. After a restore, the fragment manager brings back the existing
        // list, and a second one would be stacked on it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, GadgetListFragment.newInstance()).commit()
        }
    }
}
