package com.lannoren.appmakerstorenative

import android.support.v7.app.AppCompatActivity

/** The in-app search's results, for the query the home screen's search view sends. */
class SearchActivity : AppCompatActivity()
