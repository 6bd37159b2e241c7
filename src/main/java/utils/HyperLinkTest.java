/*
 * Shows a Jasper report and turns clicks on its hyperlinks into new drill-down reports.
 * createViewerPanel registers the viewer as its own hyperlink listener, so each click reaches
 * gotoHyperlink. gotoHyperlink gets the link's parameters from recorreParametros and merges them
 * into the parameter map of the current Reporte. It then builds a new Reporte that reuses the
 * current one's connection, path, password and folder, and runs the link's SQL. openReport shows
 * any viewer in a maximized frame on the Swing event thread.
 */
package utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.engine.JRPrintHyperlinkParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.swing.JRViewer;
import net.sf.jasperreports.swing.JRViewerPanel;
import net.sf.jasperreports.view.JRHyperlinkListener;

import pypdf.Reporte;

public class HyperLinkTest extends JRViewer implements JRHyperlinkListener {

    private static final long serialVersionUID = -6429615130889276357L;
    /**
     * Supplies the connection, path, password, folder and base parameters for every report opened
     * from a link.
     */
    private final Reporte reporte;

    public HyperLinkTest(JasperPrint jrPrint, Reporte reporte) {
        super(jrPrint);
        this.reporte = reporte;
    }

    @Override
    protected JRViewerPanel createViewerPanel() {
        // The listener has to be attached here because the viewer creates its own panel; without
        // it, clicks on links would do nothing.
        JRViewerPanel panel = new JRViewerPanel(viewerContext);
        panel.addHyperlinkListener(this);
        return panel;
    }

