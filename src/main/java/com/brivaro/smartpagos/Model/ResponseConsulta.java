package com.brivaro.smartpagos.Model;

public class ResponseConsulta
{
    public String Codigo, Descripcion_codigo;
    public Consulta consulta;

    public static class Consulta
    {
        public String tipoFacturacion, titular, codCuenta, DiasDisponiblesProgramacion, orden, idpago;
        /**
         * A number, or "" when the subscriber has no saldo to pay.
         */
        public Object totalSaldo;
    }
}
