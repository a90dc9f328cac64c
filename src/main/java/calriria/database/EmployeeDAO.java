package calriria.database;

import calriria.controller.EmployeeFormController;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Holds employee database operations; the only one here seeds a default administrator in
 * EmployeeT.
 */
public class EmployeeDAO {

    /**
     * Checks if a default admin user (First_Name = 'Admin') exists.
     * If not, inserts a default admin user with hashed password.
     * This helps ensure the app always has an admin account to start with.
     */
    public static void insertDefaultAdmin() {
        // The check matches on First_Name alone, so any employee named 'Admin' counts as the admin
        // and stops the insert. COUNT(*) always returns one row, so rs.next() is true on success.
        String checkSQL = "SELECT COUNT(*) FROM EmployeeT WHERE First_Name = 'Admin'";
        String insertSQL = "INSERT INTO EmployeeT (First_Name, Last_Name, Mobile_No, Email, Role, Password, Profile_pic) VALUES (?, ?, ?, ?, ?, ?, ?)";

        // Use try-with-resources to auto-close DB resources
        try (
            Connection conn = DatabaseHelper.connect();
            PreparedStatement checkStmt = conn.prepareStatement(checkSQL);
            ResultSet rs = checkStmt.executeQuery()
        ) {
            // If no admin user found...
            if (rs.next() && rs.getInt(1) == 0) {

                // Load default admin picture from resources folder
                InputStream imgStream = EmployeeDAO.class.getResourceAsStream("/calriria/images/passport.jpg");
                // Stays null when the resource is absent, which makes column 7 SQL NULL below.
                byte[] imgBytes = null;

                if (imgStream != null) {
                    try (imgStream) { imgBytes = imgStream.readAllBytes(); }
                } else {
                    System.out.println("⚠️ Default image not found in classpath. Skipping image.");
                }

                // Insert default admin user details
                try (PreparedStatement insertStmt = conn.prepareStatement(insertSQL)) {
                    // Parameter indexes 1 to 7 must follow the column order in insertSQL.
                    insertStmt.setString(1, "Admin");
                    insertStmt.setString(2, "User");
                    insertStmt.setString(3, "0700000000");
                    insertStmt.setString(4, "admin@farm.example");
                    insertStmt.setString(5, "Administrator");

                    // Hash the password 'admin123' before storing
                    String hashedPassword = EmployeeFormController.PasswordUtils.hashPassword("admin123");
                    // Only the hash from PasswordUtils is stored, never the plain text.
                    insertStmt.setString(6, hashedPassword);

                    // Insert image bytes or null if image not found
                    if (imgBytes != null) {
                        insertStmt.setBytes(7, imgBytes);
                    } else {
                        // Column 7 gets an explicit typed NULL because there are no bytes to bind.
                        insertStmt.setNull(7, java.sql.Types.BLOB);
                    }

                    // Runs on the same connection as the count query, which closes with it at the
                    // end of the outer try.
                    insertStmt.executeUpdate();
                    System.out.println("✅ Default admin user inserted successfully.");
                } catch (SQLException e) {
                    // Insert failures are handled here, so the outer handler reports only
                    // connection or check failures. The method never throws to its caller.
                    e.printStackTrace();
                    System.out.println("❌ Error inserting admin user.");
                }
            } else {
                System.out.println("⚠️ Admin user already exists. Skipping insertion.");
            }

        } catch (SQLException e) {
            e.printStackTrace();
            System.out.println("❌ Error checking for existing admin.");
        } catch (IOException e) {
            // Handle error loading default image bytes
            e.printStackTrace();
            System.out.println("❌ Error reading default admin image.");
        }
    }
}
