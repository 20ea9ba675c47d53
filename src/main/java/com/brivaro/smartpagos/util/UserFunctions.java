/*
 * post sends a JSON body as a POST to servidor plus a method path and returns the raw answer, and
 * enviar turns that answer into ResponseConsulta or ResponseRecarga with Gson. ConsultaZoom and
 * RecargaZoom take the method path from the caller, while registrarVenta builds its own body for
 * the fixed path "registrarVenta". An IOException, a status other than 200, an empty body or JSON
 * that does not fit the type all end as null, so callers must check for null.
 */
package com.brivaro.smartpagos.util;

import com.brivaro.smartpagos.Model.ResponseConsulta;
import com.brivaro.smartpagos.Model.ResponseRecarga;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The payment server's calls. Each one posts JSON to a method path under servidor.
 */
public class UserFunctions
{
    /**
     * The payment server's base address.
     */
    public static String servidor = "http://127.0.0.1:8080/";

    /**
     * url is a method path relative to servidor, not a full address, because post puts servidor in
     * front of it.
     */
    public ResponseConsulta ConsultaZoom(JSONObject json, String url)
    {
        return enviar(url, json, ResponseConsulta.class);
    }

    public ResponseRecarga RecargaZoom(JSONObject json, String url)
    {
        return enviar(url, json, ResponseRecarga.class);
    }

    /**
     * monto is sent as the string it was given, not as a number.
     */
    public ResponseRecarga registrarVenta(String usuario, String monto, String telefonocontrato, String subservicio, String password, String servicio) throws JSONException
    {
        JSONObject json = new JSONObject()
                .put("usuario", usuario)
                .put("password", password)
                .put("servicio", servicio)
                .put("subservicio", subservicio)
                .put("telefonocontrato", telefonocontrato)
                .put("monto", monto);
        return enviar("registrarVenta", json, ResponseRecarga.class);
    }

    /**
     * The answer read as tipo, or null when the server gives no usable answer.
     */
    private static <T> T enviar(String metodo, JSONObject json, Class<T> tipo)
    {
        try
        {
            String texto = post(metodo, json);
            return texto == null ? null : new Gson().fromJson(texto, tipo);
        }
        catch (JsonSyntaxException e)
        {
            // A body that does not fit tipo also gives null, so callers cannot tell it from a
            // failed request.
            return null;
        }
    }

    /**
     * The body of the server's answer, or null when it fails or answers with an error status.
     */
    static String post(String metodo, JSONObject json)
    {
        try
        {
            HttpURLConnection conexion = (HttpURLConnection) new URL(servidor + metodo).openConnection();
            // Ten seconds to connect and thirty to read; a timeout throws a
            // SocketTimeoutException, an IOException caught below.
            conexion.setConnectTimeout(10000);
            conexion.setReadTimeout(30000);
            // With output enabled HttpURLConnection sends the request as a POST.
            conexion.setDoOutput(true);
            conexion.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conexion.getOutputStream())
            {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status but 200, even another 2xx, gives null without reading the body.
            if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = conexion.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8"))
            {
                // The delimiter \A, the start of input, makes next() return the whole stream as
                // one token; an empty body has no token and gives null.
                return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : null;
            }
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
