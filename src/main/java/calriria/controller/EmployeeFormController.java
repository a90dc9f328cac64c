/*
 * Backs a JavaFX form used both to register a new employee and to edit an existing one in the
 * EmployeeT table. In add mode, handleRegistration validates the fields and inserts a row with a
 * PBKDF2-hashed password, the dates as yyyyMMdd integers and the picture as raw bytes. In edit
 * mode, a caller loads a row through populateFields or loadEmployeeDetails, which records its
 * Emp_ID in empId. That value relaxes password validation and keys the UPDATE that onSaveChanges
 * builds. After a successful write, either path asks the optional parent list controller to
 * refresh its table.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.Employee;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.ResourceBundle;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Form state carries over between events: selectedImageFile and empId hold the user's earlier
 * choices, so a picture is picked or a record loaded first, and the save handler runs afterwards.
 */
public class EmployeeFormController implements Initializable {
    
    // FXML Elements
    @FXML private ImageView profilePic;
    @FXML private Button pictureBtn, registerBtn, clearBtn, saveChangesBtn;
    @FXML private TextField firstName, lastName, otherName, mobileNumber, eMail, homeAddress;
    @FXML private ComboBox<String> sex, role;
    @FXML private PasswordField passwd, rePasswd;
     @FXML private DatePicker joinDate, birthDate;
    
    /**
     * Set only when the file chooser returns a file. Null means no new picture: registration then
     * stores a NULL blob and the edit path leaves Profile_Pic untouched. The file is read only at
     * save time, so it must still exist then.
     */
    private File selectedImageFile; // Stores the selected profile picture
    
       /**
        * Injected through setEmployeeListController; both save paths skip the refresh when it is
        * null.
        */
       private EmployeeListController employeeListController;  // Reference to parent
    
     /**
      * Null while adding; populateFields fills it from the loaded row's Emp_ID. When non-null,
      * validateFields allows a blank password and onSaveChanges binds it as the WHERE key.
      * handleClearForm does not reset it.
      */
     private String empId; 
    
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Initialize ComboBox for Sex and Role
        sex.getItems().addAll("Male", "Female");
        // These strings are stored as they are in the Sex and Role columns, and populateFields
        // selects by the same text when it loads a row.
        role.getItems().addAll("Administrator", "Standard");

       // This is only the initial value: handleClearForm sets it to null, so after a successful
       // registration the join date must be picked again before the next one passes validation.
       joinDate.setValue(LocalDate.now()); // Sets default value to today
    }
    
    // Handle Add Picture Button
    @FXML
    public void addPicture(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Profile Picture");

        // Set file extension filters (only images)
        FileChooser.ExtensionFilter imageFilter = new FileChooser.ExtensionFilter(
            "Image Files", "*.jpg", "*.jpeg", "*.png", "*.gif", "*.bmp");
        fileChooser.getExtensionFilters().add(imageFilter);

        Stage stage = (Stage) profilePic.getScene().getWindow();
        // Returns null when the dialog is cancelled, and then the previous picture and selection
        // stay as they were.
        File selectedFile = fileChooser.showOpenDialog(stage);

        if (selectedFile != null) {
            selectedImageFile = selectedFile;
            // Shows a preview from the file URI; the save handlers read the bytes themselves
            // later.
            Image image = new Image(selectedFile.toURI().toString());
            profilePic.setImage(image);
        }
    }
    
