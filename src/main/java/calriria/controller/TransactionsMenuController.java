/*
 * Shows the transactions table from the database and keeps it in step with forms that add, edit,
 * serve or delete records. Every row of TransactionsT, joined with its supplier name, is read into
 * an observable list. A FilteredList wraps that list, and the table shows the filtered view; the
 * search box's text sets the filter predicate. After each successful load, separate SUM queries
 * recompute the income, expenditure, payments and net-income labels. The add, serve and edit forms
 * reload the list when they close, and a delete reloads it after its batch runs, so the table and
 * totals match the database.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.CurrencyCellFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

public class TransactionsMenuController {

  @FXML
  private Button btnRefresh;

  @FXML
  private TextArea txtIncome;

  @FXML
  private TextArea txtPayments;

  @FXML
  private TextArea txtNetIncome;

  @FXML
  private TextArea txtExpenditure;

  @FXML
  private TextArea txtPayment;

  @FXML
  private Button btnTransaction;

  @FXML
  private Button btnDeleteTransaction;

  @FXML
  private Button btnSpoiltStock;

  @FXML
  private TextArea txtSpoiltStock;

  @FXML
  private TextField searchBox;

  @FXML
  private TableView<Transaction> tblTransactions;

  /**
   * The table shows a FilteredList built over this list, so reloads must clear and refill this
   * same instance; assigning a new list would leave the filter and table on the old one.
   */
  private final ObservableList<Transaction> transactionData = FXCollections.observableArrayList();

  @FXML
  private TableColumn<Transaction, Integer> clmTransactionId;

  @FXML
  private TableColumn<Transaction, String> clmTransactionDate;

  @FXML
  private TableColumn<Transaction, String> clmTransactionType;

  @FXML
  private TableColumn<Transaction, String> clmTransactionItemType;

  @FXML
  private TableColumn<Transaction, String> clmTransactionDescription;

  @FXML
  private TableColumn<Transaction, Double> clmTransactionQuantity;

  @FXML
  private TableColumn<Transaction, Double> clmTransactionUnitPrice;

  @FXML
  private TableColumn<Transaction, Double> clmTransactionTotalPrice;

  @FXML
  private TableColumn<Transaction, Double> clmTransactionAmountPaid;

  @FXML
  private TableColumn<Transaction, Double> clmTransactionBalance;

  @FXML
  private TableColumn<Transaction, String> clmTransactionPaymentMode;

  @FXML
  private TableColumn<Transaction, String> clmTransactionSupplierName;

  @FXML
  private TableColumn<Transaction, String> clmTransactionNotes;

  /**
   * Order matters here: columns are bound first, then the list is loaded, then it is wrapped and
   * handed to the table; because the FilteredList observes its source, every later reload still
   * shows through.
   */
  @FXML
  public void initialize() {
    // PropertyValueFactory finds each value through a getter derived from the property name, e.g.
    // "transactionId" -> getTransactionId(); if a name and getter disagree, the column shows empty
    // cells instead of failing at compile time.
    clmTransactionId.setCellValueFactory(new PropertyValueFactory<>("transactionId"));
    clmTransactionDate.setCellValueFactory(new PropertyValueFactory<>("transactionDate"));
    clmTransactionType.setCellValueFactory(new PropertyValueFactory<>("transactionType"));
    clmTransactionItemType.setCellValueFactory(new PropertyValueFactory<>("transactionItemType"));
    clmTransactionDescription.setCellValueFactory(new PropertyValueFactory<>("transactionDescription"));
    clmTransactionQuantity.setCellValueFactory(new PropertyValueFactory<>("transactionQuantity"));
    clmTransactionUnitPrice.setCellValueFactory(new PropertyValueFactory<>("transactionUnitPrice"));
    clmTransactionTotalPrice.setCellValueFactory(new PropertyValueFactory<>("transactionTotalPrice"));
    clmTransactionAmountPaid.setCellValueFactory(new PropertyValueFactory<>("transactionAmountPaid"));
    clmTransactionBalance.setCellValueFactory(new PropertyValueFactory<>("transactionBalance"));
    clmTransactionPaymentMode.setCellValueFactory(new PropertyValueFactory<>("transactionPaymentMode"));
    clmTransactionSupplierName.setCellValueFactory(new PropertyValueFactory<>("transactionSupplierName"));
    clmTransactionNotes.setCellValueFactory(new PropertyValueFactory<>("transactionNotes"));

    // Quantity gets the number-only factory, while the four money columns share the currency
    // factory, which is also used to format the totals labels.
    clmTransactionQuantity.setCellFactory(CurrencyCellFactory.getNumberOnly());
    clmTransactionUnitPrice.setCellFactory(CurrencyCellFactory.get());
    clmTransactionTotalPrice.setCellFactory(CurrencyCellFactory.get());
    clmTransactionAmountPaid.setCellFactory(CurrencyCellFactory.get());
    clmTransactionBalance.setCellFactory(CurrencyCellFactory.get());

    // Multiple selection feeds the batch delete; the listener runs on every selection change, so
    // the delete button shows only while at least one row is selected.
    tblTransactions.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    tblTransactions.getSelectionModel().getSelectedItems().addListener((ListChangeListener.Change<? extends Transaction> change) -> {
      btnDeleteTransaction.setVisible(!tblTransactions.getSelectionModel().getSelectedItems().isEmpty());
    });

    loadTransactionsData(transactionData);

    // The starting predicate accepts every row, so the full list shows until something is typed.
    FilteredList<Transaction> filteredData = new FilteredList<>(transactionData, p -> true);
    // A new predicate is set on each text change, capturing the current text; the FilteredList
    // re-evaluates every row of the source against it.
    searchBox.textProperty()
        .addListener(
            (observable, oldValue, newValue) -> filteredData.setPredicate(transaction -> {
              // Clearing the box restores the unfiltered view.
              if (newValue == null || newValue.isEmpty()) {
                return true;
              }
              // Matching is a case-insensitive substring test tried in order: date, type, item
              // type, then supplier name; description and notes are not searched. For example,
              // typing "INC" becomes "inc" and matches a row whose type is "Income".
              String lowerCaseFilter = newValue.toLowerCase();

              if (transaction.getTransactionDate().toLowerCase().contains(lowerCaseFilter)) {
                return true;
              } else if (transaction.getTransactionType().toLowerCase().contains(lowerCaseFilter)) {
                return true;
              } else if (transaction.getTransactionItemType().toLowerCase().contains(lowerCaseFilter)) {
                return true;
              } else
                // Supplier name is null when no supplier is linked (LEFT JOIN)
                return transaction.getTransactionSupplierName() != null
                    && transaction.getTransactionSupplierName().toLowerCase().contains(lowerCaseFilter);
            }));
    // The table is bound to the filtered view, so selections and the Edit and Delete actions only
    // see rows that pass the current search.
    tblTransactions.setItems(filteredData);

    ContextMenu contextMenu = new ContextMenu();
    MenuItem editItem = new MenuItem("Edit");
    // With several rows selected, Edit opens just the one item the selection model reports as its
    // selected item.
    editItem.setOnAction(event -> {
      Transaction selectedTransaction = tblTransactions.getSelectionModel().getSelectedItem();
      if (selectedTransaction != null) {
        openEditForm(selectedTransaction);
      } else {
        showAlert("No Selection", "Please select a transaction to edit.");
      }
    });

    MenuItem deleteItem = new MenuItem("Delete");
    // The delete handler never reads its event argument, so passing null lets the menu reuse the
    // button's handler.
    deleteItem.setOnAction(event -> onClickDeleteTransaction(null));

    contextMenu.getItems().addAll(editItem, deleteItem);

    tblTransactions.setContextMenu(contextMenu);
  }

  /**
   * Runs three SUM queries on one connection. A SUM over no matching rows yields SQL NULL, which
   * getDouble reads as 0, so an empty table shows zero totals. Payments are picked by Item_Type,
   * not Transaction_Type, so a payment row can also be counted in income or expenditure. If any
   * query fails, no label is updated, and the earlier text stays.
   */
  private void calculateTotals() {
    double totalIncome = 0.0;
    double totalExpenditure = 0.0;
    double totalPayments = 0.0;

    try (Connection conn = DatabaseHelper.connect()) {
      String incomeQuery = "SELECT SUM(Total_Price) AS TotalIncome FROM TransactionsT WHERE Transaction_Type = 'Income'";
      // Each ResultSet is closed along with the statement that produced it when the
      // try-with-resources block ends.
      try (PreparedStatement stmt = conn.prepareStatement(incomeQuery)) {
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
          totalIncome = rs.getDouble("TotalIncome");
        }
      }

      String expenditureQuery = "SELECT SUM(Total_Price) AS TotalExpenditure FROM TransactionsT WHERE Transaction_Type = 'Expenditure'";
      try (PreparedStatement stmt = conn.prepareStatement(expenditureQuery)) {
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
          totalExpenditure = rs.getDouble("TotalExpenditure");
        }
      }

      String paymentsQuery = "SELECT SUM(Total_Price) AS TotalPayments FROM TransactionsT WHERE Item_Type = 'Payments'";
      try (PreparedStatement stmt = conn.prepareStatement(paymentsQuery)) {
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
          totalPayments = rs.getDouble("TotalPayments");
        }
      }

      // Each label holds a heading and the formatted amount on two lines.
      txtIncome.setText("Gross Income\n" + CurrencyCellFactory.formatCurrency(totalIncome));
      txtExpenditure.setText("Total Expenditure\n" + CurrencyCellFactory.formatCurrency(totalExpenditure));
      txtPayments.setText("Total Payments\n" + CurrencyCellFactory.formatCurrency(totalPayments));

      // Net income leaves payments out: for example, income 5000 and expenditure 3200 give a net
      // of 1800, whatever the payments total is.
      double netIncome = totalIncome - totalExpenditure;
      txtNetIncome.setText("Net Income\n" + CurrencyCellFactory.formatCurrency(netIncome));

    } catch (SQLException e) {
      e.printStackTrace();
      showAlert("Database Error", "Failed to calculate totals: " + e.getMessage());
    }
  }

  /**
   * Refills the given list, which the table's filtered view wraps, with one Transaction per row,
   * then recalculates the totals. A failure leaves the rows read so far in the list and reports
   * the error in an alert.
   */
  private void loadTransactionsData(ObservableList<Transaction> transactionData) {
    // Clearing first keeps a reload from duplicating rows that are already in the list.
    transactionData.clear();
    // The LEFT JOIN keeps transactions with no matching supplier; their Supplier_Name comes back
    // null, which the search predicate checks for.
    try (Connection conn = DatabaseHelper.connect();
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("SELECT t.*, s.Supplier_Name\r\n" +
            "FROM TransactionsT t\r\n" +
            "LEFT JOIN SuppliersT s ON t.Buyer_Supplier = s.Supplier_ID")) {

      while (rs.next()) {
        // Constructor arguments follow the same order as the Transaction constructor; numeric
        // columns that hold NULL are read as 0 by getDouble.
        transactionData.add(new Transaction(
            rs.getInt("Transaction_ID"),
            rs.getString("Transaction_Date"),
            rs.getString("Transaction_Type"),
            rs.getString("Item_Type"),
            rs.getString("Item_Description"),
            rs.getDouble("Quantity"),
            rs.getDouble("Unit_Price"),
            rs.getDouble("Total_Price"),
            rs.getDouble("Amount_Paid"),
            rs.getDouble("Balance"),
            rs.getString("Payment_Mode"),
            rs.getString("Supplier_Name"),
            rs.getString("Notes")));
      }
      // Totals are computed only after every row has been read; an exception during the read skips
      // this call.
      calculateTotals();
    } catch (SQLException e) {
      e.printStackTrace();
      showAlert("Database Error", "Failed to load Transactions data: " + e.getMessage());
    }
  }

  /**
   * Recomputes the totals labels only; the table rows are not reloaded.
   */
  @FXML
  public void onClickRefresh(ActionEvent event) {
    calculateTotals();
  }

  /**
   * The add form opens without blocking. Its hidden handler reloads the list whenever the window
   * closes, whether or not anything was saved; attaching it after show() still catches that later
   * close.
   */
  @FXML
  public void onClickAddTransaction(ActionEvent event) {
    try {
      FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/TransactionsForm.fxml"));
      Stage stage = new Stage();
      stage.setScene(new Scene(loader.load()));
      stage.setTitle("Add New Transaction");
      stage.show();
      stage.setOnHidden(e -> {
        loadTransactionsData(transactionData);
      });
    } catch (Exception e) {
      e.printStackTrace();
      showAlert("Error", "Failed to open Transactions form: " + e.getMessage());
    }
  }

  /**
   * Works on the table's current selection, which comes from the filtered view. Dismissing the
   * confirmation without choosing yields an empty result, mapped to CANCEL, so nothing is deleted.
   */
  @FXML
  private void onClickDeleteTransaction(ActionEvent event) {
    ObservableList<Transaction> selectedTransactions = tblTransactions.getSelectionModel().getSelectedItems();

    if (selectedTransactions.isEmpty()) {
      showAlert("No Selection", "Please select one or more transactions to delete.");
      return;
    }

    Alert confirmationAlert = new Alert(Alert.AlertType.CONFIRMATION);
    confirmationAlert.setTitle("Confirm Deletion");
    confirmationAlert.setHeaderText("Delete Selected Transactions");
    confirmationAlert.setContentText("Are you sure you want to delete the selected transactions?");

    ButtonType result = confirmationAlert.showAndWait().orElse(ButtonType.CANCEL);

    if (result == ButtonType.OK) {
      try (Connection conn = DatabaseHelper.connect()) {
        String deleteQuery = "DELETE FROM TransactionsT WHERE Transaction_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(deleteQuery)) {
          // The batch is built from the selection before the reload; the reload clears the list
          // and so changes the selection, which is why the IDs must be collected first.
          for (Transaction transaction : selectedTransactions) {
            stmt.setInt(1, transaction.getTransactionId());
            stmt.addBatch();
          }
          // All selected IDs go to the database in one batch over a single connection.
          stmt.executeBatch();
        }

        // Reloading drops the deleted rows from the table and recomputes the totals before the
        // success message shows.
        loadTransactionsData(transactionData);

        showAlert(Alert.AlertType.INFORMATION, "Success", "Selected transactions deleted successfully.");
      } catch (SQLException e) {
        e.printStackTrace();
        showAlert("Database Error", "Failed to delete transactions: " + e.getMessage());
      }
    }
  }

  /**
   * Opens the stock form and switches its controller to serve mode after the window is shown;
   * closing the window reloads the transactions and totals.
   */
  @FXML
  public void onClickServe(ActionEvent event) {
    try {
      FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/StockForm.fxml"));
      Stage stage = new Stage();
      stage.setScene(new Scene(loader.load()));
      stage.setTitle("Record Served Stock");
      stage.show();
      StockFormController controller = loader.getController();
      controller.setServeMode();
      stage.setOnHidden(e -> {
        loadTransactionsData(transactionData);
      });
    } catch (Exception e) {
      e.printStackTrace();
      showAlert("Error", "Failed to open stock form: " + e.getMessage());
    }
  }

  /**
   * Passes the row to the form's controller before the window appears, so the form can start from
   * that row's values. showAndWait blocks until the window closes, and then the list and totals
   * are reloaded.
   */
  private void openEditForm(Transaction transaction) {
    try {
      FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/TransactionsForm.fxml"));
      Stage stage = new Stage();
      stage.setScene(new Scene(loader.load()));
      stage.setTitle("Edit Transaction");

      TransactionsFormController controller = loader.getController();
      controller.setTransactionData(transaction);

      stage.showAndWait();

      loadTransactionsData(transactionData);
    } catch (Exception e) {
      e.printStackTrace();
      showAlert("Error", "Failed to open edit form: " + e.getMessage());
    }
  }

  /**
   * Defaults to an error alert; success messages use the overload that takes a type.
   */
  private void showAlert(String title, String message) {
    showAlert(Alert.AlertType.ERROR, title, message);
  }

  /**
   * The header is cleared so that only the message text shows, and showAndWait blocks until the
   * user closes the alert.
   */
  private void showAlert(Alert.AlertType type, String title, String message) {
    Alert alert = new Alert(type);
    alert.setTitle(title);
    alert.setHeaderText(null);
    alert.setContentText(message);
    alert.showAndWait();
  }

  /**
   * An unchangeable snapshot of one joined row; edits reach the table only through a reload that
   * builds new instances. Its getter names are the ones the column factories look up by property
   * name.
   */
  public static class Transaction {
    private final int transactionId;
    private final String transactionDate;
    private final String transactionType;
    private final String transactionItemType;
    private final String transactionDescription;
    private final double transactionQuantity;
    private final double transactionUnitPrice;
    private final double transactionTotalPrice;
    private final double transactionAmountPaid;
    private final double transactionBalance;
    private final String transactionPaymentMode;
    private final String transactionSupplierName;
    private final String transactionNotes;

    /**
     * The supplier name may be null when a row has no linked supplier; the other values are stored
     * as they were read.
     */
    public Transaction(int transactionId, String transactionDate, String transactionType, String transactionItemType,
        String transactionDescription, double transactionQuantity, double transactionUnitPrice,
        double transactionTotalPrice, double transactionAmountPaid, double transactionBalance,
        String transactionPaymentMode, String transactionSupplierName, String transactionNotes) {
      this.transactionId = transactionId;
      this.transactionDate = transactionDate;
      this.transactionType = transactionType;
      this.transactionItemType = transactionItemType;
      this.transactionDescription = transactionDescription;
      this.transactionQuantity = transactionQuantity;
      this.transactionUnitPrice = transactionUnitPrice;
      this.transactionTotalPrice = transactionTotalPrice;
      this.transactionAmountPaid = transactionAmountPaid;
      this.transactionBalance = transactionBalance;
      this.transactionPaymentMode = transactionPaymentMode;
      this.transactionSupplierName = transactionSupplierName;
      this.transactionNotes = transactionNotes;
    }

    public int getTransactionId() {
      return transactionId;
    }

    public String getTransactionDate() {
      return transactionDate;
    }

    public String getTransactionType() {
      return transactionType;
    }

    public String getTransactionItemType() {
      return transactionItemType;
    }

    public String getTransactionDescription() {
      return transactionDescription;
    }

    public double getTransactionQuantity() {
      return transactionQuantity;
    }

    public double getTransactionUnitPrice() {
      return transactionUnitPrice;
    }

    public double getTransactionTotalPrice() {
      return transactionTotalPrice;
    }

    public double getTransactionAmountPaid() {
      return transactionAmountPaid;
    }

    public double getTransactionBalance() {
      return transactionBalance;
    }

    public String getTransactionPaymentMode() {
      return transactionPaymentMode;
    }

    public String getTransactionSupplierName() {
      return transactionSupplierName;
    }

    public String getTransactionNotes() {
      return transactionNotes;
    }
  }
}
