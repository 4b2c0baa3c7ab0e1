/*
 * Hosts one user screen per launch through ThemedActivity, opened from a fragment for a result.
 * The request code tells the caller which flow it started. The options menu is inflated only while
 * UserToken reports a login. Its entries either show the password dialog or swap the container's
 * screen and add a back-stack entry.
 */
package com.lannoren.appmakerstorenative

import android.app.Activity
import android.support.v4.app.Fragment
import android.view.Menu
import android.view.MenuItem
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.fragments.MyDeliveryLocationsFragment
import com.lannoren.appmakerstorenative.fragments.login.LoginChangePassword
import com.lannoren.appmakerstorenative.fragments.login.LoginEditProfile
import com.lannoren.appmakerstorenative.fragments.login.LoginFragment
import com.lannoren.appmakerstorenative.fragments.login.LoginPointsListFragment

/**
 * The user's screens: the login, or the profile with its menu (password, points, delivery addresses, log out). A login
 * ends with RESULT_OK; "log out" ends with RESULT_LOGOUT, which the home screen answers by logging out.
 */
class ShowUserActivity : ThemedActivity(), LoginFragment.LoginListener {

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Logged-out users get no menu items; the check runs when the menu is created.
        if (UserToken.isAuthorized()) menuInflater.inflate(R.menu.menu_show_user, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_change_password -> LoginChangePassword.newInstance().show(supportFragmentManager, "password")
            // addToBackStack lets Back return to the screen that was replaced.
            R.id.menu_item_points -> supportFragmentManager.beginTransaction()
                    .replace(R.id.container, LoginPointsListFragment()).addToBackStack(null).commit()
            R.id.menu_item_delivery_locations -> supportFragmentManager.beginTransaction()
                    .replace(R.id.container, MyDeliveryLocationsFragment.newInstance()).addToBackStack(null).commit()
            R.id.menu_item_logout -> {
                setResult(RESULT_LOGOUT)
                finish()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onLoginSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        /**
         * REQUEST_PROFILE and RESULT_LOGOUT are both 11, but one is compared with request codes
         * and the other with result codes.
         */
        const val REQUEST_LOGIN = 10
        const val REQUEST_PROFILE = 11
        const val RESULT_LOGOUT = 11

        @JvmStatic
        fun startWithLogin(fragment: Fragment) = start(fragment, LoginFragment::class.java, REQUEST_LOGIN)

        @JvmStatic
        fun startShowProfile(fragment: Fragment) = start(fragment, LoginEditProfile::class.java, REQUEST_PROFILE)

        /**
         * Opens the profile editor under REQUEST_LOGIN, so the caller treats its result as it
         * treats a login.
         */
        @JvmStatic
        fun startWithEditProfile(fragment: Fragment) = start(fragment, LoginEditProfile::class.java, REQUEST_LOGIN)

        private fun start(fragment: Fragment, screen: Class<out Fragment>, requestCode: Int) {
            // activity!! throws when the fragment is detached. Starting from the fragment routes
            // the result to that fragment's onActivityResult.
            fragment.startActivityForResult(startIntent(fragment.activity!!, ShowUserActivity::class.java, screen.name, null), requestCode)
        }
    }
}
