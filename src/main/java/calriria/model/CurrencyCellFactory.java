/*
 * Supplies JavaFX table cell factories and a helper that turn Double values into text in the
 * default locale, either as currency or as a plain grouped number.
 */
package calriria.model;

import java.text.NumberFormat;
import java.util.Locale;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class CurrencyCellFactory {

    // Generic factory method for use with any TableView entity
    public static <S> Callback<TableColumn<S, Double>, TableCell<S, Double>> get() {
        return column -> new TableCell<S, Double>() {
            // Each cell builds its own formatter when the factory creates it, so the locale at
            // that moment is used; in US English, 1234.5 shows as $1,234.50.
            private final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());

            @Override
            protected void updateItem(Double value, boolean empty) {
                // super.updateItem must run first to keep the cell's state; empty or null rows get
                // null text so a reused cell never shows an old value.
                super.updateItem(value, empty);
                setText((empty || value == null) ? null : currencyFormat.format(value));
            }
        };
    }

    // Version without currency symbol
    public static <S> Callback<TableColumn<S, Double>, TableCell<S, Double>> getNumberOnly() {
        return column -> new TableCell<S, Double>() {
            private final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());

            @Override
            protected void updateItem(Double value, boolean empty) {
                super.updateItem(value, empty);
                setText((empty || value == null) ? null : numberFormat.format(value));
            }
        };
    }

    // Reusable static method to format a double as currency text
    public static String formatCurrency(double value) {
        // Builds a fresh formatter on every call and gives the same text as the currency cells.
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        return currencyFormat.format(value);
    }
}
