/*
 * Drives the feeds stock, transactions and reports screens through the UI and checks both what
 * they show and what reaches the database. Each test clears or seeds the tables it reads with sql
 * before opening the dashboard, so the tests do not rely on one another's rows. Small helpers wrap
 * repeated steps: picking from a combo box, finding a table cell, reading one value, filling the
 * stock and transaction forms, and listing a chart's bars. The reports test also saves a chart to
 * PDF through EventsScreenTest.saveViaChooser.
 */
package calriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calriria.controller.FeedsMenuController.StockItem;
import calriria.controller.TransactionsMenuController.Transaction;
import calriria.database.DatabaseHelper;
import calriria.model.CurrencyCellFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import org.testfx.matcher.control.LabeledMatchers;

class FeedsTransactionsReportsTest extends AppTest {

    /**
     * The yyyyMMdd form used for transaction, event and health dates seeded and read back here.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    /** Under Xvfb and openbox the first window a JVM shows comes up 200x200: a throwaway one takes that. */
    @BeforeAll
    static void warmUpWindows() throws Exception {
        // A one-element array lets the first fixture lambda store the stage and the second one
        // hide it.
        Stage[] stage = new Stage[1];
        FxToolkit.setupFixture(() -> {
            stage[0] = new Stage();
            stage[0].setScene(new Scene(new Pane(), 10, 10));
            stage[0].show();
        });
        // The pause gives the window manager time to size and show the throwaway window before it
        // is hidden.
        Thread.sleep(500);
        FxToolkit.setupFixture(() -> stage[0].hide());
    }

    /** Opens a combo box and clicks the item in its list. */
    private void pick(String combo, String item) {
        clickOn(combo);
        // The list-cell lookup is not scoped to the combo, so it clicks the first visible list
        // cell with that text, normally the open popup's.
        clickOn(lookup(".list-cell").match(LabeledMatchers.hasText(item)).<Node>query());
    }

    private Node cell(String table, String text) {
        // Scoped to one table, it returns the first cell there whose text matches exactly.
        return from(this.<Node>node(table)).lookup(".table-cell").match(LabeledMatchers.hasText(text)).query();
    }

