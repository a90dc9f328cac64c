/*
 * Keeps the singleton OrganisationContext in step with the organisation row stored in
 * OrganisationT. loadOrganisation reads one row and copies each column into the context;
 * saveOrganisation inserts a row and updateOrganisation rewrites the row with a given id, and both
 * then call loadOrganisation so the in-memory context matches the table. Each method opens its own
 * connection through DatabaseHelper and closes it with try-with-resources. SQL errors are printed
 * and not rethrown, so callers get no signal that a call failed.
 */
package calriria.utils;

import calriria.database.DatabaseHelper;
import calriria.model.OrganisationContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class OrganisationUtils {

    /**
     * Load the organisation info from DB and store it in the global context.
     */
    public static void loadOrganisation() {
        // Only the first row the database returns is used; the query has no ORDER BY, so with
        // several rows the database picks which one.
        String sql = "SELECT * FROM OrganisationT LIMIT 1";

        try (Connection conn = DatabaseHelper.connect();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            // With an empty table the context is not touched, so values from any earlier load stay
            // in place.
            if (rs.next()) {
                OrganisationContext ctx = OrganisationContext.getInstance();
                // JDBC getInt gives 0 for a SQL NULL, while getString and getBytes give null.
                ctx.setOrgId(rs.getInt("Org_ID"));
                ctx.setOrgName(rs.getString("Org_Name"));
                ctx.setAddress(rs.getString("Address"));
                ctx.setContactNumber(rs.getString("Contact_Number"));
                ctx.setEmail(rs.getString("Email"));
                ctx.setWebsite(rs.getString("Website"));
                ctx.setLogo(rs.getBytes("Logo")); // store blob in memory
                ctx.setFoundedYear(rs.getString("Founded_Year"));
                ctx.setSlogan(rs.getString("Slogan"));

                System.out.println("✅ Organisation context loaded successfully.");
            } else {
                System.out.println("⚠ No organisation record found in OrganisationT.");
            }

        } catch (SQLException e) {
            // A failure partway through the setters leaves the context with some fields from this
            // row and the rest from before.
            e.printStackTrace();
        }
    }

    /**
     * Insert organisation info in DB, then reload it into context.
     */
    public static void saveOrganisation(String orgName, String address, String contactNumber,
                                        String email, String website, byte[] logo,
                                        String foundedYear, String slogan) {

        // Org_ID is not in the column list, so its value is left for the database to supply.
        String sql = "INSERT INTO OrganisationT (Org_Name, Address, Contact_Number, Email, Website, Logo, Founded_Year, Slogan) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            // Parameter indexes 1 to 8 must follow the column order written in the INSERT text.
            pstmt.setString(1, orgName);
            pstmt.setString(2, address);
            pstmt.setString(3, contactNumber);
            pstmt.setString(4, email);
            pstmt.setString(5, website);
            pstmt.setBytes(6, logo);
            pstmt.setString(7, foundedYear);
            pstmt.setString(8, slogan);

            // The reload sits after executeUpdate inside the try, so it runs only when the insert
            // did not throw.
            pstmt.executeUpdate();
            System.out.println("✅ Organisation saved successfully.");

            // Reload to sync context
            loadOrganisation();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update existing organisation record instead of inserting.
     */
    public static void updateOrganisation(int orgId, String orgName, String address, String contactNumber,
                                          String email, String website, byte[] logo,
                                          String foundedYear, String slogan) {

        // An id that matches no row changes nothing; the returned row count is ignored, so the
        // success message and reload still happen.
        String sql = "UPDATE OrganisationT SET Org_Name=?, Address=?, Contact_Number=?, Email=?, Website=?, Logo=?, Founded_Year=?, Slogan=? WHERE Org_ID=?";

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setString(1, orgName);
            pstmt.setString(2, address);
            pstmt.setString(3, contactNumber);
            pstmt.setString(4, email);
            pstmt.setString(5, website);
            pstmt.setBytes(6, logo);
            pstmt.setString(7, foundedYear);
            pstmt.setString(8, slogan);
            // The id binds the ninth placeholder, the WHERE clause, after the eight SET values.
            pstmt.setInt(9, orgId);

            // All eight columns, Logo included, are overwritten, so callers must pass the current
            // value of any field they want kept.
            pstmt.executeUpdate();
            System.out.println("✅ Organisation updated successfully.");

            // Reload to sync context
            loadOrganisation();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
