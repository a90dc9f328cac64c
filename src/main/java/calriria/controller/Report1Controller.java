/*
 * A JavaFX report screen that draws one bar series for the range between two date pickers. Income
 * and expenditure show the summed amounts per item description from TransactionsT, breeding shows
 * the number of events per event name, and health shows the number of records per disease. Each
 * loader clears the chart, formats both dates as yyyyMMdd and compares them with the first eight
 * characters of the stored date column, so both ends of the range are included. The count reports
 * install an integer tick formatter with unit 1, and the amount report puts the default formatter
 * back. initialize sets the last twelve months and shows Income first.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.utils.ChartUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;

public class Report1Controller {

  @FXML
  private HBox reportButtons;

  @FXML
  private Button salesBtn;

  @FXML
  private Button expenditureBtn;

  @FXML
  private Button breedingBtn;

  @FXML
  private Button healthBtn;

  @FXML
  private Button milkBtn;

  @FXML
  private HBox dateEntry;

  @FXML
  private DatePicker startDate;

  @FXML
  private DatePicker endDate;

  @FXML
  private ScrollPane graphArea;

  @FXML
  private BarChart<String, Number> reportChart;

  @FXML
  private CategoryAxis xAxis;

  @FXML
  private NumberAxis yAxis;

  @FXML
  private Label totalAmountLabel;

  @FXML
  public void initialize() {
    // Set default dates (last 12 months)
    LocalDate today = LocalDate.now();
    endDate.setValue(today);
    // The dates are set before the first load, since every loader returns early when a date is
    // null. If a user later picks a start after the end, BETWEEN matches nothing and the chart is
    // empty.
    startDate.setValue(today.minusMonths(12));

    // Load default data
    loadTransactionData("Income");
    ChartUtils.enableChartZoomAndExport(reportChart);
  }

  @FXML
  public void onClickSales(ActionEvent event) {
    loadTransactionData("Income");
  }

  @FXML
  public void onClickExpenditure(ActionEvent event) {
    loadTransactionData("Expenditure");
  }

  @FXML
  public void onClickBreeding(ActionEvent event) {
    loadEventCounts();
  }

  @FXML
  public void onClickHealth(ActionEvent event) {
    loadHealthCounts();
  }

  @FXML
  public void onClickMilk(ActionEvent event) {
  }

  /**
   * transactionType must equal the stored Transaction_Type exactly, as "Income" or "Expenditure".
   */
  private void loadTransactionData(String transactionType) {
    reportChart.getData().clear();

    LocalDate start = startDate.getValue();
    LocalDate end = endDate.getValue();

    // The chart is already cleared, so a missing date leaves it empty.
    if (start == null || end == null) {
      return;
    }
    // Fixed-width yyyyMMdd strings, year first, sort as text in date order, which lets BETWEEN
    // compare them as strings.
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
    String startStr = start.format(formatter);
    String endStr = end.format(formatter);


    String sql = "SELECT Item_Description, SUM(Amount_Paid) as totalPaid "
            + "FROM TransactionsT "
            + "WHERE Transaction_Type = ? "
            + "AND substr(Transaction_Date, 1, 8) BETWEEN ? AND ? "
            + "GROUP BY Item_Description "
            + "ORDER BY Item_Description";

    try (Connection conn = DatabaseHelper.connect();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {

      pstmt.setString(1, transactionType);
      pstmt.setString(2, startStr);
      pstmt.setString(3, endStr);

      // The result set is closed along with its statement when the try block ends.
      ResultSet rs = pstmt.executeQuery();

      XYChart.Series<String, Number> series = new XYChart.Series<>();
      // LocalDate prints in ISO form inside the series name.
      series.setName(transactionType + " (" + start + " to " + end + ")");

      double grandTotal = 0;

      while (rs.next()) {
        String itemDesc = rs.getString("Item_Description");
        // An SQL NULL sum reads as 0.
        double totalPaid = rs.getDouble("totalPaid");
        // For example, items summing to 1200.5 and 300 give a title ending "Total: 1,500.50".
        grandTotal += totalPaid;

        series.getData().add(new XYChart.Data<>(itemDesc, totalPaid));
      }

      reportChart.getData().add(series);
      xAxis.setLabel("Description");
      yAxis.setLabel("Amount");
      // Amounts keep their decimals, whatever a count report set before
      yAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(yAxis));
      reportChart.setTitle(transactionType + " Report - Total: " + String.format("%,.2f", grandTotal));

    } catch (SQLException ex) {
      ex.printStackTrace();
      // The chart stays empty because it was cleared before the query.
      showAlert("Failed to load the report: " + ex.getMessage());
    }
  }

  private void loadEventCounts() {
    reportChart.getData().clear();
    totalAmountLabel.setText(""); // Clear total amount for count-based reports

    LocalDate start = startDate.getValue();
    LocalDate end = endDate.getValue();

    if (start == null || end == null) {
      return;
    }
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
    String startStr = start.format(formatter);
    String endStr = end.format(formatter);

    // COUNT(*) counts the event rows for each Event_Name within the range.
    String sql = "SELECT Event_Name, COUNT(*) as eventCount "
            + "FROM EventsT "
            + "WHERE substr(Event_Date, 1, 8) BETWEEN ? AND ? "
            + "GROUP BY Event_Name "
            + "ORDER BY Event_Name";

    try (Connection conn = DatabaseHelper.connect();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {

      pstmt.setString(1, startStr);
      pstmt.setString(2, endStr);

      ResultSet rs = pstmt.executeQuery();

      XYChart.Series<String, Number> series = new XYChart.Series<>();
      series.setName("Events (" + start + " to " + end + ")");

      while (rs.next()) {
        String eventName = rs.getString("Event_Name");
        int count = rs.getInt("eventCount");

        XYChart.Data<String, Number> dataPoint = new XYChart.Data<>(eventName, count);
        series.getData().add(dataPoint);
      }

      reportChart.getData().add(series);
      xAxis.setLabel("Event");
      yAxis.setLabel("Number");
      reportChart.setTitle("Event Counts Report");
      // Counts are whole numbers, so tick labels are shown as integers. The amount reports put
      // back the default formatter.
      yAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(yAxis) {
        @Override
        public String toString(Number object) {
          return String.valueOf(object.intValue());
        }
      });

      yAxis.setTickUnit(1);
      // This keeps zero on the axis so bar heights start from a zero baseline.
      yAxis.setForceZeroInRange(true);

    } catch (SQLException ex) {
      ex.printStackTrace();
      showAlert("Failed to load the event counts: " + ex.getMessage());
    }
  }

  /**
   * Works like loadEventCounts, but on HealthT grouped by Disease, with the same date filtering
   * and integer axis.
   */
  private void loadHealthCounts() {
    reportChart.getData().clear();
    totalAmountLabel.setText(""); // Clear total amount for count-based reports
    LocalDate start = startDate.getValue();
    LocalDate end = endDate.getValue();
    if (start == null || end == null) {
      return;
    }
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
    String startStr = start.format(formatter);
    String endStr = end.format(formatter);

    String sql = "SELECT Disease, COUNT(*) as diseaseCount "
            + "FROM HealthT "
            + "WHERE substr(Health_Date, 1, 8) BETWEEN ? AND ? "
            + "GROUP BY Disease "
            + "ORDER BY Disease";

    try (Connection conn = DatabaseHelper.connect();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {

      pstmt.setString(1, startStr);
      pstmt.setString(2, endStr);

      ResultSet rs = pstmt.executeQuery();

      XYChart.Series<String, Number> series = new XYChart.Series<>();
      series.setName("Health (" + start + " to " + end + ")");

      while (rs.next()) {
        String disease = rs.getString("Disease");
        int count = rs.getInt("diseaseCount");

        XYChart.Data<String, Number> dataPoint = new XYChart.Data<>(disease, count);
        series.getData().add(dataPoint);
      }

      reportChart.getData().add(series);
      xAxis.setLabel("Disease");
      yAxis.setLabel("Number");
      reportChart.setTitle("Health Report");
      // intValue truncates, so a tick value of 2.5 would be shown as "2".
      yAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(yAxis) {
        @Override
        public String toString(Number object) {
          return String.valueOf(object.intValue());
        }
      });
      yAxis.setTickUnit(1);                 // step in increments of 1
      yAxis.setForceZeroInRange(true);      // start at 0

    } catch (SQLException ex) {
      ex.printStackTrace();
      showAlert("Failed to load the health counts: " + ex.getMessage());
    }
  }

  /**
   * showAndWait blocks until the user dismisses the dialog, so the failed load returns only after
   * that.
   */
  private void showAlert(String message) {
    Alert alert = new Alert(Alert.AlertType.ERROR);
    alert.setTitle("Database Error");
    alert.setHeaderText(null);
    alert.setContentText(message);
    alert.showAndWait();
  }
}
