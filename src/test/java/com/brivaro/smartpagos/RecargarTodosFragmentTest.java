/*
 * Drives the recarga screen end to end. Each test starts a ServidorPagos on a free port, points
 * UserFunctions.servidor at it and opens MainActivity; then it picks items from the two dropdowns,
 * fills the sale dialog and clicks its buttons. After each step that starts background work,
 * MainActivityTest.esperar runs so that results are posted before the asserts. The dialog field
 * holds the dialog opened by the last continuar, and campo, texto, escribir, consultar and vender
 * all act on it. Sale ids and saldos last only as long as one test's server.
 */
package com.brivaro.smartpagos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.brivaro.smartpagos.util.UserFunctions;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorPagos;

/**
 * The screen's jobs, run from the launcher activity against the payment server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RecargarTodosFragmentTest
{
    private ServidorPagos servidor;
    private MainActivity activity;
    private Dialog dialog;

    @Before
    public void abrir() throws Exception
    {
        // Port 0 lets the system choose a free port, read back through puerto(), so the server
        // cannot clash with one already on 8080.
        servidor = new ServidorPagos(0);
        // Must be set before abrir, because opening the screen already loads the servicios from
        // this address.
        UserFunctions.servidor = "http://127.0.0.1:" + servidor.puerto() + "/";
        activity = MainActivityTest.abrir();
    }

    @After
    public void detener()
    {
        servidor.detener();
    }

    private AutoCompleteTextView lista(int id)
    {
        return (AutoCompleteTextView) ((TextInputLayout) activity.findViewById(id)).getEditText();
    }

    private String nombres(int id)
    {
        ListAdapter adapter = lista(id).getAdapter();
        StringBuilder nombres = new StringBuilder();
        // Each item's toString is followed by ";", so three items read "A;B;C;" and an empty list
        // reads "".
        for (int i = 0; i < adapter.getCount(); i++) nombres.append(adapter.getItem(i)).append(';');
        return nombres.toString();
    }

    /** Picks the item named nombre from the dropdown, as a tap on it does. */
    private void elegir(int id, String nombre)
    {
        AutoCompleteTextView lista = lista(id);
        // The dropdown must be shown and the looper idled before a ListPopupWindow exists to take
        // the item click.
        lista.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        ListPopupWindow opciones = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        for (int i = 0; i < lista.getAdapter().getCount(); i++)
        {
            // Each matching item is clicked, and a name not in the list clicks nothing.
            if (lista.getAdapter().getItem(i).toString().equals(nombre)) opciones.performItemClick(i);
        }
        // Picking a servicio starts loading its subservicios, so the helper waits before
        // returning.
        MainActivityTest.esperar();
    }

    private void abrirVenta(String servicio, String subservicio)
    {
        elegir(R.id.recarga_txt_servicio, servicio);
        continuar(subservicio);
    }

    private void continuar(String subservicio)
    {
        elegir(R.id.recarga_txt_subservicio, subservicio);
        activity.findViewById(R.id.recarga_boton_continuar).performClick();
        // Takes whichever dialog was shown last; the field helpers below then act on it.
        dialog = ShadowDialog.getLatestDialog();
    }

    private TextInputLayout campo(int id)
    {
        return dialog.findViewById(id);
    }

    private String texto(int id)
    {
        return campo(id).getEditText().getText().toString();
    }

    private void escribir(int id, String texto)
    {
        // setText passes through the field's input filters and text watchers as typing does, so
        // formatting and refusals apply here too.
        campo(id).getEditText().setText(texto);
    }

    private void consultar()
    {
        dialog.findViewById(R.id.recarga_dialog_boton_consulta).performClick();
        MainActivityTest.esperar();
    }

    /** Aceptar, then "Si": the message shown last. */
    private String vender()
    {
        dialog.findViewById(R.id.recarga_dialog_boton_aceptar).performClick();
        // Clicks "Si" on the confirmation; when the sale is then refused with a toast, the newest
        // alert is still the confirmation, and mensaje returns its text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivityTest.esperar();
        return mensaje();
    }

    private String mensaje()
    {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void abrirLaPantallaCargaLosServicios()
    {
        // The order follows the servicios array as the server sends it.
        assertEquals("Telefonía;Electricidad;Televisión;", nombres(R.id.recarga_txt_servicio));
    }

    @Test
    public void elegirUnServicioCargaSusSubserviciosYLimpiaElTexto()
    {
        // Text set beforehand shows that choosing a servicio clears the subservicio field.
        lista(R.id.recarga_txt_subservicio).setText("Recarga TV");
        elegir(R.id.recarga_txt_servicio, "Telefonía");
        assertEquals("Recarga prepago;Pago postpago;", nombres(R.id.recarga_txt_subservicio));
        assertEquals("", lista(R.id.recarga_txt_subservicio).getText().toString());
    }

    @Test
    public void continuarAbreElDialogoConLosCamposDelSubservicio()
    {
        abrirVenta("Electricidad", "Pago de factura");
        assertEquals("Pago de factura", ((TextView) dialog.findViewById(R.id.dialog_titulo)).getText().toString());
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.recarga_dialog_boton_consulta).getVisibility());
        // Pago de factura has no prefijos and no programación field, so those views are absent;
        // only cédula can be edited, and the other fields wait for the consulta.
        assertNull(dialog.findViewById(R.id.recarga_dialog_txt_prefijo));
        assertNull(dialog.findViewById(R.id.layout_programacion_disponible));
        assertTrue(campo(R.id.layout_cedula).getEditText().isFocusable());
        assertFalse(campo(R.id.layout_titular).getEditText().isFocusable());
        assertFalse(campo(R.id.layout_contrato).getEditText().isFocusable());
        assertFalse(campo(R.id.layout_monto).getEditText().isFocusable());

        dialog.findViewById(R.id.recargar_dialog_boton_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void consultarLlenaLosDatosDelSuscriptorOMuestraElError()
    {
        abrirVenta("Electricidad", "Pago de factura");
        // 99999 matches no account, so the server's description is shown as the message.
        escribir(R.id.layout_cedula, "99999");
        consultar();
        assertEquals("Suscriptor no registrado", mensaje());

        escribir(R.id.layout_cedula, "12345678");
        consultar();
        assertEquals("María Pérez", texto(R.id.layout_titular));
        assertEquals("3100456789", texto(R.id.layout_contrato));
        // The saldo is shown with a comma as decimal separator: 80.25 appears as "80,25".
        assertEquals("80,25", texto(R.id.layout_monto));

        // A failed consulta after a good one must drop its data: the sale is then refused with
        // "Requiere consulta".
        escribir(R.id.layout_cedula, "99999");
        consultar();
        vender();
        assertEquals("Requiere consulta", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void venderSinH2HRegistraLaVentaYOkCierraElDialogo()
    {
        abrirVenta("Televisión", "Recarga TV");
        escribir(R.id.layout_contrato, "20001234");
        consultar();
        assertEquals("José Rivas", texto(R.id.layout_titular));
        // Recarga TV returns DiasDisponiblesProgramacion, which fills its own field.
        assertEquals("12", texto(R.id.layout_programacion_disponible));
        escribir(R.id.layout_monto, "150,75");

        // idrecarga counts the sales on this test's server, so the first sale is 1.
        assertEquals("Venta registrada\nID Recarga: 1", vender());
        // OK on the result alert closes the sale dialog as well.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivityTest.esperar();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void venderH2HPagaConLaOrdenDeLaConsultaYBajaElSaldo()
    {
        abrirVenta("Electricidad", "Pago de factura");
        escribir(R.id.layout_cedula, "12345678");
        consultar();
        // The H2H sale sends the consulta's orden and idpago; the next consulta shows the saldo
        // lowered by the paid monto: 80,25 minus 80,25 gives "0,0".
        assertEquals("Venta registrada\nID Recarga: 1", vender());

        consultar();
        assertEquals("0,0", texto(R.id.layout_monto));
    }

    @Test
    public void elMontoSeAceptaEntreMinimoYMaximoInclusive()
    {
        abrirVenta("Telefonía", "Recarga prepago");
        escribir(R.id.recarga_dialog_txt_prefijo, "0414");
        escribir(R.id.recarga_dialog_txt_telefono, "1234567");
        // Both limits are inclusive: 9,99 under Minimo 10 and 500,01 over Maximo 500 are refused
        // with a toast, while exactly 10 and 500 sell.
        escribir(R.id.layout_monto, "9,99");
        vender();
        assertEquals("Monto mínimo: 10.0", ShadowToast.getTextOfLatestToast());
        escribir(R.id.layout_monto, "500,01");
        assertEquals("Confirma Venta de Saldo?", vender());
        assertEquals("Monto máximo: 500.0", ShadowToast.getTextOfLatestToast());

        escribir(R.id.layout_monto, "10");
        assertEquals("Venta registrada\nID Recarga: 1", vender());
        escribir(R.id.layout_monto, "500");
        // Second sale that goes through in this test, hence id 2.
        assertEquals("Venta registrada\nID Recarga: 2", vender());
    }

    @Test
    public void elMontoYLaCedulaSeEscribenConSuFormato()
    {
        abrirVenta("Telefonía", "Pago postpago");
        escribir(R.id.layout_cedula, "12345678");
        assertEquals("12.345.678", texto(R.id.layout_cedula));
        escribir(R.id.layout_monto, "1234567");
        // The monto filter allows six integer digits and two decimals: "1234567" is refused whole,
        // leaving "", and a third decimal is refused, leaving "123456,78".
        assertEquals("", texto(R.id.layout_monto));
        escribir(R.id.layout_monto, "123456,78");
        campo(R.id.layout_monto).getEditText().append("9");
        assertEquals("123456,78", texto(R.id.layout_monto));
    }

    @Test
    public void losCamposSeValidanAntesDeConsultar()
    {
        abrirVenta("Telefonía", "Pago postpago");
        consultar();
        assertEquals("*Requerido", campo(R.id.layout_cedula).getError());
        escribir(R.id.layout_cedula, "12345678");
        consultar();
        assertEquals("*Requerido.", campo(R.id.recarga_dialog_txt_prefijo).getError());
        escribir(R.id.recarga_dialog_txt_prefijo, "0414");
        escribir(R.id.recarga_dialog_txt_telefono, "123456");
        consultar();
        // The error text carries the subservicio's Longitud: six digits fail Longitud 7 here, and
        // seven digits fail Longitud 8 for the contrato below.
        assertEquals("*Requerido. Longitud 7", campo(R.id.recarga_dialog_txt_telefono).getError());

        dialog.dismiss();
        abrirVenta("Televisión", "Recarga TV");
        escribir(R.id.layout_contrato, "1234567");
        consultar();
        assertEquals("*Requerido. Longitud 8", campo(R.id.layout_contrato).getError());
    }

    @Test
    public void venderSinConsultaPideConsulta()
    {
        abrirVenta("Televisión", "Recarga TV");
        escribir(R.id.layout_contrato, "20001234");
        escribir(R.id.layout_monto, "20");
        assertEquals("Confirma Venta de Saldo?", vender());
        // Without a consulta the sale is refused after confirmation, even though contrato and
        // monto are valid.
        assertEquals("Requiere consulta", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unServidorSinRespuestaSeAvisa()
    {
        abrirVenta("Telefonía", "Recarga prepago");
        // With the server stopped, post gets an IOException and returns null, which the screen
        // reports as "Error de Recarga." for a sale and "Suscriptor no encontrado." for a
        // consulta.
        servidor.detener();
        escribir(R.id.recarga_dialog_txt_prefijo, "0414");
        escribir(R.id.recarga_dialog_txt_telefono, "1234567");
        escribir(R.id.layout_monto, "20");
        assertEquals("Error de Recarga.", vender());

        dialog.dismiss();
        // Only the subservicio is picked again; the servicio chosen before, Telefonía, stays.
        continuar("Pago postpago");
        escribir(R.id.layout_cedula, "12345678");
        escribir(R.id.recarga_dialog_txt_prefijo, "0414");
        escribir(R.id.recarga_dialog_txt_telefono, "1234567");
        consultar();
        assertEquals("Suscriptor no encontrado.", mensaje());
    }
}
