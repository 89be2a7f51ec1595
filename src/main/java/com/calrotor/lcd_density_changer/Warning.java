/*
 * Activity that runs only the base onCreate and sets no layout of its own.
 */
package com.calrotor.lcd_density_changer;

import android.app.Activity;
import android.os.Bundle;

public class Warning extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
