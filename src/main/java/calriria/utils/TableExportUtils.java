/*
 * Turns a JavaFX TableView into a CSV file, a PDF document or a printed A4 page, and finds the row
 * item under a mouse click. The two exports ask for a target file with a FileChooser, then walk
 * the table's columns from index 1 on, skipping column 0, and read each cell with
 * TableColumn.getCellData for each item of the supplied list; the result is reported in a modal
 * alert. Printing lays the table out, scales it uniformly to the printable area, prints, then
 * removes the scale. printTableWithoutFirstColumn hides column 0 around that print call and
 * restores its visibility in a finally block.
 */
package calriria.utils;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.transform.Scale;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class TableExportUtils {

    /**
     * Export any TableView and its corresponding data list to CSV.
     */
    public static <T> void exportToCSV(Stage stage, TableView<T> table, List<T> dataList, String defaultFileName) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save CSV File");
        fileChooser.setInitialFileName(defaultFileName + ".csv");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));

        // showSaveDialog blocks until the user chooses; null means the dialog was cancelled, and
        // the method then returns without a message.
        File file = fileChooser.showSaveDialog(stage);
        if (file != null) {
            // FileWriter overwrites any existing file at the chosen path.
            try (FileWriter writer = new FileWriter(file)) {

                // Write header (skip first auto-index column)
                for (int i = 1; i < table.getColumns().size(); i++) {
                    TableColumn<T, ?> col = table.getColumns().get(i);
                    writer.write(col.getText());
                    // Commas go only between fields, so with four table columns indexes 1 to 3 are
                    // written with commas after 1 and 2 and no trailing comma.
                    if (i < table.getColumns().size() - 1) writer.write(",");
                }
                writer.write("\n");

                // Write rows
                for (T item : dataList) {
                    for (int i = 1; i < table.getColumns().size(); i++) {
                        TableColumn<T, ?> col = table.getColumns().get(i);
                        // getCellData runs the column's value factory on the given item, so rows
                        // come from dataList, not from the table's own items, and the caller
                        // decides which rows are exported.
                        Object cellValue = col.getCellData(item);
                        // A value holding a comma, quote or line break is quoted, e.g. 1,200 as "1,200".
                        String printable = (cellValue == null) ? "" : csvField(cellValue);
                        writer.write(printable);
                        if (i < table.getColumns().size() - 1) writer.write(",");
                    }
                    writer.write("\n");
                }

                // Flushing before the alert puts the written text into the file before the user is
                // told it is done.
                writer.flush();
                showAlert("Export Successful", "CSV exported successfully to:\n" + file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
                // The exception message is shown; whatever was written before the failure remains
                // in the file.
                showAlert("Export Failed", "An error occurred while exporting:\n" + e.getMessage());
            }
        }
    }

    /**
     * Export any TableView to PDF.
     */
    public static <T> void exportToPDF(Stage stage, TableView<T> table, List<T> dataList, String defaultFileName, String title) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save PDF File");
        fileChooser.setInitialFileName(defaultFileName + ".pdf");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files", "*.pdf"));

        File file = fileChooser.showSaveDialog(stage);
        if (file != null) {
            // The check runs after the dialog and looks at the table's items, so the user picks a
            // file before learning there is nothing to export.
            if (table.getItems().isEmpty()) {
                showAlert("No Data", "There is no data to export.");
                return;
            }

            Document document = new Document();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // getInstance binds the document to the stream and must come before open(), or the
                // added content never reaches the file.
                PdfWriter.getInstance(document, fos);
                document.open();

                // Title
                Font titleFont = new Font(Font.FontFamily.HELVETICA, 16, Font.BOLD);
                Paragraph titleParagraph = new Paragraph(title, titleFont);
                titleParagraph.setAlignment(Paragraph.ALIGN_CENTER);
                document.add(titleParagraph);
                // A one-space paragraph produces one blank line between the title and the table.
                document.add(new Paragraph(" ")); // spacer

                // Table setup (skip first auto-index column)
                int columnCount = table.getColumns().size() - 1;
                PdfPTable pdfTable = new PdfPTable(columnCount);
                // At 100% the table spans the page width with equal relative column widths.
                pdfTable.setWidthPercentage(100);

                Font headerFont = new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD);
                Font cellFont = new Font(Font.FontFamily.HELVETICA, 10);

                // Table headers
                for (int i = 1; i < table.getColumns().size(); i++) {
                    TableColumn<T, ?> col = table.getColumns().get(i);
                    PdfPCell cell = new PdfPCell(new Phrase(col.getText(), headerFont));
                    cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
                    pdfTable.addCell(cell);
                }

                // Table rows
                for (T item : dataList) {
                    // PdfPTable fills cells left to right and starts a new row after columnCount
                    // cells, so each item forms one row as long as this loop emits the same count
                    // as the header loop.
                    for (int i = 1; i < table.getColumns().size(); i++) {
                        TableColumn<T, ?> col = table.getColumns().get(i);
                        Object cellValue = col.getCellData(item);
                        String display = (cellValue == null) ? "" : cellValue.toString();
                        pdfTable.addCell(new Phrase(display, cellFont));
                    }
                }

                document.add(pdfTable);
                // Closing the document writes the end of the PDF while the stream is still open;
                // try-with-resources closes the stream after this.
                document.close();

                showAlert("Export Successful", "PDF exported successfully to:\n" + file.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                showAlert("Export Failed", "An error occurred while exporting PDF:\n" + e.getMessage());
            }
        }
    }

    /** A CSV field: in double quotes, its quotes doubled, when it holds a comma, quote or line break. */
    public static String csvField(Object value) {
        String text = String.valueOf(value);
        // (?s) lets the dot match line breaks, so a break anywhere is found; e.g. say "hi" becomes
        // "say ""hi""" in quotes, while plain text such as abc is returned as is.
        return text.matches("(?s).*[,\"\r\n].*") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }

    /**
     * The item of the table row a click lands on, not the row selected before, so a click on empty
     * space or the header gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T clickedItem(MouseEvent event) {
        // The intersected node is the deepest node under the pointer, such as a cell's text, so
        // the loop climbs parents until it reaches the enclosing TableRow.
        Node clicked = event.getPickResult().getIntersectedNode();
        while (clicked != null && !(clicked instanceof TableRow)) clicked = clicked.getParent();
        // An empty filler row below the data is still a TableRow, and its item is null; the
        // unchecked cast means a wrong T shows up as a ClassCastException where the caller uses
        // the result.
        return clicked instanceof TableRow<?> row ? (T) row.getItem() : null;
    }

    private static void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setContentText(message);
        // showAndWait blocks, so the calling export returns only after the user closes the alert.
        alert.showAndWait();
    }
    
    /**
     * Print a TableView on A4 paper, scaled to fit the printable area.
     *
     * @param table       the JavaFX TableView to print
     * @param ownerStage  stage to anchor the print dialog to (can be null)
     * @param landscape   true => LANDSCAPE, false => PORTRAIT
     */
    public static <T> void printTableFittedA4(TableView<T> table, Stage ownerStage, boolean landscape) {
        // getDefaultPrinter returns null when no printer is configured.
        Printer printer = Printer.getDefaultPrinter();
        if (printer == null) {
            showAlert("No printer found", "Please install or select a printer.");
            return;
        }

        PrinterJob job = PrinterJob.createPrinterJob(printer);
        if (job == null) {
            showAlert("Print error", "Could not create a print job.");
            return;
        }

        // A4 page layout
        PageLayout pageLayout = printer.createPageLayout(
                Paper.A4,
                landscape ? PageOrientation.LANDSCAPE : PageOrientation.PORTRAIT,
                Printer.MarginType.DEFAULT
        );

        // Ensure layout is applied
        table.applyCss();
        // A CSS and layout pass makes the bounds read below reflect the current columns, for
        // example after printTableWithoutFirstColumn has just hidden column 0.
        table.layout();

        // Fit table to printable area (uniform scale)
        double printableW = pageLayout.getPrintableWidth();
        double printableH = pageLayout.getPrintableHeight();

        // The bounds are measured before the scale is added, so they give the table's unscaled
        // size.
        double nodeW = table.getBoundsInParent().getWidth();
        double nodeH = table.getBoundsInParent().getHeight();

        double scaleX = printableW / nodeW;
        double scaleY = printableH / nodeH;
        // The smaller factor makes both sides fit with the aspect ratio kept; e.g. a 523 x 770
        // printable area and a 1046 x 500 table give 0.5 and 1.54, so 0.5 and a 523 x 250 print; a
        // small table is enlarged by a factor above 1.
        double scale  = Math.min(scaleX, scaleY);

        // Pivoting at (0, 0) keeps the table's top-left corner in place while it shrinks or grows.
        Scale transform = new Scale(scale, scale, 0, 0);

        // Apply scaling
        table.getTransforms().add(transform);

        // showPrintDialog returns false when the user cancels, and then nothing is printed.
        boolean proceed = job.showPrintDialog(ownerStage);
        if (proceed) {
            // The scale stays on the table until after printPage, then is removed so the on-screen
            // table returns to its normal size.
            boolean ok = job.printPage(pageLayout, table);
            if (ok) {
                job.endJob();
            }
        }

        // Reset transform
        table.getTransforms().remove(transform);
    }

    /**
     * Temporarily hide the first column (usually index), print, then restore visibility.
     */
    public static <T> void printTableWithoutFirstColumn(TableView<T> table, Stage ownerStage, boolean landscape) {
        if (table.getColumns().isEmpty()) {
            showAlert("Nothing to print", "The table has no columns.");
            return;
        }

        TableColumn<T, ?> first = table.getColumns().get(0);
        // The earlier visibility is kept so a column the user had already hidden stays hidden
        // afterwards.
        boolean wasVisible = first.isVisible();

        first.setVisible(false); // hide index column
        try {
            // The finally block restores column 0 even if printing throws.
            printTableFittedA4(table, ownerStage, landscape);
        } finally {
            first.setVisible(wasVisible); // restore
        }
    }


}
