/*
 * Answer of RecargaZoom and registrarVenta, filled by Gson from JSON.
 */
package com.brivaro.smartpagos.Model;

public class ResponseRecarga
{
    public String Codigo, Descripcion_codigo, idrecarga;
}
