package com.brivaro.smartpagos.Model;

/**
 * The body of a consulta or an H2H recarga, written by Gson.
 */
public class ZoomRequest
{
    public String servicio, subservicio, usuario, password, codigoproceso, telefonocontrato, tipofacturacion, cedularif, orden, idpago;
    public double monto;
}
