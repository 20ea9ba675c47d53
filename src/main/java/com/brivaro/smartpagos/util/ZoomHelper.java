/*
 * Posts the user's credentials to the "servicios" or "subservicios" method through
 * UserFunctions.post and returns the array found under the key of the same name as a list;
 * ConsultaSubServicio also adds the chosen servicio's code to the body.
 */
package com.brivaro.smartpagos.util;

import com.brivaro.smartpagos.ServicioResponse;
import com.brivaro.smartpagos.SubServicioResponse;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the dropdowns' lists from the payment server.
 */
public class ZoomHelper
{
    public static List<ServicioResponse> ConsultaServicio(String usuario, String password) throws JSONException
    {
        JSONObject json = new JSONObject().put("usuario", usuario).put("password", password);
        return lista("servicios", json, ServicioResponse[].class);
    }

    public static List<SubServicioResponse> ConsultaSubServicio(String codigo, String usuario, String password) throws JSONException
    {
        JSONObject json = new JSONObject().put("servicio", codigo).put("usuario", usuario).put("password", password);
        return lista("subservicios", json, SubServicioResponse[].class);
    }

    /**
     * The array under the key metodo of the answer; empty when the server refuses or gives none.
     */
    private static <T> List<T> lista(String metodo, JSONObject json, Class<T[]> tipo) throws JSONException
    {
        String texto = UserFunctions.post(metodo, json);
        // A failed request gives null text and so an empty list, but a body that is not a JSON
        // object makes the JSONObject constructor throw JSONException.
        JSONArray lista = texto == null ? null : new JSONObject(texto).optJSONArray(metodo);
        if (lista == null) return new ArrayList<>();
        // Gson reads the array's text into an array of tipo; copying it into a new ArrayList gives
        // a list that can grow, which Arrays.asList alone does not.
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(lista.toString(), tipo)));
    }
}
