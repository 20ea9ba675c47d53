/*
 * Puts one RecargarTodosFragment into the window's root content view, so the whole screen is that
 * fragment.
 */
package com.brivaro.smartpagos;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher activity: shows RecargarTodosFragment.
 */
public class MainActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment itself, so a new one
        // is added only on the first start.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new RecargarTodosFragment())
                    .commit();
        }
    }
}