    /**
     * Returns the parameters for a link, or null if the user cancels the report choice. Parameters
     * with other names are kept in otrosPara. Afterwards, if one of those names equals the value
     * of "sql", that parameter's value becomes the SQL. For example, with {"sql":"q1"} and a link
     * parameter q1 holding the query text, "sql" becomes that text.
     */
    private HashMap recorreParametros(Iterator iterator) {
        HashMap parametros = new HashMap();
        HashMap otrosPara = new HashMap();
        while (iterator.hasNext()) {
            JRPrintHyperlinkParameter jlink = (JRPrintHyperlinkParameter) iterator.next();
            switch (jlink.getName()) {
                case "parametros":
                    // Each "parametros" or "reporte_multiple" entry replaces the result of an
                    // earlier one, so the last of them in the link wins.
                    parametros = Utils.convertirJsonToHashMap((String) jlink.getValue());
                    break;
                case "reporte_multiple":
                    HashMap reporMulti = Utils.convertirJsonToHashMap((String) jlink.getValue());
                    Iterator it = reporMulti.keySet().iterator();
                    if (it.hasNext()) {
                        String key = (String) it.next();
                        // Only the first key of the decoded map is read, and its value must be a
                        // Gson JsonArray or the cast throws.
                        JsonArray js = (JsonArray) reporMulti.get(key);
                        HashMap<Object, HashMap> opcionRepor = new HashMap();
                        for (JsonElement elemento : js) {
                            JsonObject item = (JsonObject) elemento;
                            HashMap<String, String> selecRepor = new HashMap();
                            for (Map.Entry<String, JsonElement> entry : item.entrySet()) {
                                // Every field has to be a JSON primitive, because getAsString
                                // throws on objects and arrays.
                                selecRepor.put(entry.getKey(), entry.getValue().getAsString());
                            }
                            // Options are keyed by nombre_reporte, so a later item with the same
                            // name replaces an earlier one.
                            opcionRepor.put(item.get("nombre_reporte").getAsString(), selecRepor);
                        }
                        // The names are offered in HashMap order with no default selection, and
                        // Cancel returns null.
                        Object opcion = JOptionPane.showInputDialog(this, "Ver informe", "Por favor seleccione una opcion", JOptionPane.QUESTION_MESSAGE, null, opcionRepor.keySet().toArray(), null);
                        if (opcion == null) {
                            return null;
                        }
                        for (JsonElement elemento : js) {
                            JsonObject item = (JsonObject) elemento;
                            if (item.get("nombre_reporte").getAsString().equals(opcion)) {
                                // The chosen option's fields, including its sql, become the whole
                                // parameter map.
                                parametros = opcionRepor.get(opcion);
                                break;
                            }
                        }
                    }
                    break;
                default:
                    otrosPara.put(jlink.getName(), jlink.getValue());
            }
        }
        Iterator it = otrosPara.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            // If parametros has no "sql" key, get returns null and nothing is replaced.
            if (key.equals(parametros.get("sql"))) {
                parametros.put("sql", otrosPara.get(key));
            }
        }
        return parametros;
    }

    @Override
    public void gotoHyperlink(JRPrintHyperlink hyperlink) throws JRException {
        final String FINAL_LINE = "\n";
        HashMap parametros = recorreParametros(hyperlink.getHyperlinkParameters().getParameters().iterator());
        if (parametros == null) {
            return;
        }

        if (!parametros.isEmpty()) {
            String esquema = null, ireport = null, nombre = null, sql = null;
            // The parent's subtitle is dropped, then the link's values overwrite any keys they
            // share with the parent's parameters.
            HashMap newParametros = reporte.getParametros();
            newParametros.remove("subtitulo");
            newParametros.putAll(parametros);
            Iterator it = parametros.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                // Every value must be a String or this cast throws.
                String valor = (String) parametros.get(key);
                switch (key) {
                    case "modulo":
                        esquema = valor;
                        break;
                    case "reporte":
                        ireport = valor;
                        break;
                    case "nombre_reporte":
                        nombre = valor;
                        break;
                    case "sql":
                        sql = valor;
                        break;
                    default:
                        // Keys outside the four known ones are only logged here, but they still
                        // reach the new report through newParametros.
                        System.out.println("Parametro en el reporte " + key + " no aplicado: " + FINAL_LINE + valor);
                        break;
                }
            }
            if (esquema == null || ireport == null || nombre == null || sql == null) {
                System.err.println("Parametros incompletos Parametros:" + FINAL_LINE + "modulo,reporte,nombre_reporte,sql, "
                        + "arg user..opcional");
                JOptionPane.showMessageDialog(this, "Hubo un problema mostrando el nuevo reporte...");
                return;
            }
            // The output name is the report name plus a 12-digit timestamp. It is built before
            // ".jasper" is added, so it never carries the extension.
            String ireport_out = ireport + new SimpleDateFormat("yyMMddHHmmss").format(new Date());
            // The check ignores case, so "Ventas.JASPER" is kept as is and "ventas" becomes
            // "ventas.jasper".
            ireport = ireport.toLowerCase().endsWith(".jasper") ? ireport : ireport + ".jasper";
            Reporte newReporte = new Reporte(reporte.getConsultar(), reporte.getPath(), esquema, ireport, ireport_out,
                    newParametros, reporte.getRep_folder());
            newReporte.setPass(reporte.getPass());
            newReporte.setVerVisor(true);
            newReporte.setRecusivo(true);
            try {
                // The {puerto_db} placeholder in the SQL is filled with the parent connection's
                // port before the query runs.
                sql = sql.replace("{puerto_db}", reporte.getConsultar().getPort());
                if (!newReporte.createReport(sql)) {
                    JOptionPane.showMessageDialog(this, "El documento solicitado no arroja datos...");
                }
            } catch (JRException | IOException ex) {
                // Errors are printed only in debug mode; otherwise a failed report gives no
                // feedback.
                if (reporte.getConsultar().isDebug()) {
                    System.err.println("Error generando el nuevo informe :" + FINAL_LINE + ireport + " " + ex.getMessage());
                }
            }
        } else {
            System.err.println("Parametros incompletos Parametros:" + FINAL_LINE + "esquema,reporte,nombre,sql,"
                    + "parametros(arg user..opcional)");
            JOptionPane.showMessageDialog(this, "Hubo un interno problema mostrando el nuevo reporte...");
        }
    }

    /**
     * Only schedules the frame on the event thread and returns at once.
     */
    public static void openReport(final String title, final int defaultCloseOperation, final JRViewer hyperLinkReport) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JFrame frame = new JFrame(title);
                frame.setDefaultCloseOperation(defaultCloseOperation);
                frame.getContentPane().setLayout(new BorderLayout());
                frame.getContentPane().add(hyperLinkReport, BorderLayout.CENTER);
                // pack and setLocationRelativeTo(null) size and centre the frame for when it is
                // restored from the maximized state.
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
                frame.setVisible(true);
                frame.toFront();
                frame.requestFocus();
                // The icon is loaded from the classpath root and set after the frame is already
                // shown.
                frame.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/images/Wimax.png")));
            }
        });
    }
}
