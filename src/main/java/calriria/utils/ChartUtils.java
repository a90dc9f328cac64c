/*
 * Adds a double-click handler to JavaFX charts. It moves the chart node itself into a new window
 * with Print and Save as PDF buttons, then puts it back into its former Pane when that window is
 * hidden. Since a node can have only one parent, the chart is missing from its original layout
 * while the enlarged window is open. The PDF export snapshots the chart, asks for a target file
 * and writes one A4 page with a centred title header, the scaled image and a date footer. A clone
 * helper builds a new chart of the same kind that reuses the original's data and axis objects.
 */
package calriria.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;

import javafx.embed.swing.SwingFXUtils;
import javafx.print.PrinterJob;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.Chart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class ChartUtils {

    // ---------------------------------------------------------
    // MAKE CHART ZOOMABLE + EXPORTABLE WITH BUTTON BAR
    // ---------------------------------------------------------
    public static void enableChartZoomAndExport(Chart chart) {

        // Listen for double click to enlarge chart
        chart.setOnMouseClicked(event -> {
            // Only the second click of a double-click acts. Consuming it stops the event from
            // bubbling to handlers on the chart's ancestors.
            if (event.getClickCount() == 2) {
                event.consume();

                // Instead of adding a copy of the chart to the window, we move it
                openChartInFullWindow(chart);
            }
        });
    }

    // ---------------------------------------------------------
    // OPEN ENLARGED CHART IN A SEPARATE STAGE (MOVE, NOT CLONE)
    // ---------------------------------------------------------
    private static void openChartInFullWindow(Chart originalChart) {

        // Store the parent and the chart's place in it so we can re-add it later
        Parent originalParent = originalChart.getParent();
        // The index must be read before the chart is reparented, because setting it as a
        // BorderPane centre removes it from this parent. A parent that is not a Pane, or no parent
        // at all, gives -1, and the hide handler then skips the restore.
        int originalIndex = originalParent instanceof Pane pane ? pane.getChildren().indexOf(originalChart) : -1;

        // Print button
        Button printBtn = new Button("Print");
        // Prints the chart as it is currently laid out in the enlarged window. A null job means no
        // printer job could be created. The job is ended only when the page printed successfully.
        printBtn.setOnAction(event -> {
            PrinterJob job = PrinterJob.createPrinterJob();
            if (job != null) {
                boolean proceed = job.showPrintDialog(originalChart.getScene().getWindow());
                if (proceed) {
                    boolean success = job.printPage(originalChart);
                    if (success) job.endJob();
                }
            }
        });

        // Save PDF button
        Button saveBtn = new Button("Save as PDF");
        saveBtn.setOnAction(event -> saveChartAsPDF(originalChart));

        HBox buttonBox = new HBox(10, saveBtn, printBtn);
        buttonBox.setStyle("-fx-alignment: center; -fx-padding: 10;");

        // Layout for the enlarged window
        BorderPane chartContainer = new BorderPane();
        // This reparents the chart: JavaFX removes it from originalParent's children
        // automatically.
        chartContainer.setCenter(originalChart);

        BorderPane layout = new BorderPane();
        layout.setCenter(chartContainer);
        layout.setBottom(buttonBox);

        Stage stage = new Stage();
        stage.setTitle("Enlarged View - " + originalChart.getTitle());
        stage.setScene(new Scene(layout, 800, 600));

        // When the window closes, re-add the chart back to original layout
        stage.setOnHidden(event -> {
            // The chart is restored only into a Pane, at its former index.
            if (originalParent != null && originalParent instanceof Pane) {
                ((Pane) originalParent).getChildren().add(originalIndex, originalChart);
            }
        });

        // show returns at once, so the chart stays in this window until the user closes it and the
        // onHidden handler restores it.
        stage.show();
    }

    // ---------------------------------------------------------
    // SAVE CHART AS PDF
    // ---------------------------------------------------------
    private static void saveChartAsPDF(Chart chart) {
        try {
            // The snapshot is taken before the file dialog opens, so it captures the chart at its
            // size in the enlarged window.
            WritableImage snapshot = chart.snapshot(new SnapshotParameters(), null);
            BufferedImage bufferedImage = SwingFXUtils.fromFXImage(snapshot, null);

            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save Chart as PDF");
            fileChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("PDF Files", "*.pdf")
            );

            // A cancelled dialog returns null, and nothing is written.
            File file = fileChooser.showSaveDialog(chart.getScene().getWindow());
            if (file != null) {

                // try-with-resources closes the document even if drawing or saving throws.
                try (PDDocument doc = new PDDocument()) {
                    PDPage page = new PDPage(PDRectangle.A4);
                    doc.addPage(page);

                    // This stream must be closed before doc.save, which happens at the end of this
                    // block.
                    PDPageContentStream content = new PDPageContentStream(doc, page);

                    PDImageXObject pdfImage = LosslessFactory.createFromImage(doc, bufferedImage);

                    // Space allocations
                    float headerHeight = 50;
                    float footerHeight = 30;

                    // Maximum available height for image
                    float availableHeight = PDRectangle.A4.getHeight() - headerHeight - footerHeight;

                    // Compute scale
                    float scale = Math.min(
                            PDRectangle.A4.getWidth() / pdfImage.getWidth(),
                            availableHeight / pdfImage.getHeight()
                    );

                    // Scale is the smaller of the width and height ratios, so the whole image
                    // fits. For example, an 800x550 pixel snapshot on A4 (about 595x842 pt, with
                    // about 762 pt available) gives min(0.744, 1.385) = 0.744, so about 595x409
                    // pt. Smaller snapshots are scaled up.
                    float imgWidth = pdfImage.getWidth() * scale;
                    float imgHeight = pdfImage.getHeight() * scale;

                    float x = (PDRectangle.A4.getWidth() - imgWidth) / 2;
                    // PDF coordinates start at the bottom-left, so y is chosen to put the image's
                    // top edge just under the 50 pt header band. Any spare height is left below
                    // the image, above the footer.
                    float y = PDRectangle.A4.getHeight() - headerHeight - imgHeight;

                    // HEADER: TITLE
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 16);

                    // The width is estimated as half the font size per character. For example, 20
                    // characters give 160 pt, centred at about 217 pt. A chart with no title gets an
                    // empty header.
                    String title = chart.getTitle() == null ? "" : chart.getTitle();
                    float titleWidth = title.length() * 16 * 0.5f;
                    // The title baseline sits 30 pt below the top edge, inside the header band.
                    content.newLineAtOffset((PDRectangle.A4.getWidth() - titleWidth) / 2,
                            PDRectangle.A4.getHeight() - 30);

                    content.showText(title);
                    content.endText();

                    // IMAGE
                    content.drawImage(pdfImage, x, y, imgWidth, imgHeight);

                    // FOOTER: DATE
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);

                    // LocalDate.toString gives the ISO yyyy-MM-dd form.
                    String todayDate = LocalDate.now().toString();

                    // Positions the footer 50 pt from the left edge and 20 pt above the bottom
                    // edge.
                    content.newLineAtOffset(50, 20);
                    content.showText("Generated on: " + todayDate);

                    content.endText();

                    content.close();

                    doc.save(file);
                }
            }

        } catch (Exception ex) {
            // Failures in the snapshot, PDF drawing or saving are printed and then shown in a
            // modal error alert.
            ex.printStackTrace();
            new Alert(Alert.AlertType.ERROR, "Failed to save the chart as PDF: " + ex.getMessage()).showAndWait();
        }
    }

    // ---------------------------------------------------------
    // CLONE CHART UTILITY
    // ---------------------------------------------------------
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Chart cloneChart(Chart original) {
        // Builds a new chart of the same kind with the same title. It adds the original's data
        // objects and passes its axis objects directly, without copying either. Any other chart
        // type is returned unchanged.
        if (original instanceof PieChart pie) {
            PieChart newChart = new PieChart();
            newChart.setTitle(pie.getTitle());
            newChart.getData().addAll(pie.getData());
            return newChart;
        } else if (original instanceof BarChart<?, ?> bar) {
            BarChart newChart = new BarChart(bar.getXAxis(), bar.getYAxis());
            newChart.setTitle(bar.getTitle());
            newChart.getData().addAll(bar.getData());
            return newChart;
        } else if (original instanceof LineChart<?, ?> line) {
            LineChart newChart = new LineChart(line.getXAxis(), line.getYAxis());
            newChart.setTitle(line.getTitle());
            newChart.getData().addAll(line.getData());
            return newChart;
        }
        return original;
    }
}