    private static String value(String query) throws SQLException {
        try (Connection conn = DatabaseHelper.connect(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            // First column of the first row as text, or null when the query finds nothing.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Clicks the buttons (the one that opens the form, maybe its Cancel), then fills the form and saves. */
    private void stock(String feed, String quantity, String... buttons) {
        // Buttons are clicked in the order given, e.g. spoilt stock then Cancel, before the form
        // is filled; the final OK closes the message that follows saving.
        for (String button : buttons) clickOn(button);
        pick("#feedNameCombo", feed);
        clickOn("#quantityField").write(quantity);
        clickOn("#btnSave");
        clickOn("OK");
    }

    @Test
    void feedsAddSpoiltAndServeStockFollowInTableAndTotals() throws Exception {
        sql("DELETE FROM StockT");
        openDashboard();
        clickOn("#feedsBtn");
        clickOn("#btnAddStock");
        clickOn("#quantityField").write("100");
        clickOn("#btnSave");
        // Saving with a quantity but no feed name brings up the required-fields message.
        assertTrue(lookup("All fields with * are required").tryQuery().isPresent());
        clickOn("OK");
        // After that message the quantity typed earlier is still there, so picking Hay is enough
        // to save.
        pick("#feedNameCombo", "Hay");
        clickOn("#btnSave");
        clickOn("OK");
        waitFor(() -> this.<TableView<StockItem>>node("#tblFeeds").getItems().size() == 1);
        StockItem row = this.<TableView<StockItem>>node("#tblFeeds").getItems().get(0);
        // "Recieved" is the description as stored, spelling included.
        assertEquals("Hay 100.0 Recieved", row.getFeedName() + " " + row.getFeedQuantity() + " " + row.getDescription());

        assertEquals("Hay Stock:\n100.00 Kg", this.<TextArea>node("#txtHayStock").getText());
        // Cancel resets the form; it stays a spoilt-stock form
        stock("Hay", "30", "#btnSpoiltStock", "#btnCancel");
        stock("Hay", "20", "#btnServe");
        // 100 received, less 30 spoilt and 20 served, leaves 50 kg of hay; the spoilt total shows
        // the 30 on its own.
        assertEquals("Hay Stock:\n50.00 Kg", this.<TextArea>node("#txtHayStock").getText());
        assertEquals("Spoilt Stock:\n30.00 Kg", this.<TextArea>node("#txtSpoiltStock").getText());
        assertEquals("Spoilt,Served", value("SELECT group_concat(Description) FROM StockT WHERE Description <> 'Recieved'"));
    }

    @Test
    void feedsEditChangesThatRowDeleteRemovesItCurrentStockReloads() throws Exception {
        sql("DELETE FROM StockT",
            "INSERT INTO StockT (Stock_Date, Feed_Name, Feed_Quantity, Description) VALUES ('2026-01-05', 'Silage', 50, 'Recieved')");
        openDashboard();
        clickOn("#feedsBtn");
        rightClickOn(cell("#tblFeeds", "Silage")).clickOn("Edit");
        assertEquals("50", this.<TextField>node("#quantityField").getText());
        // END then two backspaces clear "50" before typing 80.
        clickOn("#quantityField").push(KeyCode.END).eraseText(2).write("80");
        clickOn("#btnSave");
        clickOn("OK");
        TableView<StockItem> table = node("#tblFeeds");
        // The reloaded table still has one row, now 80, and the date check shows that editing kept
        // the date.
        waitFor(() -> table.getItems().size() == 1 && table.getItems().get(0).getFeedQuantity() == 80);
        assertEquals("2026-01-05", table.getItems().get(0).getStockDate());

        clickOn(cell("#tblFeeds", "Silage"));
        rightClickOn(cell("#tblFeeds", "Silage")).clickOn("Delete");
        clickOn("OK");
        // Two OKs: one confirms the delete, one closes the success message.
        clickOn("OK");
        waitFor(() -> table.getItems().isEmpty());
        assertEquals("0", value("SELECT COUNT(*) FROM StockT"));

        sql("INSERT INTO StockT (Stock_Date, Feed_Name, Feed_Quantity, Description) VALUES ('2026-01-06', 'Hay', 10, 'Recieved')");
        clickOn("Current Stock");
        // The row inserted straight into the database appears only because Current Stock reloads
        // from it.
        assertEquals(1, table.getItems().size());
    }

    /**
     * Fills the transaction form without saving; a null mode leaves the payment mode unset so the
     * save can be refused.
     */
    private void transaction(String type, String item, String description, String qty, String price, String paid, String mode) {
        clickOn("#btnTransaction");
        pick("#transactionTypeCombo", type);
        pick("#itemTypeCombo", item);
        clickOn("#itemDescriptionField").write(description);
        clickOn("#quantityField").write(qty);
        clickOn("#unitPriceField").write(price);
        clickOn("#amountPaidField").write(paid);
        if (mode != null) pick("#paymentMode", mode);
        pick("#supplierBuyerField", "Born on Farm");
    }

    @Test
    void transactionsAddIncomeAndExpenditureFollowInTotals() throws Exception {
        sql("DELETE FROM TransactionsT");
        openDashboard();
        clickOn("#transactionsBtn");
        transaction("Income", "Sale", "Kid goat", "2", "1500", "2000", null);
        // Quantity 2 at 1500 gives a total of 3,000; paid 2000 leaves a balance of 1,000, both
        // shown with a grouping comma.
        assertEquals("3,000", this.<TextField>node("#totalPriceField").getText());
        assertEquals("1,000", this.<TextField>node("#balanceField").getText());
        clickOn("#saveButton");
        // Payment mode was left unset, so the save is refused until it is picked below.
        assertTrue(lookup("Please fill in all required fields.").tryQuery().isPresent());
        clickOn("OK");
        pick("#paymentMode", "Cash");
        // A save the database refuses is reported, and the form keeps its input for another try
        sql("CREATE TRIGGER refuse BEFORE INSERT ON TransactionsT BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        try {
            clickOn("#saveButton");
            alertOk("Failed to save transaction: [SQLITE_CONSTRAINT_TRIGGER] A RAISE function within a trigger fired, causing the SQL statement to abort (disk full)");
        } finally {
            // Dropped in finally, so a failed alert check still leaves inserts possible for the
            // rest of the test.
            sql("DROP TRIGGER refuse");
        }
        // Saving again with the same input works, showing the form kept it after the failure.
        clickOn("#saveButton");
        clickOn("OK");
        TableView<Transaction> table = node("#tblTransactions");
        waitFor(() -> table.getItems().size() == 1);
        assertEquals("Kid goat", table.getItems().get(0).getTransactionDescription());
        assertEquals(LocalDate.now().format(DAY) + " 3000 1000",
                value("SELECT Transaction_Date || ' ' || Total_Price || ' ' || Balance FROM TransactionsT"));
        clickOn("#btnRefresh");
        assertEquals("Gross Income\n" + CurrencyCellFactory.formatCurrency(3000), this.<TextArea>node("#txtIncome").getText());
        assertEquals("Net Income\n" + CurrencyCellFactory.formatCurrency(3000), this.<TextArea>node("#txtNetIncome").getText());

        // Paid more than the total: the balance goes below zero
        transaction("Expenditure", "Purchase", "Hay bales", "1", "500", "600", "Bank");
        // Paid 600 on a total of 1 × 500 gives a balance of -100.
        assertEquals("-100", this.<TextField>node("#balanceField").getText());
        clickOn("#saveButton");
        clickOn("OK");
        assertEquals("-100", value("SELECT Balance FROM TransactionsT WHERE Item_Description = 'Hay bales'"));
        clickOn("#btnRefresh");
        // Net income is 3000 income less 500 spent, 2500.
        assertEquals("Net Income\n" + CurrencyCellFactory.formatCurrency(2500), this.<TextArea>node("#txtNetIncome").getText());
    }

    @Test
    void transactionsSearchEditKeepsDateDeleteAndServe() throws Exception {
        sql("DELETE FROM TransactionsT",
            "INSERT INTO TransactionsT (Transaction_Date, Transaction_Type, Item_Type, Item_Description, Unit_Price, Quantity, "
                + "Total_Price, Amount_Paid, Payment_Mode, Balance, Buyer_Supplier) VALUES "
                + "('20250110', 'Income', 'Sale', 'Buck', 4000, 1, 4000, 3000, 'Mobile Money', 1000, 1), "
                + "('20250112', 'Expenditure', 'Purchase', 'Salt', 100, 2, 200, 200, 'Cash', 0, 1)");
        openDashboard();
        clickOn("#transactionsBtn");
        TableView<Transaction> table = node("#tblTransactions");
        // "income" matches the type Income regardless of case, so only Buck is listed; erasing six
        // characters then clears it.
        clickOn("#searchBox").write("income");
        assertEquals(List.of("Buck"), table.getItems().stream().map(Transaction::getTransactionDescription).toList());
        clickOn("#searchBox").eraseText(6);

        rightClickOn(cell("#tblTransactions", "Buck")).clickOn("Edit");
        // The edit form shows the stored date 20250110 as 10 Jan 2025.
        assertEquals(LocalDate.of(2025, 1, 10), this.<DatePicker>node("#transactionDatePicker").getValue());
        // Six backspaces from the end clear the amount shown before 4000 is typed.
        clickOn("#amountPaidField").push(KeyCode.END).eraseText(6).write("4000");
        clickOn("#btnUpdate");
        clickOn("OK");
        // Only the amount changed: date, type, item, mode and buyer are kept, and the balance
        // becomes 4000 − 4000 = 0.
        assertEquals("20250110 Income Sale Mobile Money 1 4000 0", value("SELECT Transaction_Date || ' ' || Transaction_Type || ' ' "
                + "|| Item_Type || ' ' || Payment_Mode || ' ' || Buyer_Supplier || ' ' || Amount_Paid || ' ' || Balance "
                + "FROM TransactionsT WHERE Item_Description = 'Buck'"));
        clickOn("#searchBox").write("income");
        // The edited row is still found by "income", so the update kept its type.
        assertEquals(List.of("Buck"), table.getItems().stream().map(Transaction::getTransactionDescription).toList());
        clickOn("#searchBox").eraseText(6);

        clickOn(cell("#tblTransactions", "Buck"));
        // Holding CONTROL adds Salt to the selection, so one delete removes both rows.
        press(KeyCode.CONTROL).clickOn(cell("#tblTransactions", "Salt")).release(KeyCode.CONTROL);
        clickOn("#btnDeleteTransaction");
        clickOn("OK");
        clickOn("OK");
        waitFor(() -> table.getItems().isEmpty());
        assertEquals("0", value("SELECT COUNT(*) FROM TransactionsT"));

        clickOn("Serve");
        waitFor(() -> lookup("#lblTitle").tryQuery().isPresent());
        assertEquals("Served Feeds", this.<Label>node("#lblTitle").getText());
        // Serve opens the stock form set for serving: its title and preset description both say
        // Served.
        assertEquals("Served", this.<ComboBox<String>>node("#descriptionCombo").getValue());
    }

    @Test
    void transactionFormAddsASupplierToItsList() throws Exception {
        openDashboard();
        clickOn("#transactionsBtn");
        clickOn("#btnTransaction");
        clickOn("#btnAddSupplier");
        clickOn("#txtSupplierName").write("Hill Dairy");
        clickOn("#txtTelephone").write("0700999999");
        clickOn("#txtPhysicalAddress").write("Box 3");
        clickOn("#btnSave");
        clickOn("#btnCancel");
        // The new supplier is in the buyer/supplier list after its form is closed.
        assertTrue(this.<ComboBox<String>>node("#supplierBuyerField").getItems().contains("Hill Dairy"));
    }

    private List<String> bars() {
        BarChart<String, Number> chart = node("#reportChart");
        // The first series' bars become "name=value" strings with the value as a double, e.g. 300
        // becomes "Milk=300.0".
        return chart.getData().get(0).getData().stream().map(d -> d.getXValue() + "=" + d.getYValue().doubleValue()).toList();
    }

    @Test
    void reportsBetweenTwoDates() throws Exception {
        // in falls three days after start and out two days before it; the assertions below show
        // rows at in and today counted and rows at out left out.
        LocalDate start = LocalDate.now().minusMonths(12);
        String in = start.plusDays(3).format(DAY), out = start.minusDays(2).format(DAY);
        String row = "INSERT INTO TransactionsT (Transaction_Date, Transaction_Type, Item_Type, Item_Description, Unit_Price, Amount_Paid) VALUES ";
        sql("DELETE FROM TransactionsT",
            row + "('" + in + "', 'Income', 'Sale', 'Milk', 0, 300), ('" + LocalDate.now().format(DAY) + "', 'Income', 'Sale', 'Kid', 0, 1200.5), "
                + "('" + out + "', 'Income', 'Sale', 'Old', 0, 999), ('" + in + "', 'Expenditure', 'Purchase', 'Feed', 0, 400), "
                + "('" + out + "', 'Expenditure', 'Purchase', 'Vet', 0, 50)",
            "INSERT INTO EventsT (Event_Date, Goat_ID, Event_Name) VALUES ('" + in + "090000', 1, 'Served'), "
                + "('" + in + "100000', 2, 'Served'), ('" + in + "110000', 3, 'Birth'), ('" + in + "120000', 4, 'Sold'), ('" + out + "090000', 4, 'Served')",
            "INSERT INTO HealthT (Health_Date, Goat_ID, Health_Target, Health_Measure, Disease) VALUES "
                + "('" + in + "', 1, 'Goat', 'Treatment', 'Worms'), ('" + in + "', 2, 'Goat', 'Treatment', 'Worms'), "
                + "('" + in + "', 3, 'Goat', 'Treatment', 'Pneumonia'), ('" + out + "', 4, 'Goat', 'Treatment', 'Pneumonia')");
        openDashboard();
        clickOn("#reportsBtn");
        clickOn("#salesBtn");
        BarChart<String, Number> chart = node("#reportChart");
        // Kid (today) and Milk (in) are counted and Old (out) is not, so the title total is 1200.5
        // + 300 = 1500.5.
        assertEquals(List.of("Kid=1200.5", "Milk=300.0"), bars());
        assertEquals("Income Report - Total: " + String.format("%,.2f", 1500.5), chart.getTitle());
        clickOn("#expenditureBtn");
        // Only Feed falls inside the dates; Vet is at out and left out.
        assertEquals(List.of("Feed=400.0"), bars());
        assertEquals("Expenditure Report - Total: " + String.format("%,.2f", 400.0), chart.getTitle());
        clickOn("#breedingBtn");
        // Goats 1 and 2 served inside the dates make Served 2; goat 4's serving at out is not
        // counted.
        assertEquals(List.of("Birth=1.0", "Served=2.0", "Sold=1.0"), bars());
        // Every bar carries its event name under it
        assertTrue(chart.getXAxis().getChildrenUnmodifiable().stream().filter(n -> n instanceof Text).allMatch(Node::isVisible));
        clickOn("#healthBtn");
        // Worms twice inside the dates; goat 4's Pneumonia at out is left out, so Pneumonia counts
        // once.
        assertEquals(List.of("Pneumonia=1.0", "Worms=2.0"), bars());

        doubleClickOn(chart);
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && "Enlarged View - Health Report".equals(s.getTitle())));
        assertTrue(lookup("Save as PDF").tryQuery().isPresent());
        // The same chart node now sits in the enlarged window's scene.
        Stage large = (Stage) chart.getScene().getWindow();
        assertEquals("Enlarged View - Health Report", large.getTitle());
        interact(large::close);
        // After the large view closes, the chart is back in the reports scene beside the sales
        // button.
        assertTrue(this.<Button>node("#salesBtn").getScene() == chart.getScene());

        // A report that cannot load leaves its chart without a title; the large view still saves it
        sql("ALTER TABLE TransactionsT RENAME TO TransactionsKept");
        clickOn("#reportsBtn");
        alertOk("Failed to load the report: [SQLITE_ERROR] SQL error or missing database (no such table: TransactionsT)");
        // The kept table is renamed back once TransactionsT is dropped, so the seeded rows return
        // under their usual name.
        sql("DROP TABLE TransactionsT", "ALTER TABLE TransactionsKept RENAME TO TransactionsT");
        BarChart<String, Number> untitled = node("#reportChart");
        doubleClickOn(untitled);
        waitFor(() -> lookup("Save as PDF").tryQuery().isPresent());
        Path pdf = Path.of("target", "untitled-chart.pdf").toAbsolutePath();
        Files.deleteIfExists(pdf);
        EventsScreenTest.saveViaChooser(from(untitled.getScene().getRoot()).lookup("Save as PDF").query(), pdf);
        // Read as ISO-8859-1 so any byte decodes; a saved PDF starts with "%PDF".
        assertTrue(Files.readString(pdf, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }
}
