/*
 * Inflates the activity_blog_details layout as the entire screen; it reads no intent extras and
 * binds no views or listeners.
 */
package com.dortazo.dravyaapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BlogDetailsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog_details);
    }
}
