/*
 * With fresh preferences no consent is stored, so what it prints is the consent screen's text, in
 * depth-first view order.
 */
package com.priretia.app001

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start, the way Android launches it, under Robolectric: prints the texts on
 * MainActivity's screen. Run by the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        // setup() takes the activity through create, start and resume, as a launch does.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.window.decorView.texts().forEach(::println)
    }
}
