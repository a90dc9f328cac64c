/*
 * Keeps license state in static fields loaded from the active LicenseT row with the latest
 * activatedOn. Feature, goat-limit and trial checks are then answered from this cached state
 * without further queries. Until initializeFromDatabase runs, the fields hold Free-plan defaults
 * with no activation date. setMenuPane must be called before enforceTrialIfExpired can disable the
 * menu. Query failures, and the case where no active row exists, fall back to an inactive 10-goat
 * Free state dated today.
 */
package calriria.utils;

import calriria.database.DatabaseHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import javafx.scene.control.Alert;
import javafx.scene.layout.Pane;

/**
 * Complete static class for enforcing feature access, goat limit,
 * and trial expiration based on the user's current license plan.
 */
public final class LicenseEnforcer1 {

    // SECTION 1: State Tracking (defaults for Free plan)
    private static String currentPlan = "Free";   // plan based on maxGoats
    private static int maxGoats = 10;             // default: Free
    private static boolean active = false;        // Active license or trial?
    private static LocalDate activatedOn = null; // Activation date

    // SECTION 2: Menu reference
    private static Pane menuPane;

    // Prevent instantiation
    private LicenseEnforcer1() { }

    /**
     * Reads the most recently activated active license row and
     * uses only that to decide Free / Bronze / Silver / Gold / Trial.
     */
    public static void initializeFromDatabase() {
        // Only rows with isActive = 1 are read, so the else branch covers both an empty table and
        // a table holding only inactive rows.
        String sql = """
            SELECT maxGoats, isActive, activatedOn
            FROM LicenseT
            WHERE isActive = 1
            ORDER BY activatedOn DESC
            LIMIT 1
        """;

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {

            if (rs.next()) {
                maxGoats = rs.getInt("maxGoats");
                active = rs.getBoolean("isActive");

                String dateStr = rs.getString("activatedOn");
                // A blank or unparsable date becomes null, which isTrialValid later replaces with
                // the current date.
                activatedOn = parseActivatedOn(dateStr);
            } else {
                // No active license -> default free.
                maxGoats = 10;
                active = false;
                // With activatedOn set to today, a same-day isTrialValid call counts 0 elapsed
                // days.
                activatedOn = LocalDate.now();
            }

            // Plan is ALWAYS derived from THIS single row
            currentPlan = derivePlan(maxGoats);

        } catch (Exception e) {
            e.printStackTrace();
            currentPlan = "Free";
            maxGoats = 10;
            active = false;
            activatedOn = LocalDate.now();
        }
    }

    /**
     * Bounds are inclusive: up to 10 is Free, 11–30 Bronze, 31–70 Silver and 71 or more Gold.
     */
    private static String derivePlan(int goats) {
        if (goats <= 10)  return "Free";
        if (goats <= 30)  return "Bronze";
        if (goats <= 70)  return "Silver";
        return "Gold";
    }

    // SECTION 3: Feature-based access
    public static boolean isFeatureAvailable(String featureKey) {
        // String.matches tests the whole key against the alternatives. On Bronze, "reports" is
        // blocked but "reportsView" is not. Free and Gold allow every key, and any other plan
        // value allows none.
        return switch (currentPlan) {
            case "Free" -> true;
            case "Bronze" -> !featureKey.matches("employees|reports|backup|customers|settings");
            case "Silver" -> !featureKey.matches("backup|printReports");
            case "Gold" -> true;
            default -> false;
        };
    }

    // SECTION 4: Goat limit enforcement
    public static void checkGoatLimit(int currentGoatCount) {
        // Uses >=, so with maxGoats 10 a count of 9 passes. A count of 10 shows the modal alert
        // and, once it closes, throws IllegalStateException to the caller.
        if (currentGoatCount >= maxGoats) {
            showLimitAlert();
            throw new IllegalStateException("Goat limit reached");
        }
    }

    // SECTION 5: Trial enforcer
    public static void setMenuPane(Pane pane) {
        menuPane = pane;
    }

    public static void enforceTrialIfExpired() {
        // Does nothing while the trial is valid or when no menu pane has been registered. Nothing
        // in this class enables the pane again after it is disabled.
        if (!isTrialValid() && menuPane != null) {
            menuPane.setDisable(true);
            showTrialExpiredAlert();
        }
    }

    public static String getCurrentPlan() {
        return currentPlan;
    }

    public static int getMaxGoats() {
        return maxGoats;
    }

    /**
     * An active license always passes. Otherwise elapsed days 0 through 99 pass: activation 99
     * days ago is valid, 100 days ago is not. A null date is set to today as a side effect, which
     * starts the count from this call.
     */
    public static boolean isTrialValid() {
        if (active) return true;
        if (activatedOn == null) {
            activatedOn = LocalDate.now();
            return true;
        }
        long daysElapsed = ChronoUnit.DAYS.between(activatedOn, LocalDate.now());
        // 100-day trial
        if (daysElapsed < 100) {
            return true;
        } else {
            return false;
        }
    }

    // SECTION 6: Alerts
    private static void showLimitAlert() {
        Alert a = new Alert(Alert.AlertType.WARNING);
        a.setTitle("License Limit Reached");
        a.setHeaderText("Goat Limit Exceeded");
        a.setContentText("Please upgrade your license to add more goats.");
        a.showAndWait();
    }

    private static void showTrialExpiredAlert() {
        Alert a = new Alert(Alert.AlertType.ERROR);
        a.setTitle("Trial Expired");
        a.setHeaderText("License Required");
        a.setContentText("Your trial period has ended. Please activate a license.");
        a.showAndWait();
    }

    /**
     * Accepts only the ISO yyyy-MM-dd form that LocalDate.parse reads. Anything else is logged and
     * treated like a missing date.
     */
    private static LocalDate parseActivatedOn(String dateStr) {
        if (dateStr == null || dateStr.isBlank()) {
            return null;
        }
        try {
            return LocalDate.parse(dateStr);
        } catch (Exception e) {
            System.err.println("Failed to parse activatedOn: " + dateStr);
            return null;
        }
    }
}
