/*
 * Holds one service's code and display name. toString() returns the name, so ArrayAdapter lists
 * services by name.
 */
package com.brivaro.smartpagos;

public class ServicioResponse
{
    public String Codigo, Nombre;

    public ServicioResponse(String Codigo, String Nombre)
    {
        this.Codigo = Codigo;
        this.Nombre = Nombre;
    }

    @Override
    public String toString()
    {
        return Nombre;
    }
}
