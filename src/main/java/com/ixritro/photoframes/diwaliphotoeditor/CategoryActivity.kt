/*
 * Shows each address in the store_backgrounds array by its last path segment, or by the whole
 * string when it has no '/', and hands back the full address. List positions and array positions
 * match, so the tapped position indexes addresses directly.
 */
package com.ixritro.photoframes.diwaliphotoeditor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

/**
 * Lists the store's background images by name. A tap returns that image's address as "bgurl";
 * back returns RESULT_CANCELED.
 */
class CategoryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val addresses = resources.getStringArray(R.array.store_backgrounds)
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, addresses.map { it.substringAfterLast('/') })
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra("bgurl", addresses[position]))
            finish()
        }
        setContentView(list)
    }
}
