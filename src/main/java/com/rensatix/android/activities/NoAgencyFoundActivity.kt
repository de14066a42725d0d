/*
 * Screen that shows the no-agency layout and closes itself when the close_app view is tapped.
 */
package com.rensatix.android.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.rensatix.android.umn_transit.R

class NoAgencyFoundActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_agency_found)

        val closeApp = findViewById<TextView>(R.id.close_app)
        // finish ends only this activity; any other activities in the task are left running.
        closeApp.setOnClickListener { finish() }
    }
}