public void handleRegistration(ActionEvent event) {
    // Validate input fields
    if (!validateFields()) return;

    // Validation runs before a connection is opened. Try-with-resources closes the connection and
    // statement on every exit, including the early return on an image read failure, which happens
    // before executeUpdate so no row is inserted.
    try (Connection conn = DatabaseHelper.connect()) {
        String sql = "INSERT INTO EmployeeT (First_Name, Last_Name, Other_Name, Sex, Mobile_No, Email, Home_Address, Role, Password, Join_Date, Birth_Date, Profile_Pic) " +
                     "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {

        stmt.setString(1, firstName.getText());
        stmt.setString(2, lastName.getText());
        stmt.setString(3, otherName.getText());
        stmt.setString(4, sex.getValue());
        stmt.setString(5, mobileNumber.getText());
        stmt.setString(6, eMail.getText());
        stmt.setString(7, homeAddress.getText());
        stmt.setString(8, role.getValue());
        
         // Hash the password before storing
        String hashedPassword = PasswordUtils.hashPassword(passwd.getText());
        stmt.setString(9, hashedPassword);

         // Convert selected date to YYYYMMDD integer
        if (joinDate.getValue() != null) {
            // The pattern packs year, month and day into one number: year Y, month 3, day 5 gives
            // Y*10000 + 305, so integer order matches date order.
            int joinDateInt = Integer.parseInt(joinDate.getValue().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            stmt.setInt(10, joinDateInt);
        } else {
            stmt.setNull(10, Types.INTEGER);
        }
        
        // Convert selected date to YYYYMMDD integer
        if (birthDate.getValue() != null) {
            int birthDateInt = Integer.parseInt(birthDate.getValue().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            stmt.setInt(11, birthDateInt);
        } else {
             stmt.setNull(11, Types.INTEGER);
        }
        
        // Insert image as byte array if selected
        if (selectedImageFile != null) {
            try {
                byte[] imageBytes = Files.readAllBytes(selectedImageFile.toPath());
                stmt.setBytes(12, imageBytes);
            } catch (IOException e) {
                showAlert(Alert.AlertType.ERROR, "Image Error", "Failed to read image file.");
                return;
            }
        } else {
            stmt.setNull(12, Types.BLOB);
        }

        // A positive count means the row was written; only then is the form cleared and the parent
        // list refreshed.
        int rowsInserted = stmt.executeUpdate();
        if (rowsInserted > 0) {
            showAlert(Alert.AlertType.INFORMATION, "Success", "Employee registered successfully!");
            handleClearForm(null);// ✅ Clear form automatically after saving
            
               // ✅ Call method in EmployeeListController to refresh the table
            if (employeeListController != null) {
            employeeListController.refreshEmployeeList(); // <--- Refresh the TableView
            }
        }
        }

    } catch (SQLException e) {
        // Covers connect, prepare and execute failures; the form keeps its contents so the user
        // can retry.
        showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to save employee record: " + e.getMessage());
    }
}
    
    /**
     * hashPassword writes the self-describing pbkdf2 string, and checkPassword reads either that
     * string or a bare hex SHA-256 digest.
     */
    public class PasswordUtils {
    /**
     * Written into every stored hash, so changing it affects only new hashes; checkPassword reads
     * the count back from the stored string.
     */
    private static final int ITERATIONS = 600000;

    // Salted PBKDF2, stored as "pbkdf2$iterations$salt$hash" (Base64)
    public static String hashPassword(String password) {
        // Each call draws a fresh 16-byte salt, so hashing the same password twice gives different
        // strings. The salt encodes to 24 Base64 characters and the 256-bit key to 44. Standard
        // Base64 never emits '$', so the separator stays unambiguous.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return "pbkdf2$" + ITERATIONS + "$" + Base64.getEncoder().encodeToString(salt) + "$"
                + Base64.getEncoder().encodeToString(pbkdf2(password, salt, ITERATIONS));
    }

    // Checks a password against a stored hash, also one stored before salting (unsalted SHA-256 in hex)
    public static boolean checkPassword(String password, String stored) {
        // A pbkdf2 string splits into exactly four parts: prefix, iteration count, salt and hash.
        // Anything else, including a four-part string with another prefix, falls through to the
        // hex digest comparison.
        String[] parts = stored.split("\\$");
        if (parts.length == 4 && parts[0].equals("pbkdf2")) {
            byte[] hash = pbkdf2(password, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1]));
            // MessageDigest.isEqual compares the whole byte arrays rather than stopping at the
            // first byte that differs.
            return MessageDigest.isEqual(hash, Base64.getDecoder().decode(parts[3]));
        }
        try {
            // Generate hashed password using SHA-256
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset, so a non-ASCII password matches only if
            // that charset equals the one used when the digest was stored.
            byte[] hashedBytes = md.digest(password.getBytes());

            // Convert hashed bytes to hexadecimal String
            StringBuilder sb = new StringBuilder();
            for (byte b : hashedBytes) {
                // Two lowercase hex digits per byte give a 64-character string. The comparison
                // with stored is case-sensitive, so an uppercase digest never matches.
                sb.append(String.format("%02x", b));
            }
             
            return sb.toString().equals(stored);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Error hashing password", e);
        }
    }

    /**
     * Derives a 256-bit key with HMAC-SHA256. The same password, salt and iteration count always
     * yield the same bytes, which is what checkPassword relies on.
     */
    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Error hashing password", e);
        }
    }
}
    
    // Validate form inputs before saving; in edit mode (empId set) the password may stay blank
    private boolean validateFields() {
        // Any empty text field, unselected combo box or missing date fails here. Passwords are
        // required only while empId is null, so an edit with both password fields blank passes,
        // and the save then keeps the old hash.
        if (firstName.getText().isEmpty() || lastName.getText().isEmpty() || sex.getValue() == null ||
            mobileNumber.getText().isEmpty() || eMail.getText().isEmpty() || homeAddress.getText().isEmpty() ||
            role.getValue() == null || (empId == null && (passwd.getText().isEmpty() || rePasswd.getText().isEmpty())) ||
             joinDate.getValue() == null || birthDate.getValue() == null ) {
            
            showAlert(Alert.AlertType.WARNING, "Validation Error", "All fields are required.");
            return false;
        }
        
        // Check if passwords match
        if (!passwd.getText().equals(rePasswd.getText())) {
            showAlert(Alert.AlertType.WARNING, "Password Mismatch", "Passwords do not match!");
            return false;
        }

        return true;
    }

    // Show alert messages
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        // A null header leaves only the title and the content text. showAndWait blocks the caller
        // until the dialog closes, so steps after an alert, such as clearing or closing the
        // window, run only then.
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
      // Toggle button visibility between adding and editing
    public void setEditMode(boolean isEditMode) {
        // Register and Clear belong to add mode and Save Changes to edit mode; exactly one of the
        // two sets is visible.
        if (isEditMode) {
            // Hide buttons for adding
            registerBtn.setVisible(false);
            clearBtn.setVisible(false);

            // Show button for editing
            saveChangesBtn.setVisible(true);
        } else {
            // Show buttons for adding
            registerBtn.setVisible(true);
            clearBtn.setVisible(true);

            // Hide button for editing
            saveChangesBtn.setVisible(false);
        }
    }
    
    
     /**
      * Also called with a null event after a successful registration, because the event is never
      * read. It resets every input and the picture but not empId.
      */
     @FXML
