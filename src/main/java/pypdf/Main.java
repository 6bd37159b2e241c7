/*
 * Command-line entry point that maps twelve positional arguments onto a Consultar and a Reporte
 * and reads any later words as options. It then fills the report and either shows it or exports
 * it. It exits with status 2 when there are too few arguments and with status 1 when the query
 * returns no rows.
 */
package pypdf;

import java.util.Arrays;
import java.util.List;

import utils.Utils;

public class Main {

    public static void main(String[] args) throws Exception {
        if (args.length < 12) {
            System.err.println("Uso: java -jar pypdf.jar HOST PORT DATABASE USER PASSWORD PATH MODULO REPORTE SALIDA"
                    + " REP_FOLDER PARAMETROS_JSON SQL [visor] [debug]");
            System.exit(2);
        }
        // The first four arguments are host, port, database and user; the password at index 4 is
        // kept on the Reporte instead.
        Consultar consultar = new Consultar(args[0], args[1], args[2], args[3]);
        // Arguments 5 to 8 are path, module, report file and output name. The JSON at index 10
        // becomes the parameter map, and rep_folder at index 9 is passed last.
        Reporte reporte = new Reporte(consultar, args[5], args[6], args[7], args[8],
                Utils.convertirJsonToHashMap(args[10]), args[9]);
        reporte.setPass(args[4]);
        // Every word after the SQL at index 11 counts as an option. With exactly 12 arguments the
        // sublist is empty, so both flags stay false.
        List opciones = Arrays.asList(args).subList(12, args.length);
        reporte.setVerVisor(opciones.contains("visor"));
        consultar.setDebug(opciones.contains("debug"));
        if (!reporte.createReport(args[11])) {
            System.out.println("El documento solicitado no arroja datos...");
            System.exit(1);
        }
    }
}
