package com.brivaro.smartpagos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.AutoCompleteTextView;

import com.brivaro.smartpagos.util.DataBaseHandler;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opens the launcher activity as the stand-in's user, against UserFunctions.servidor. With the
 * stand-in started on its default port this is the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /** Stores the user a login would have stored, opens the screen and waits for its servicios. */
    static MainActivity abrir()
    {
        try (SQLiteDatabase db = new DataBaseHandler(RuntimeEnvironment.getApplication()).getWritableDatabase())
        {
            db.execSQL("INSERT INTO login (usuario, password) VALUES (?, ?)", new Object[] {"vendedor", "clave123"});
        }
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        esperar();
        return activity;
    }

    /** Idles the main looper until the latest background job has posted its result back. */
    static void esperar()
    {
        for (int i = 0; i < 1000; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof ProgressDialog) || !dialog.isShowing()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
    }

    @Test
    public void abreLaPantallaYContinuarPideAmbosCampos()
    {
        MainActivity activity = abrir();
        TextInputLayout servicio = activity.findViewById(R.id.recarga_txt_servicio);
        TextInputLayout subservicio = activity.findViewById(R.id.recarga_txt_subservicio);
        assertTrue(servicio.getEditText() instanceof AutoCompleteTextView);
        assertTrue(subservicio.getEditText() instanceof AutoCompleteTextView);

        activity.findViewById(R.id.recarga_boton_continuar).performClick();

        assertEquals("*Requerido", servicio.getError());
        assertEquals("*Requerido", subservicio.getError());
    }
}
