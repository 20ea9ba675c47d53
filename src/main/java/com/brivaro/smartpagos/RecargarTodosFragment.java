/*
 * Sells balance top-ups in three steps: it loads a list of services, then the sub-services of the
 * picked service, and once both are picked it opens a full-screen dialog whose input fields depend
 * on the sub-service's flags. From that dialog an optional consulta fills read-only fields and the
 * shared request, and recargar validates the amount and sends the sale. The selected service and
 * sub-service, the field layouts, request and hizoConsulta are shared fields that these steps read
 * and write in that order. Each network call runs on its own single-thread executor, and its
 * result is posted back to the main looper, which updates the UI and closes a progress dialog.
 */
package com.brivaro.smartpagos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivaro.smartpagos.Model.ResponseConsulta;
import com.brivaro.smartpagos.Model.ResponseRecarga;
import com.brivaro.smartpagos.Model.ZoomRequest;
import com.brivaro.smartpagos.util.DataBaseHandler;
import com.brivaro.smartpagos.util.DecimalDigitsInputFilter;
import com.brivaro.smartpagos.util.NumberTextWatcherForThousand;
import com.brivaro.smartpagos.util.UserFunctions;
import com.brivaro.smartpagos.util.ZoomHelper;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment screen for selling a top-up. Its fields hold the state that carries from picking a
 * service to the final sale.
 */
public class RecargarTodosFragment extends Fragment
{
    private Context mContext;
    private Activity activity;
    /**
     * Replaced wholesale by the network result in cargarServicios(). It starts empty so the first
     * adapter has something to show.
     */
    private List<ServicioResponse> serviciosList = new ArrayList<>();
    private List<SubServicioResponse> subserviciosList = new ArrayList<>();
    /**
     * Set only by the drop-down item listeners, and checked by continuar() before any dialog
     * opens.
     */
    private ServicioResponse servicioSelecionado;
    private SubServicioResponse subservicioSelecionado;
    private TextInputLayout layout_servicio,layout_subservicio;
    /**
     * Assigned in cargarInterfaz() only when the sub-service's flags call for that field, so each
     * one may be null or may still point at a field from an earlier dialog.
     */
    private TextInputLayout layout_cedula,layout_prefijo,layout_telefono,layout_contrato,layout_monto,layout_titular,layout_diasdisponibles,layout_cuenta;
    /**
     * Set true only by a consulta that answers "000". It is cleared each time the dialog is built,
     * when a consulta starts and after a successful recarga, so one consulta never carries over
     * to another sale.
     */
    private boolean hizoConsulta;
    /**
     * Written on the worker thread and read inside the block posted to the main thread, which runs
     * after the write.
     */
    private ResponseConsulta respuesta = null;
    private ResponseRecarga recarga = null;
    /**
     * The current full-screen dialog. Inner lambdas reach it as this.dialog because their own
     * parameter named dialog shadows it.
     */
    private Dialog dialog;
    /**
     * Built by cargarRequest(), filled further by a successful consulta and sent by recargar(). It
     * is replaced with a new ZoomRequest after each successful sale.
     */
    private ZoomRequest request;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View  view =  inflater.inflate(R.layout.fragment_recargar_todos, container, false);
        layout_servicio = view.findViewById(R.id.recarga_txt_servicio);
        layout_subservicio = view.findViewById(R.id.recarga_txt_subservicio);

        View button_continuar = view.findViewById(R.id.recarga_boton_continuar);
        button_continuar.setOnClickListener(view1 -> {
            continuar();
        });