public void handleClearForm(ActionEvent event) {
    // Clear all TextFields
    firstName.clear();
    lastName.clear();
    otherName.clear();
    mobileNumber.clear();
    eMail.clear();
    homeAddress.clear();
    passwd.clear();
    rePasswd.clear();

    // Reset all ComboBoxes
    sex.getSelectionModel().clearSelection();
    role.getSelectionModel().clearSelection();

    // Reset DatePickers
    joinDate.setValue(null);
    birthDate.setValue(null);

    // Reset the image
    profilePic.setImage(null);
    // Clearing the file as well as the preview keeps the next save from storing the previously
    // chosen picture.
    selectedImageFile = null;
}
    
    
   /**
    * Loads one row into the form and switches the controller into edit mode by setting empId. When
    * no row matches, nothing changes and no message is shown.
    */
   public void populateFields(Integer empId) {
    String sql = "SELECT * FROM EmployeeT WHERE Emp_ID = ?";
    try (Connection conn =DatabaseHelper.connect();
         PreparedStatement pstmt = conn.prepareStatement(sql)) {

        pstmt.setInt(1, empId);
        ResultSet rs = pstmt.executeQuery();
        
        if (rs.next()) {
            // Get surrogate key value
            this.empId = rs.getString("Emp_ID");
            
            // Set fields in the UI
            firstName.setText(rs.getString("First_Name"));
            lastName.setText(rs.getString("Last_Name"));
            otherName.setText(rs.getString("Other_Name"));
            sex.getSelectionModel().select(rs.getString("Sex"));
            mobileNumber.setText(rs.getString("Mobile_No"));
            eMail.setText(rs.getString("Email"));
            homeAddress.setText(rs.getString("Home_Address"));
            role.getSelectionModel().select(rs.getString("Role"));
            // Don't display the password in the PasswordField for security reasons
           passwd.clear();

            // Convert join date and birth date from int to LocalDate
            int joinDateInt = rs.getInt("Join_Date");
            // getInt returns 0 for SQL NULL, so wasNull is what tells a missing date apart from a
            // stored zero.
            if (!rs.wasNull()) {
            joinDate.setValue(Employee.intToLocalDate(joinDateInt));
            } else {
                joinDate.setValue(null);
            }
            
            int birthDateInt = rs.getInt("Birth_Date");
            if (!rs.wasNull()) {
            birthDate.setValue(Employee.intToLocalDate(birthDateInt));
            } else {
                birthDate.setValue(null);
            }
           
            // Load profile picture if it exists
            byte[] imageBytes = rs.getBytes("Profile_Pic");
            // An empty blob is treated like NULL and clears any preview left from an earlier
            // selection.
            if (imageBytes != null && imageBytes.length > 0) {
               Image image = new Image(new ByteArrayInputStream(imageBytes));
               profilePic.setImage(image);
            } else {
               profilePic.setImage(null);
            }
        }
     } catch (Exception e) {
         // Catches any exception from connecting, querying or reading columns, then logs it and
         // reports it; fields already set before the failure keep their new values.
         e.printStackTrace();
         showAlert(Alert.AlertType.ERROR, "Error", "Failed to load employee data: " + e.getMessage());
        }
    }
   
   @FXML
