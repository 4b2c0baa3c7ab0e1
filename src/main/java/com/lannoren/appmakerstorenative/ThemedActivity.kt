/*
 * Each activity of this kind hosts one fragment. startIntent puts the fragment's class name and
 * argument bundle into the intent, and onCreate instantiates that fragment into the container only
 * on a fresh start. Back and Up both go first to that fragment if it implements
 * OnBackPressedListener.
 */
package com.lannoren.appmakerstorenative

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity

/** Hosts one fragment, named with its arguments in the start intent, under the action bar. */
open class ThemedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val fragmentName = intent.getStringExtra(EXTRA_FRAGMENT)
        // After a restore, the fragment manager has already re-created the fragment. Without a
        // name, the container stays empty.
        if (savedInstanceState == null && fragmentName != null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, Fragment.instantiate(this, fragmentName, intent.getBundleExtra(EXTRA_ARGS)))
                    .commit()
        }
    }

    /** The screen in the container may handle Back itself (see [OnBackPressedListener]). */
    override fun onBackPressed() {
        // Falls back to the default when the fragment lacks the interface or returns false.
        if ((supportFragmentManager.findFragmentById(R.id.container) as? OnBackPressedListener)?.onBackPressed() != true) super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves like Back, including the fragment's chance to consume it.
        onBackPressed()
        return true
    }

    companion object {
        const val EXTRA_FRAGMENT = "fragment"
        const val EXTRA_ARGS = "args"

        @JvmStatic
        fun getStartIntent(context: Context, fragmentClassName: String, args: Bundle?): Intent =
                startIntent(context, ThemedActivity::class.java, fragmentClassName, args)

        /**
         * Subclasses pass their own class here; args may be null.
         */
        internal fun startIntent(context: Context, activity: Class<out ThemedActivity>, fragmentClassName: String, args: Bundle?): Intent =
                Intent(context, activity).putExtra(EXTRA_FRAGMENT, fragmentClassName).putExtra(EXTRA_ARGS, args)
    }
}
