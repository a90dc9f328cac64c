/*
 * Reads the newest LicenseT row, chosen by highest id, and turns it into license values and a
 * user-facing status string published through one shared JavaFX StringProperty. Each getter opens
 * its own connection and runs its own query, so getLicenseStatus makes three separate lookups.
 * With no row, or on a SQLException, each getter falls back to a default: inactive, the trial goat
 * limit, "Not Activated" or "N/A". The property keeps its initial "Checking license..." text until
 * refreshLicenseStatus is called.
 */
package calriria.model;

import calriria.database.DatabaseHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class LicenseManager {

    private static final StringProperty licenseStatusProperty = new SimpleStringProperty("Checking license...");
    /**
     * Used both as the fallback from getMaxGoats and as the goat count shown in the trial message.
     */
    private static final int TRIAL_LIMIT = 10;
    private static final int TRIAL_DAYS = 100;

    private LicenseManager() {}

    /**
     * Returns a result set positioned before the newest row by id. Callers close it, together with
     * the connection, in their try-with-resources.
     */
    private static ResultSet getLicenseRecord(Connection conn) throws SQLException {
        String sql = "SELECT isActive, maxGoats, activatedOn, issuedTo FROM LicenseT ORDER BY id DESC LIMIT 1";
        PreparedStatement ps = conn.prepareStatement(sql);
        return ps.executeQuery();
    }

    public static boolean isLicenseActive() {
        try (Connection conn = DatabaseHelper.connect();
             ResultSet rs = getLicenseRecord(conn)) {
            if (rs.next()) {
                return rs.getBoolean("isActive");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static int getMaxGoats() {
        try (Connection conn = DatabaseHelper.connect();
             ResultSet rs = getLicenseRecord(conn)) {
            if (rs.next()) {
                return rs.getInt("maxGoats");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return TRIAL_LIMIT;
    }

    public static String getActivatedOn() {
        try (Connection conn = DatabaseHelper.connect();
             ResultSet rs = getLicenseRecord(conn)) {
            if (rs.next()) {
                String date = rs.getString("activatedOn");
                return (date != null) ? date : "Not Activated";
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "Not Activated";
    }

    public static String getIssuedTo() {
        try (Connection conn = DatabaseHelper.connect();
             ResultSet rs = getLicenseRecord(conn)) {
            if (rs.next()) {
                String issued = rs.getString("issuedTo");
                return (issued != null && !issued.isEmpty()) ? issued : "N/A";
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "N/A";
    }

    /**
     * An active license shows its plan and goat limit. Otherwise the remaining days are TRIAL_DAYS
     * minus the days since activatedOn. For example, activation 30 days ago gives 70 days left,
     * and 100 or more days gives "Trial Expired". "Not Activated" or an unparsable date counts as
     * 0 days used, so the full 100 days are shown.
     */
    public static String getLicenseStatus() {
        boolean active = isLicenseActive();
        int max = getMaxGoats();
        String activatedOn = getActivatedOn();

        if (active) {
            String plan = derivePlanName(max);
            return "Licensed (" + plan + ")\nMax " + max + " Goats";
        } else {
            long usedDays = calculateTrialDays(activatedOn);
            long remaining = TRIAL_DAYS - usedDays;

            if (remaining <= 0) {
                return "Trial Expired\n(Activate to continue)";
            }
            return "Free Trial (" + remaining + " days left)\nMax " + TRIAL_LIMIT + " Goats";
        }
    }

    /**
     * Bounds are inclusive: 10 gives Free, 50 Bronze, 200 Silver and 201 Gold.
     */
    private static String derivePlanName(int maxGoats) {
        if (maxGoats <= 10) return "Free";
        if (maxGoats <= 50) return "Bronze";
        if (maxGoats <= 200) return "Silver";
        return "Gold";
    }

    /**
     * Expects the ISO yyyy-MM-dd form read by LocalDate.parse. A future date gives a negative
     * count, which raises the remaining days above TRIAL_DAYS.
     */
    private static long calculateTrialDays(String dateStr) {
        if (dateStr == null || dateStr.equalsIgnoreCase("Not Activated")) return 0;
        try {
            LocalDate activated = LocalDate.parse(dateStr);
            return ChronoUnit.DAYS.between(activated, LocalDate.now());
        } catch (Exception e) {
            return 0;
        }
    }
    public static StringProperty licenseStatusProperty() {
        return licenseStatusProperty;
    }

    /**
     * Recomputes through three fresh queries and pushes the result to any UI bound to the
     * property.
     */
    public static void refreshLicenseStatus() {
        licenseStatusProperty.set(getLicenseStatus());
    }
}
