package com.example.ventaentradasscanner;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsLoginScreenInProduction() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Escáner de entradas v1.0 (release)",
                ((TextView) activity.findViewById(R.id.textScannerTitle)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.devPanel).getVisibility());
        assertEquals("Producción: api.example",
                ((TextView) activity.findViewById(R.id.textDevStatus)).getText().toString());
    }
}