private void onSaveChanges(ActionEvent event) {
    if (!validateFields()) return;

    // The SET list is built in a fixed order, and the parameters below must be bound in that same
    // order.
    try (Connection conn = DatabaseHelper.connect()) {
        // Create SQL to update employee data
        StringBuilder sql = new StringBuilder("UPDATE EmployeeT SET ");
        sql.append("First_Name=?, Last_Name=?, Other_Name=?, Sex=?, Mobile_No=?, Email=?, ");
        sql.append("Home_Address=?, Role=?, Join_Date=?, Birth_Date=?");

        // Handle password update separately to allow skipping password change
        boolean updatePassword = passwd.getText() != null && !passwd.getText().isEmpty();
        if (updatePassword) {
            sql.append(", Password=?");
        }

         // Handle image update separately to allow keeping old image
        boolean updateImage = selectedImageFile != null;
        if (updateImage) {
            sql.append(", Profile_Pic=?");
        }

        sql.append(" WHERE Emp_ID=?");

        PreparedStatement stmt = conn.prepareStatement(sql.toString());

        // Set update parameters
        stmt.setString(1, firstName.getText());
        stmt.setString(2, lastName.getText());
        stmt.setString(3, otherName.getText());
        stmt.setString(4, sex.getSelectionModel().getSelectedItem());
        stmt.setString(5, mobileNumber.getText());
        stmt.setString(6, eMail.getText());
        stmt.setString(7, homeAddress.getText());
        stmt.setString(8, role.getSelectionModel().getSelectedItem());

        // Convert date fields from LocalDate to int
        if (joinDate.getValue() != null) {
           int joinDateInt = Integer.parseInt(joinDate.getValue().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
           stmt.setInt(9, joinDateInt);
        } else {
            stmt.setNull(9, Types.INTEGER);
        }

         if (birthDate.getValue() != null) {
            int birthDateInt = Integer.parseInt(birthDate.getValue().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            stmt.setInt(10, birthDateInt);
         } else {
             stmt.setNull(10, Types.INTEGER);
         }

        // The optional parameters follow the ten fixed ones. With neither a new password nor a new
        // picture, Emp_ID is parameter 11. With only a picture, Profile_Pic is 11 and Emp_ID 12.
        // With both, Password is 11, Profile_Pic 12 and Emp_ID 13.
        int index = 11;

        // Update password if filled
        if (updatePassword) {
            String hashedPassword = PasswordUtils.hashPassword(passwd.getText());
            stmt.setString(index++, hashedPassword);
        }

        // Update image if new file selected
        if (updateImage) {
            try {
               byte[] imageBytes = Files.readAllBytes(selectedImageFile.toPath());
               stmt.setBytes(index++, imageBytes);
            } catch (IOException ex) {
                showAlert(Alert.AlertType.ERROR, "Image Error", "Failed to read image file.");
                // Returns before executeUpdate, so the row is left unchanged.
                return;
            }
        }

         // Use surrogate key (Emp_ID) for the WHERE clause
         stmt.setString(index, empId);

         // Execute the update query
         int rowsUpdated = stmt.executeUpdate();

         // Zero rows means no row has this empId.
         if(rowsUpdated > 0) {
             showAlert(Alert.AlertType.INFORMATION, "Success", "Record Updated!");
             
             // ✅ Call the method to refresh the Employee list after updating
             if (employeeListController != null) {
             employeeListController.refreshEmployeeList();
             }
             
             // ✅ Close the form window after saving changes
             Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
             // The window is found through the node that fired the event, so this handler must be
             // triggered by a control in the form's own scene.
             stage.close();
            
         } else {
             showAlert(Alert.AlertType.ERROR, "Error", "Update failed.");
           }

         } catch (SQLException e) {
             showAlert(Alert.AlertType.ERROR, "Error", e.getMessage());
        }
    }
   
  /**
   * Gives the same visibility as setEditMode(true).
   */
  public void hideButtons() {
        registerBtn.setVisible(false);  // Hide register button
        clearBtn.setVisible(false);     // Hide clear button
        saveChangesBtn.setVisible(true); // Show save changes button
    }

    // Method to hide just the "Save Changes" button
    public void hideSaveChangesButton() {
        // Leaves Register and Clear as they are.
        saveChangesBtn.setVisible(false); // Hide save changes button only
    }
    
    
    public void setEmployeeListController(EmployeeListController controller) {
        this.employeeListController = controller;
    }
    
    
    // Method to load employee details from the database
    public void loadEmployeeDetails(int empId) {
        // Checks that the row exists, then hands off to populateFields, which opens its own
        // connection and runs the same query again. This method adds only the not-found warning
        // and the database error alert.
        String query = "SELECT * FROM EmployeeT WHERE Emp_ID = ?";
        
        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(query)) {
            
            stmt.setInt(1, empId);  // Set the empId to query the database
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // Populate fields with the employee's data
                    populateFields(empId);
                } else {
                    showAlert(Alert.AlertType.WARNING, "No Record Found", "No Employee found with ID: " + empId);
                }
            }
        } catch (SQLException e) {
            showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to load Employee details: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