        // Runs after layout_servicio and layout_subservicio are assigned, because it reads their
        // edit texts. onAttach has already set activity, which its progress dialog needs.
        cargarServicios();

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        this.mContext = context;
        // activity stays null when the host context is not an Activity. Every progress dialog,
        // alert and toast here uses it.
        if (context instanceof Activity)
        {
            this.activity = (Activity) context;
        }
    }

    /**
     * Both null checks run, so missing service and sub-service errors show together before the
     * method decides whether to open the dialog.
     */
    private void continuar()
    {
        if(servicioSelecionado == null)
        {
            layout_servicio.setErrorEnabled(true);
            layout_servicio.setError("*Requerido");
        }
        if(subservicioSelecionado == null)
        {
            layout_subservicio.setErrorEnabled(true);
            layout_subservicio.setError("*Requerido");
        }

        if(servicioSelecionado != null && subservicioSelecionado != null)
        {
            // A new dialog is built on every press, so its fields are rebuilt from the current
            // sub-service's flags each time.
            dialog=new Dialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.fragment_recargar_dialog);
            dialog.setCancelable(true);

            TextView  titulo=dialog.findViewById(R.id.dialog_titulo);
            titulo.setText(subservicioSelecionado.Nombre);

            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();

            wlp.copyFrom(dialog.getWindow().getAttributes());
            // Full-screen size, applied by setAttributes just before show().
            wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wlp.height = ViewGroup.LayoutParams.MATCH_PARENT;

            View button_close = dialog.findViewById(R.id.recargar_dialog_boton_close);
            button_close.setOnClickListener(view -> {
                dialog.dismiss();
            });

            LinearLayout layout_principal = dialog.findViewById(R.id.layout_principal);
            // Runs before the button row is added, so the buttons always end up below the
            // generated fields. It also clears hizoConsulta.
            cargarInterfaz(layout_principal);

            View vistaBotones = this.getLayoutInflater().inflate(R.layout.layout_botones, null);

            // When no consulta is needed the Consultar button is hidden and the sale path builds
            // the request itself.
            if(subservicioSelecionado.RequiereConsulta)
            {
                View button_consultar = vistaBotones.findViewById(R.id.recarga_dialog_boton_consulta);
                button_consultar.setOnClickListener(view -> {
                    consultar(dialog);
                });
            }
            else
            {
                vistaBotones.findViewById(R.id.recarga_dialog_boton_consulta).setVisibility(View.GONE);
            }

            View button_recargar = vistaBotones.findViewById(R.id.recarga_dialog_boton_aceptar);
            button_recargar.setOnClickListener(view -> {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setMessage("Confirma Venta de Saldo?")
                        .setCancelable(false)
                        .setPositiveButton("Si", (dialog, id) -> {
                            // The consulta requirement is checked again here, at confirmation
                            // time, before recargar is called.
                            if(subservicioSelecionado.RequiereConsulta && !hizoConsulta)
                            {
                                Toast.makeText(activity,"Requiere consulta",Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                recargar(this.dialog);
                            }
                        })
                        .setNegativeButton("No",  (dialog, id) -> {
                            dialog.cancel();
                        });
                alertDialog.show();

            });

            layout_principal.addView(vistaBotones);

            window.setAttributes(wlp);
            dialog.show();
        }
    }

    /**
     * dialog1 is passed on to cargarRequest(). The answer is written into the fields created by
     * cargarInterfaz() and into request.
     */
    private void consultar(Dialog dialog1)
    {
        if(subservicioSelecionado.RequiereConsulta)
        {
            // cargarRequest() replaces request, so an earlier consulta's data is gone until this
            // one succeeds.
            hizoConsulta = false;
            // cargarRequest() builds a new request and validates the inputs. On false the field
            // errors are already shown and nothing is sent.
            boolean carga = cargarRequest(dialog1);
            if(carga== false)return;

            UserFunctions uf = new UserFunctions();

            // A new single-thread executor per call, shut down once its task is done. The network
            // call must not run on the main thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            // This local progress dialog shadows the field dialog, so the full-screen dialog stays
            // open behind it.
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setMessage("Cargando Información");
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();

            executor.execute(() -> {

                try {
                    Gson gson = new Gson();
                    // Gson serializes the request to JSON text, which is parsed into the
                    // JSONObject that ConsultaZoom takes.
                    JSONObject jsonRequestZoom = new JSONObject(gson.toJson(request,ZoomRequest.class));
                    // Consultas go to UrlMetodoConsulta, while sales in recargar() use UrlMetodo.
                    respuesta = uf.ConsultaZoom(jsonRequestZoom,subservicioSelecionado.UrlMetodoConsulta);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                handler.post(() -> {

                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }

                    if(respuesta != null)
                    {
                        if(respuesta.Codigo.equals("000"))
                        {
                            // Each field below is touched only under the same flag that made
                            // cargarInterfaz() create it. Without that guard the layout would
                            // still be null.
                            if(subservicioSelecionado.DevuelveTipoFacturacion && respuesta.consulta != null)
                            {
                                // tipofacturacion is kept only in the request for the sale and is
                                // never shown.
                                request.tipofacturacion = respuesta.consulta.tipoFacturacion;
                            }
                            if(subservicioSelecionado.DevuelveTitular && respuesta.consulta != null)
                            {
                                layout_titular.getEditText().setText(respuesta.consulta.titular);
                            }
                            if(subservicioSelecionado.DevuelveCuenta && respuesta.consulta != null)
                            {
                                layout_cuenta.getEditText().setText(respuesta.consulta.codCuenta);
                                // The returned account is both displayed and used as
                                // telefonocontrato, overriding the value cargarRequest() set.
                                request.telefonocontrato = respuesta.consulta.codCuenta;
                            }
                            if(respuesta.consulta != null)
                            {
                                if(respuesta.consulta.totalSaldo != null && respuesta.consulta.totalSaldo.toString().length() > 0)
                                {
                                    // The number is written with a decimal comma, for example
                                    // "150.5" becomes 150.5 and then "150,5". recargar() turns the
                                    // comma back into a dot before parsing.
                                    double totalSaldo = Double.parseDouble(respuesta.consulta.totalSaldo.toString());
                                    layout_monto.getEditText().setText(Double.toString(totalSaldo).replace(".",","));
                                }
                                // Same "006" condition that creates layout_diasdisponibles in
                                // cargarInterfaz().
                                if(servicioSelecionado.Codigo.equals("006"))
                                {
                                    if(respuesta.consulta.DiasDisponiblesProgramacion != null && respuesta.consulta.DiasDisponiblesProgramacion.length() > 0)
                                    {
                                        layout_diasdisponibles.getEditText().setText(respuesta.consulta.DiasDisponiblesProgramacion);
                                    }
                                }
                                // orden and idpago are copied only when non-empty. Otherwise they
                                // keep the "" set by cargarRequest().
                                if(respuesta.consulta.orden != null && respuesta.consulta.orden.length() > 0)
                                {
                                    request.orden = respuesta.consulta.orden;
                                }
                                if(respuesta.consulta.idpago != null && respuesta.consulta.idpago.length() > 0)
                                {
                                    request.idpago = respuesta.consulta.idpago;
                                }
                            }

                            // Only reached on code "000". After a failed consulta the flag
                            // stays false.
                            hizoConsulta = true;
                        }
                        else
                        {
                            // Any code other than "000" shows the server's own description and
                            // leaves hizoConsulta false.
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(respuesta.Descripcion_codigo)
                                    .setCancelable(false)
                                    .setPositiveButton("OK",  (dialogInterface, id) -> dialogInterface.cancel());
                            builder.show();
                        }
                    }
                    else
                    {
                        // A null answer gets a fixed message.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage("Suscriptor no encontrado.")
                                .setCancelable(false)
                                .setPositiveButton("OK",  (dialogInterface, id) -> dialogInterface.cancel());
                        builder.show();
                    }

                });
            });
            // shutdown() after execute() lets the queued task finish, and the thread then ends.
            executor.shutdown();
        }
    }

    /**
     * For sub-services that need a consulta, it reuses the request built and enriched by
     * consultar(). Otherwise it builds the request here. It then checks the amount and sends the
     * sale on a worker thread.
     */
    private void recargar(Dialog dialog1)
    {
        if(subservicioSelecionado.RequiereConsulta)
        {
            if(hizoConsulta == false)
            {
                Toast.makeText(activity,"Requiere consulta",Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            // Without a consulta the request is built and validated here from the typed fields.
            boolean carga = cargarRequest(dialog1);
            if(carga== false)return;
        }

        // validarMonto only checks that the field is not empty.
        boolean monto_valido = validarMonto(layout_monto.getEditText().getText());
        if(monto_valido == false)return;

        // For example, "150,50" becomes "150.50", which parses to 150.5.
        request.monto = Double.valueOf(layout_monto.getEditText().getText().toString().replace(",","."));

        // Both bounds are inclusive. With Minimo 10, 9.99 is rejected and 10 passes.
        if(request.monto < subservicioSelecionado.Minimo)
        {
            Toast.makeText(activity,"Monto mínimo: "+subservicioSelecionado.Minimo,Toast.LENGTH_SHORT).show();
            return;
        }

        if(request.monto > subservicioSelecionado.Maximo)
        {
            Toast.makeText(activity,"Monto máximo: "+subservicioSelecionado.Maximo,Toast.LENGTH_SHORT).show();
            return;
        }

        UserFunctions uf = new UserFunctions();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Cargando Información");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        executor.execute(() -> {

            try {

                // The non-H2H path passes the fields one by one, with monto turned into text. For
                // example, 150.5 becomes "150.5".
                if(subservicioSelecionado.EsH2H == false)
                {
                    recarga = uf.registrarVenta(request.usuario,
                            String.valueOf(request.monto),
                            request.telefonocontrato,
                            request.subservicio,
                            request.password,
                            request.servicio);
                }
                else
                {
                    // A consulta left codigoproceso set to CodigoProcesoConsulta, so it is
                    // switched to the sale code before the request is serialized.
                    request.codigoproceso = subservicioSelecionado.CodigoProceso;
                    Gson gson = new Gson();
                    JSONObject jsonRequestZoom = new JSONObject(gson.toJson(request,ZoomRequest.class));
                    recarga = uf.RecargaZoom(jsonRequestZoom,subservicioSelecionado.UrlMetodo);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


            handler.post(() -> {
                if(dialog.isShowing()){
                    dialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                if(recarga != null)
                {
                    // On success the receipt shows idrecarga. Pressing OK resets request and
                    // hizoConsulta and closes the full-screen dialog. Any other result leaves the
                    // dialog open so the user can retry.
                    if(recarga.Codigo.equals("000"))
                    {
                        builder.setMessage(recarga.Descripcion_codigo + "\n"+"ID Recarga: "+recarga.idrecarga)
                                .setCancelable(false)
                                .setPositiveButton("OK",  (dialogInterface, id) -> {
                                    //Se limpia el request para la proxima transaccion
                                    request = new ZoomRequest();
                                    hizoConsulta = false;

                                    dialogInterface.cancel();
                                    this.dialog.dismiss();
                                });
                    }
                    else
                    {
                        builder.setMessage(recarga.Descripcion_codigo)
                                .setCancelable(false)
                                .setPositiveButton("OK",  (dialogInterface, id) -> dialogInterface.cancel());
                    }
                }
                else
                {
                    builder.setMessage("Error de Recarga.")
                            .setCancelable(false)
                            .setPositiveButton("OK",  (dialogInterface, id) -> dialogInterface.cancel());
                }

                builder.show();
            });
        });
        executor.shutdown();
    }

    /**
     * Returns false at the first invalid field, and the validator has already shown its error.
     * Every string starts as "", so any field the branches below skip is sent empty, and request
     * is replaced even when validation fails.
     */
    private boolean cargarRequest(Dialog dialog1)
    {
        request = new ZoomRequest();
        request.servicio = this.servicioSelecionado.Codigo;
        request.subservicio = this.subservicioSelecionado.Codigo;
        request.usuario = "";
        request.password = "";
        request.codigoproceso = "";
        request.telefonocontrato = "";
        request.tipofacturacion = "";
        request.monto = 0.0;
        request.cedularif = "";
        request.orden = "";
        request.idpago = "";

        if(subservicioSelecionado.RequiereConsulta)
        {
            // The process code depends on whether this request is first used for a consulta or
            // directly for a sale.
            request.codigoproceso = subservicioSelecionado.CodigoProcesoConsulta;
        }
        else
        {
            request.codigoproceso = subservicioSelecionado.CodigoProceso;
        }

        if(subservicioSelecionado.RequiereCedula)
        {
            //Validamos que la Cedula haya sido llenada
            boolean cedula_valida = validarCedula(layout_cedula.getEditText().getText());
            if(cedula_valida == false)return false;
            // Dots are stripped. For example, "12.345.678" becomes "12345678".
            request.cedularif = layout_cedula.getEditText().getText().toString().trim().replace(".","");
        }

        if(subservicioSelecionado.TienesPrefijos())
        {
            // The prefix and phone layouts are looked up again in dialog1, the dialog being
            // filled.
            layout_prefijo = dialog1.findViewById(R.id.recarga_dialog_txt_prefijo);
            boolean prefijo_valido = validarPrefijo();
            if(prefijo_valido == false)return false;

            layout_telefono = dialog1.findViewById(R.id.recarga_dialog_txt_telefono);
            boolean telefono_valido = validarTelefono(layout_telefono.getEditText().getText());
            if(telefono_valido == false)return false;

            String prefijo = layout_prefijo.getEditText().getText().toString();
            String tlf = layout_telefono.getEditText().getText().toString();
            // The prefix and number are joined with no separator. For example, "0414" and
            // "1234567" become "04141234567".
            request.telefonocontrato = prefijo.concat(tlf);
        }
        else
        {
            // Same branching as cargarInterfaz(). When a cedula is required and there are no
            // prefixes, telefonocontrato stays "" unless a consulta fills it.
            if(subservicioSelecionado.RequiereCedula == false) {
                //Validamos que el Contrato haya sido llenado
                boolean contrato_valido = validarContrato(layout_contrato.getEditText().getText());
                if (contrato_valido == false) return false;

                request.telefonocontrato = layout_contrato.getEditText().getText().toString();
            }
        }

        // Credentials come from the local database and are filled in last, after all validation
        // has passed.
        cargarUsuarioPassword(request);

        return true;
    }

    /**
     * Adds fields to the layout in a fixed order: cedula, then either prefix and phone or
     * contrato, then titular, cuenta, available days, and finally monto. Each field is added only
     * when its flag holds.
     */
    private void cargarInterfaz(LinearLayout layout)
    {
        hizoConsulta = false;

        if(subservicioSelecionado.RequiereCedula)
        {
            View vistaCedula = this.getLayoutInflater().inflate(R.layout.layout_cedula, null);
            layout_cedula = vistaCedula.findViewById(R.id.layout_cedula);
            // The cedula field gets two watchers, and the second one re-validates on every edit.
            layout_cedula.getEditText().addTextChangedListener(new NumberTextWatcherForThousand(layout_cedula.getEditText()));
            layout_cedula.getEditText().addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s)
                {
                    validarCedula(s);
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
            layout.addView(vistaCedula);
        }

        if(subservicioSelecionado.TienesPrefijos())
        {
            View vistaPrefijoTelefono = this.getLayoutInflater().inflate(R.layout.layout_prefijo_telefono, null);

            layout_prefijo = vistaPrefijoTelefono.findViewById(R.id.recarga_dialog_txt_prefijo);
            AutoCompleteTextView txt_prefijo = (AutoCompleteTextView) layout_prefijo.getEditText();
            // The prefix drop-down offers the sub-service's Prefijos list.
            txt_prefijo.setAdapter(new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, subservicioSelecionado.Prefijos));
            txt_prefijo.setOnItemClickListener((parent, view, position, id) ->
            {
                if (position >= 0) {
                    layout_prefijo.setErrorEnabled(false);
                    layout_prefijo.setError(null);
                }
                else
                {
                    layout_prefijo.setErrorEnabled(true);
                    layout_prefijo.setError("*Requerido");
                }
            });

            layout_telefono = vistaPrefijoTelefono.findViewById(R.id.recarga_dialog_txt_telefono);
            // The length filter caps input at Longitud, and validarTelefono() then demands exactly
            // that many characters.
            layout_telefono.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(subservicioSelecionado.Longitud)});
            layout_telefono.getEditText().addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s)
                {
                    validarTelefono(s);
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });

            layout.addView(vistaPrefijoTelefono);
        }
        else
        {
            if(subservicioSelecionado.RequiereCedula == false)
            {
                View vistaContrato = this.getLayoutInflater().inflate(R.layout.layout_contrato, null);
                layout_contrato = vistaContrato.findViewById(R.id.layout_contrato);
                // The contrato field follows the same rule as the phone: it is capped at Longitud
                // and must be exactly that long.
                layout_contrato.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(subservicioSelecionado.Longitud)});
                layout_contrato.getEditText().addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        validarContrato(s);
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                });
                layout.addView(vistaContrato);
            }
        }

        if(subservicioSelecionado.DevuelveTitular)
        {
            View vistaTitular = this.getLayoutInflater().inflate(R.layout.layout_titular, null);
            layout_titular = vistaTitular.findViewById(R.id.layout_titular);
            // Read-only, and filled only by a successful consulta.
            layout_titular.getEditText().setFocusable(false);
            layout_titular.getEditText().setFocusableInTouchMode(false);
            layout.addView(vistaTitular);
        }

        if(subservicioSelecionado.DevuelveCuenta)
        {
            View vistaContrato = this.getLayoutInflater().inflate(R.layout.layout_contrato, null);
            // A read-only field of its own, so layout_contrato stays the contrato the user types.
            layout_cuenta = vistaContrato.findViewById(R.id.layout_contrato);
            layout_cuenta.getEditText().setFocusable(false);
            layout_cuenta.getEditText().setFocusableInTouchMode(false);
            layout.addView(vistaContrato);
        }

        // Service code "006" is the only case that adds the available-days field. consultar() uses
        // the same test before writing to it.
        if(servicioSelecionado.Codigo.equals("006"))
        {
            View vistaProgramacion = this.getLayoutInflater().inflate(R.layout.layout_programacion_disponible, null);
            layout_diasdisponibles = vistaProgramacion.findViewById(R.id.layout_programacion_disponible);
            layout_diasdisponibles.getEditText().setFocusable(false);
            layout_diasdisponibles.getEditText().setFocusableInTouchMode(false);
            layout.addView(vistaProgramacion);
        }

        View vistaMonto = this.getLayoutInflater().inflate(R.layout.layout_monto, null);
        layout_monto = vistaMonto.findViewById(R.id.layout_monto);
        layout_monto.getEditText().setFilters(new InputFilter[] {new DecimalDigitsInputFilter(6,2)});
        // When AceptaOtroMonto is false the amount cannot be typed, so it can only come from a
        // consulta's totalSaldo.
        if(subservicioSelecionado.AceptaOtroMonto == false)
        {
            layout_monto.getEditText().setFocusable(false);
            layout_monto.getEditText().setFocusableInTouchMode(false);
        }
        layout.addView(vistaMonto);
    }

    private void cargarUsuarioPassword(ZoomRequest zRequest)
    {
        // Reads the stored user map, and the request takes its "usuario" and "password" entries.
        DataBaseHandler db = new DataBaseHandler(getContext());
        HashMap<String, String> user = db.getUser();
        zRequest.usuario = user.get("usuario");
        zRequest.password = user.get("password");
    }

    private boolean validarCedula(Editable s)
    {
        // Spaces and dots are removed before the check. For example, " . " becomes "" and fails.
        if(s.toString().trim().replace(".","").length() == 0)
        {
            layout_cedula.setErrorEnabled(true);
            layout_cedula.setError("*Requerido");
            return false;
        }
        else
        {
            layout_cedula.setErrorEnabled(false);
            layout_cedula.setError(null);
            return true;
        }
    }

    private boolean validarContrato(Editable s)
    {
        // The length must be exactly Longitud. With Longitud 10, "12345" fails and shows the
        // required length.
        if(s.toString().trim().length() == subservicioSelecionado.Longitud)
        {
            layout_contrato.setErrorEnabled(false);
            layout_contrato.setError(null);
            return true;
        }
        else
        {
            layout_contrato.setErrorEnabled(true);
            layout_contrato.setError("*Requerido. Longitud "+subservicioSelecionado.Longitud);
            return false;
        }
    }

    private boolean validarPrefijo()
    {
        // Only emptiness is checked, so text typed that is not in the prefix list also passes.
        if(layout_prefijo.getEditText().getText().length() == 0)
        {
            layout_prefijo.setErrorEnabled(true);
            layout_prefijo.setError("*Requerido.");
            return false;
        }
        else
        {
            layout_prefijo.setErrorEnabled(false);
            layout_prefijo.setError(null);
            return true;
        }
    }

    private boolean validarTelefono(Editable s)
    {
        if(s.toString().trim().length() == subservicioSelecionado.Longitud)
        {
            layout_telefono.setErrorEnabled(false);
            layout_telefono.setError(null);
            return true;
        }
        else
        {
            layout_telefono.setErrorEnabled(true);
            layout_telefono.setError("*Requerido. Longitud "+subservicioSelecionado.Longitud);
            return false;
        }
    }

    private boolean validarMonto(Editable s)
    {
        // The comma-to-dot swap does not change the length, so this is only an emptiness check.
        if(s.toString().trim().replace(",",".").length() == 0)
        {
            layout_monto.setErrorEnabled(true);
            layout_monto.setError("*Requerido");
            return false;
        }
        else
        {
            layout_monto.setErrorEnabled(false);
            layout_monto.setError(null);
            return true;
        }
    }

    /**
     * The adapter is set twice: right away with the current list, and again on the main thread
     * with the loaded list. The item listener is attached right away, on the calling thread.
     */
    private void cargarServicios()
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Cargando Información");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        final AutoCompleteTextView txt_servicio = (AutoCompleteTextView) layout_servicio.getEditText();
        final AutoCompleteTextView txt_subservicio = (AutoCompleteTextView) layout_subservicio.getEditText();

        executor.execute(() -> {

            DataBaseHandler db = new DataBaseHandler(getContext());
            HashMap<String, String> user = db.getUser();
            String usuario = user.get("usuario");
            String password = user.get("password");

            try {
                // If a JSONException is thrown, serviciosList keeps its previous contents and the
                // posted block shows those.
                serviciosList = ZoomHelper.ConsultaServicio(usuario,password);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            handler.post(() -> {

                if(dialog.isShowing()){
                    dialog.dismiss();
                }
                txt_servicio.setAdapter(new ArrayAdapter<ServicioResponse>(mContext, android.R.layout.simple_list_item_1, serviciosList));

            });
        });
        executor.shutdown();

        txt_servicio.setAdapter(new ArrayAdapter<ServicioResponse>(mContext, android.R.layout.simple_list_item_1, serviciosList));
        txt_servicio.setOnItemClickListener((parent, view, position, id) ->
        {
            if (position >= 0)
            {
                servicioSelecionado = (ServicioResponse) parent.getItemAtPosition(position);
                layout_servicio.setErrorEnabled(false);
                layout_servicio.setError(null);

                // The sub-service text is cleared before the new service's sub-services are
                // loaded.
                txt_subservicio.getText().clear();
                cargarSubservicios(servicioSelecionado.Codigo);
            }
            else
            {
                servicioSelecionado = null;
            }
        });
     }

    /**
     * Follows the same pattern as cargarServicios() for the given service code. The item listener
     * is set again on every call.
     */
    private void cargarSubservicios(String codigo)
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Cargando Información");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();

        final AutoCompleteTextView txt_subservicio = (AutoCompleteTextView) layout_subservicio.getEditText();

        executor.execute(() -> {

            DataBaseHandler db = new DataBaseHandler(getContext());
            HashMap<String, String> user = db.getUser();
            String usuario = user.get("usuario");
            String password = user.get("password");

            try {
                // If a JSONException is thrown, subserviciosList keeps its previous contents.
                subserviciosList = ZoomHelper.ConsultaSubServicio(codigo,usuario,password);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            handler.post(() -> {

                if(dialog.isShowing()){
                    dialog.dismiss();
                }
                txt_subservicio.setAdapter(new ArrayAdapter<SubServicioResponse>(mContext, android.R.layout.simple_list_item_1, subserviciosList));

            });
        });
        executor.shutdown();

        // The adapter shows the old list until the posted block replaces it.
        txt_subservicio.setAdapter(new ArrayAdapter<SubServicioResponse>(mContext, android.R.layout.simple_list_item_1, subserviciosList));
        txt_subservicio.setOnItemClickListener((parent, view, position, id) ->
        {
            if (position >= 0)
            {
                subservicioSelecionado = (SubServicioResponse) parent.getItemAtPosition(position);
                layout_subservicio.setErrorEnabled(false);
                layout_subservicio.setError(null);
            }
            else
            {
                subservicioSelecionado = null;
            }
        });

    }

}
