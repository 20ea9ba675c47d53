// Stand-in for the payment server, which can't be had here: a small HTTP server on this machine that
// answers the app's calls (ZoomHelper, UserFunctions) from stubs/servidor/datos.json, which it keeps in
// memory. Start it from the project's root (see README.md); tests start it on a free port.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

public class ServidorPagos
{
    private final JSONObject datos;
    private final HttpServer servidor;
    /** The subscriber's account of each consulta's orden, until an H2H payment uses it. */
    private final Map<String, JSONObject> consultas = new HashMap<>();
    private final JSONArray ventas = new JSONArray();
    private int ultimaOrden;

    public ServidorPagos(int puerto) throws IOException, JSONException
    {
        datos = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/servidor/datos.json")), StandardCharsets.UTF_8));
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    public static void main(String[] args) throws Exception
    {
        ServidorPagos pagos = new ServidorPagos(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Servidor de pagos en http://127.0.0.1:" + pagos.puerto() + "/");
    }

    public int puerto()
    {
        return servidor.getAddress().getPort();
    }

    public void detener()
    {
        servidor.stop(0);
    }

    private void atender(HttpExchange intercambio) throws IOException
    {
        JSONObject respuesta;
        int estado = 200;
        try
        {
            JSONObject pedido = new JSONObject(new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            respuesta = responder(intercambio.getRequestURI().getPath().substring(1), pedido);
            if (respuesta == null) estado = 404;
            System.out.println(intercambio.getRequestURI().getPath() + " -> " + (respuesta == null ? estado : respuesta.getString("Codigo")));
        }
        catch (JSONException e)
        {
            respuesta = null;
            estado = 400;
        }
        byte[] cuerpo = String.valueOf(respuesta).getBytes(StandardCharsets.UTF_8);
        intercambio.sendResponseHeaders(estado, cuerpo.length);
        intercambio.getResponseBody().write(cuerpo);
        intercambio.close();
    }

    /** The answer to metodo, or null when no such method is served. */
    private JSONObject responder(String metodo, JSONObject pedido) throws JSONException
    {
        if (filtrar("usuarios", u -> u.optString("usuario").equals(pedido.optString("usuario"))
                && u.optString("password").equals(pedido.optString("password"))).length() == 0)
        {
            return respuesta("001", "Usuario o clave inválidos");
        }
        if (metodo.equals("servicios"))
        {
            return respuesta("000", "OK").put("servicios", datos.getJSONArray("servicios"));
        }
        String servicio = pedido.optString("servicio");
        if (metodo.equals("subservicios"))
        {
            return respuesta("000", "OK").put("subservicios", filtrar("subservicios", s -> s.optString("servicio").equals(servicio)));
        }
        JSONObject subservicio = filtrar("subservicios", s -> s.optString("servicio").equals(servicio)
                && s.optString("Codigo").equals(pedido.optString("subservicio"))).optJSONObject(0);
        if (subservicio == null)
        {
            return respuesta("002", "Subservicio no encontrado");
        }
        if (metodo.equals("registrarVenta"))
        {
            return vender(pedido, pedido.getDouble("monto"));
        }
        if (subservicio.getBoolean("RequiereConsulta") && metodo.equals(subservicio.getString("UrlMetodoConsulta")))
        {
            return consultar(pedido, servicio);
        }
        if (subservicio.getBoolean("EsH2H") && metodo.equals(subservicio.getString("UrlMetodo")))
        {
            return pagar(pedido);
        }
        return null;
    }

    /** Finds the subscriber by every identifier given: teléfono or contrato, and cédula. */
    private JSONObject consultar(JSONObject pedido, String servicio) throws JSONException
    {
        String numero = pedido.optString("telefonocontrato");
        String cedula = pedido.optString("cedularif");
        JSONObject cuenta = filtrar("cuentas", c -> c.optString("servicio").equals(servicio)
                && !(numero.isEmpty() && cedula.isEmpty())
                && (numero.isEmpty() || numero.equals(c.optString("numero")))
                && (cedula.isEmpty() || cedula.equals(c.optString("cedula")))).optJSONObject(0);
        if (cuenta == null)
        {
            return respuesta("003", "Suscriptor no registrado");
        }
        String orden = String.valueOf(++ultimaOrden);
        consultas.put(orden, cuenta);
        return respuesta("000", "Consulta exitosa").put("consulta", new JSONObject()
                .put("titular", cuenta.get("titular"))
                .put("codCuenta", cuenta.get("cuenta"))
                .put("totalSaldo", cuenta.get("saldo"))
                .put("DiasDisponiblesProgramacion", cuenta.get("dias"))
                .put("tipoFacturacion", cuenta.get("tipoFacturacion"))
                .put("orden", orden)
                .put("idpago", "PG" + orden));
    }

    /** An H2H payment: only with a consulta's orden and idpago; it lowers that account's saldo. */
    private JSONObject pagar(JSONObject pedido) throws JSONException
    {
        String orden = pedido.optString("orden");
        JSONObject cuenta = consultas.get(orden);
        if (cuenta == null || !pedido.optString("idpago").equals("PG" + orden))
        {
            return respuesta("004", "Pago sin consulta: orden o idpago inválidos");
        }
        consultas.remove(orden);
        double monto = pedido.getDouble("monto");
        cuenta.put("saldo", Math.round((cuenta.getDouble("saldo") - monto) * 100) / 100.0);
        return vender(pedido, monto);
    }

    private JSONObject vender(JSONObject pedido, double monto) throws JSONException
    {
        ventas.put(new JSONObject()
                .put("usuario", pedido.optString("usuario"))
                .put("subservicio", pedido.optString("subservicio"))
                .put("telefonocontrato", pedido.optString("telefonocontrato"))
                .put("monto", monto));
        return respuesta("000", "Venta registrada").put("idrecarga", String.valueOf(ventas.length()));
    }

    private JSONArray filtrar(String lista, Predicate<JSONObject> condicion) throws JSONException
    {
        JSONArray todos = datos.getJSONArray(lista), elegidos = new JSONArray();
        for (int i = 0; i < todos.length(); i++)
        {
            if (condicion.test(todos.getJSONObject(i))) elegidos.put(todos.getJSONObject(i));
        }
        return elegidos;
    }

    private static JSONObject respuesta(String codigo, String descripcion) throws JSONException
    {
        return new JSONObject().put("Codigo", codigo).put("Descripcion_codigo", descripcion);
    }
}
