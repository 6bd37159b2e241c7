/*
 * Integration tests that run the tool end to end against a live PostgreSQL database and a display.
 * A sample report is compiled once and a two-row table named muestra is recreated before the tests
 * run. The tests then check PDF output, the empty-query and failing-query paths, JSON parameter
 * conversion and the viewer's link handling. argumentos builds the same argument array that Main
 * expects, taking connection values from the PG environment variables. The viewer tests drive
 * Swing from the test thread by polling for open windows and dialogs, and cerrar disposes every
 * frame after each test so window counts start from zero.
 */
package pypdf;

import static org.junit.Assert.*;

import com.google.gson.JsonArray;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.*;
import net.sf.jasperreports.engine.base.JRBasePrintHyperlink;
import net.sf.jasperreports.swing.JRViewer;
import net.sf.jasperreports.swing.JRViewerController;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import utils.HyperLinkTest;
import utils.Utils;

/** Needs the database that PGHOST, PGPORT, PGDATABASE, PGUSER and PGPASSWORD name, and a display. */
public class PypdfTest {

    /**
     * Ordered by id so the rows print as "1 Ana" and then "2 Luis", which the text assertions rely
     * on.
     */
    private static final String TODAS = "SELECT id, nombre FROM muestra ORDER BY id";

    @BeforeClass
    public static void preparar() throws Exception {
        // Creates target/reportes/demo so that the compiled file lands where path, module and
        // report file resolve.
        new File("target/reportes/demo").mkdirs();
        JasperCompileManager.compileReportToFile("src/test/resources/muestra.jrxml", "target/reportes/demo/muestra.jasper");
        String[] a = argumentos("");
        try (Connection conexion = new Consultar(a[0], a[1], a[2], a[3]).getConexion(a[4])) {
            // Runs two statements in one execute; dropping the table first makes every run start
            // from the same two rows.
            conexion.createStatement().execute("DROP TABLE IF EXISTS muestra; CREATE TABLE muestra (id integer, nombre text)");
            PreparedStatement insert = conexion.prepareStatement("INSERT INTO muestra VALUES (?, ?), (?, ?)");
            Object[] filas = {1, "Ana", 2, "Luis"};
            // Placeholders are numbered from 1, so filas[i] fills placeholder i+1, giving the rows
            // (1, 'Ana') and (2, 'Luis').
            for (int i = 0; i < filas.length; i++) {
                insert.setObject(i + 1, filas[i]);
            }
            insert.execute();
        }
    }

    /**
     * Indexes 0 to 4 come from the PG variables. Indexes 5 to 10 are the fixed path, module,
     * report file, output name "muestra", rep folder "target" and JSON. Index 11 is the SQL, and
     * the opciones follow as Main's optional words.
     */
    private static String[] argumentos(String sql, String... opciones) {
        List argumentos = new ArrayList();
        for (String nombre : new String[]{"HOST", "PORT", "DATABASE", "USER", "PASSWORD"}) {
            argumentos.add(System.getenv("PG" + nombre));
        }
        argumentos.addAll(Arrays.asList("target/reportes", "demo", "muestra.jasper", "muestra", "target",
                "{\"subtitulo\":\"Muestra\"}", sql));
        argumentos.addAll(Arrays.asList(opciones));
        return (String[]) argumentos.toArray(new String[0]);
    }

    @After
    public void cerrar() {
        for (Frame ventana : Frame.getFrames()) {
            ventana.dispose();
        }
    }

    @Test
    public void escribeElPdfConLasFilas() throws Exception {
        File pdf = new File("target/muestra.pdf");
        // Deletes any earlier PDF so that the read below sees only this run's output.
        pdf.delete();
        Main.main(argumentos(TODAS));
        // Page 1 must contain the subtitulo value from the JSON and both rows.
        String texto = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
        assertTrue(texto, texto.contains("Muestra") && texto.contains("1 Ana") && texto.contains("2 Luis"));
    }

    @Test
    public void sinFilasOConErrorNoEscribe() throws Exception {
        String[] a = argumentos("");
        // The output name "vacio" lets the test check afterwards that neither call wrote a PDF.
        Reporte reporte = new Reporte(new Consultar(a[0], a[1], a[2], a[3]), a[5], a[6], a[7], "vacio", new HashMap(), a[9]);
        reporte.setPass(a[4]);
        // id = 0 matches no row, so createReport returns false before filling.
        assertFalse(reporte.createReport("SELECT id, nombre FROM muestra WHERE id = 0"));
        try {
            // A missing table makes the query throw SQLException, which createReport rethrows as
            // JRException.
            reporte.createReport("SELECT id, nombre FROM no_existe");
            fail();
        } catch (JRException ex) {
            assertFalse(new File("target/vacio.pdf").exists());
        }
    }

    @Test
    public void convierteJson() {
        HashMap mapa = Utils.convertirJsonToHashMap("{\"id\":3,\"lista\":[{},{}]}");
        // The number 3 is a JSON primitive, so it arrives as the string "3", while the array stays
        // a JsonArray.
        assertEquals("3", mapa.get("id"));
        assertEquals(2, ((JsonArray) mapa.get("lista")).size());
    }

