package com.brivaro.smartpagos;

import java.util.List;

public class SubServicioResponse
{
    public String Codigo, Nombre, CodigoProceso, CodigoProcesoConsulta, UrlMetodo, UrlMetodoConsulta;
    public List<String> Prefijos;
    public int Longitud;
    public double Minimo, Maximo;
    public boolean RequiereConsulta, RequiereCedula, DevuelveTitular, DevuelveCuenta, DevuelveTipoFacturacion, AceptaOtroMonto, EsH2H;

    /**
     * With prefixes the dialog asks for a prefix and a phone number instead of a contrato.
     */
    public boolean TienesPrefijos()
    {
        return Prefijos != null && !Prefijos.isEmpty();
    }

    /**
     * ArrayAdapter shows this text, so dropdowns display Nombre.
     */
    @Override
    public String toString()
    {
        return Nombre;
    }
}
