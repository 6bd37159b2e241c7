/*
 * Loads a compiled Jasper report from disk, runs the caller's SQL over a fresh connection from
 * Consultar and fills the report from the result set. The filled print then either goes to an
 * on-screen viewer, which receives this Reporte, or is written as a PDF into rep_folder. setPass,
 * setVerVisor and setRecusivo must be called before createReport, because these values are read
 * only during that call. The getters expose the connection settings, paths and parameters to the
 * viewer.
 */
package pypdf;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import javax.swing.JFrame;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import utils.HyperLinkTest;

public class Reporte {

    private final Consultar consultar;
    private final String path, esquema, ireport, ireport_out, rep_folder;
    private final HashMap parametros;
    private String pass;
    private boolean verVisor, recusivo;

    public Reporte(Consultar consultar, String path, String esquema, String ireport, String ireport_out,
            HashMap parametros, String rep_folder) {
        this.consultar = consultar;
        this.path = path;
        this.esquema = esquema;
        this.ireport = ireport;
        this.ireport_out = ireport_out;
        this.parametros = parametros;
        this.rep_folder = rep_folder;
    }

    /**
     * Fills <path>/<esquema>/<ireport> with the rows of sql, or returns false when there are none.
     */
    public boolean createReport(String sql) throws JRException, IOException {
        // Resolves path/esquema/ireport, for example target/reportes + demo + muestra.jasper. The
        // file must hold a serialized JasperReport or the cast fails.
        JasperReport jasperReport = (JasperReport) JRLoader.loadObject(new File(new File(path, esquema), ireport));
        JasperPrint print;
        try (Connection conexion = consultar.getConexion(pass);
                ResultSet rs = conexion.createStatement().executeQuery(sql)) {
            // isBeforeFirst is false on an empty result, so nothing is filled or written. The
            // connection and result set still close through try-with-resources.
            if (!rs.isBeforeFirst()) {
                return false;
            }
            // Filling happens while the result set is still open, since the data source reads rows
            // from it. The fill works on a copy of the map, so parametros itself stays as passed
            // in.
            print = JasperFillManager.fillReport(jasperReport, new HashMap(parametros), new JRResultSetDataSource(rs));
        } catch (SQLException ex) {
            // SQL failures, including a bad query, reach the caller as JRException, and no file is
            // written in that case.
            throw new JRException(ex);
        }
        if (verVisor) {
            // When recusivo is set, closing the window only disposes it; otherwise closing it ends
            // the JVM.
            HyperLinkTest.openReport(print.getName(), recusivo ? JFrame.DISPOSE_ON_CLOSE : JFrame.EXIT_ON_CLOSE,
                    new HyperLinkTest(print, this));
        } else {
            // Output goes to rep_folder/ireport_out.pdf, for example target/muestra.pdf.
            JasperExportManager.exportReportToPdfFile(print, new File(rep_folder, ireport_out + ".pdf").getPath());
        }
        return true;
    }

    public Consultar getConsultar() {
        return consultar;
    }

    public String getPath() {
        return path;
    }

    public String getRep_folder() {
        return rep_folder;
    }

    public HashMap getParametros() {
        return parametros;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public void setVerVisor(boolean verVisor) {
        this.verVisor = verVisor;
    }

    public void setRecusivo(boolean recusivo) {
        this.recusivo = recusivo;
    }
}