    @Test
    public void enlaceAbreLaFilaEnOtraVentana() throws Exception {
        // The test continues after main returns and then polls for the viewer window.
        Main.main(argumentos(TODAS, "visor"));
        JFrame primera = ventanas(1).get(0);
        assertEquals("muestra", primera.getTitle());
        // The first window is expected to use EXIT_ON_CLOSE because recusivo was never set here.
        assertEquals(JFrame.EXIT_ON_CLOSE, primera.getDefaultCloseOperation());
        // The elements are the title, then a line a row: the link of the row "2 Luis".
        responder(primera, (JRPrintHyperlink) elementos(primera).get(2), null);
        JFrame segunda = ventanas(2).get(1);
        // The window opened from the link is expected to use DISPOSE_ON_CLOSE, so closing it
        // leaves the first window open.
        assertEquals(JFrame.DISPOSE_ON_CLOSE, segunda.getDefaultCloseOperation());
        // Expects an empty first text element followed by the single selected row.
        assertEquals("[, 2 Luis]", textos(segunda));
    }

    @Test
    public void reporteMultiplePreguntaCualAbrir() throws Exception {
        Main.main(argumentos(TODAS, "visor"));
        JFrame primera = ventanas(1).get(0);
        // Builds a link by hand whose only parameter, reporte_multiple, lists two reports as JSON.
        // The JSON is written with single quotes, which are swapped for double quotes.
        JRBasePrintHyperlink enlace = new JRBasePrintHyperlink();
        enlace.setHyperlinkParameters(new JRPrintHyperlinkParameters());
        String informe = "{'nombre_reporte':'%s','modulo':'demo','reporte':'muestra','sql':'SELECT * FROM muestra WHERE id = %d'}";
        enlace.getHyperlinkParameters().addParameter(new JRPrintHyperlinkParameter("reporte_multiple", null,
                ("{'informes':[" + String.format(informe, "Uno", 1) + "," + String.format(informe, "Dos", 2) + "]}").replace('\'', '"')));
        // The first dialog is answered with no selection, which must open nothing: after the
        // second answer, "Dos", exactly two windows are open and the new one shows row 2.
        responder(primera, enlace, JOptionPane.UNINITIALIZED_VALUE);
        responder(primera, enlace, "Dos");
        assertEquals("[, 2 Luis]", textos(ventanas(2).get(1)));
        assertEquals(2, ventanas(2).size());
    }

    /** Hands the link to the window's viewer as a click does; answers the choice dialog with opcion. */
    private static void responder(JFrame ventana, final JRPrintHyperlink enlace, final Object opcion) throws Exception {
        // The viewer is the first component of the window's content pane.
        final HyperLinkTest visor = (HyperLinkTest) ventana.getContentPane().getComponent(0);
        // The link is followed later on the event thread, so a dialog it opens cannot block the
        // test thread that answers it.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    visor.gotoHyperlink(enlace);
                } catch (JRException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        // Polls up to 100 times at 100 ms intervals for a showing JDialog; when opcion is null no
        // dialog is expected and the loop is skipped.
        for (int i = 0; opcion != null && i < 100; i++) {
            Thread.sleep(100);
            for (Window dialogo : Window.getWindows()) {
                if (dialogo instanceof JDialog && dialogo.isShowing()) {
                    final JOptionPane panel = (JOptionPane) ((JDialog) dialogo).getContentPane().getComponent(0);
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            // Setting the input value and then the value closes the option pane as
                            // if opcion had been picked and OK pressed.
                            panel.setInputValue(opcion);
                            panel.setValue(JOptionPane.OK_OPTION);
                        }
                    });
                    return;
                }
            }
        }
        // Reached when opcion is null, which passes, or when no dialog appeared within about 10 s,
        // which fails.
        assertNull(opcion);
    }

    /** The open windows, once n are open or after 10 s, in the order they opened. */
    private static List<JFrame> ventanas(int n) throws Exception {
        List<JFrame> ventanas = new ArrayList();
        // The list is rebuilt on each round, so windows that have closed drop out and the count
        // reflects only the windows showing now.
        for (int i = 0; i < 100 && ventanas.size() < n; i++) {
            Thread.sleep(100);
            ventanas.clear();
            for (Frame ventana : Frame.getFrames()) {
                if (ventana.isShowing()) {
                    ventanas.add((JFrame) ventana);
                }
            }
        }
        return ventanas;
    }

    private static List elementos(JFrame ventana) throws Exception {
        // viewerContext is a private JRViewer field; reading it by reflection reaches the
        // JasperPrint that the window shows.
        Field contexto = JRViewer.class.getDeclaredField("viewerContext");
        contexto.setAccessible(true);
        return ((JRViewerController) contexto.get(ventana.getContentPane().getComponent(0))).getJasperPrint().getPages().get(0).getElements();
    }

    private static String textos(JFrame ventana) throws Exception {
        List textos = new ArrayList();
        for (Object elemento : elementos(ventana)) {
            // Every element on page 1 is cast to text, so a page such as the one above prints as
            // "[, 2 Luis]".
            textos.add(((JRPrintText) elemento).getFullText());
        }
        return textos.toString();
    }
}
