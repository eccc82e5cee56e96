package com.torbeto.couple

import android.app.Activity

/**
 * The app's launcher activity, which every widget's tap opens. The app's own screens are not
 * part of this code.
 */
class MainActivity : Activity()
