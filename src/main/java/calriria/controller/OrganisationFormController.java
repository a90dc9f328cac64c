/*
 * A JavaFX form that creates or edits the organisation row in OrganisationT. In create mode, Save
 * appears once the name has text, and onSave inserts a row with the optional logo file's bytes,
 * reloads the shared organisation context, closes the form and opens the login window. Calling
 * setOrganisationData switches to edit mode: it stores the context, fills the fields, shows Update
 * and hides Save and Cancel. onClickUpdate compares each field with the OrganisationContext
 * singleton and writes only the changed columns, then copies the changes into that context and
 * refreshes a supplied dashboard. The logoFile chosen in onUploadLogo feeds both save paths.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.OrganisationContext;
import calriria.utils.OrganisationUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class OrganisationFormController {

    @FXML
    private ImageView imgLogoPreview;
    @FXML
    private Button btnUploadLogo;
    @FXML
    private TextField txtOrgName;
    @FXML
    private TextField txtAddress;
    @FXML
    private TextField txtFoundedYear; // maps to Founded_Year
    @FXML
    private TextField txtContacts;    // maps to Contact_Number
    @FXML
    private TextField txtEmail;
    @FXML
    private TextField txtWebsite;
    @FXML
    private TextField txtMotto; // maps to Slogan
    @FXML
    private Button btnSave;
    @FXML
    private Button btnUpdate;
    @FXML
    private Button btnCancel;

    /**
     * Stays null until a file is chosen. Cancelling a later chooser sets it back to null, so
     * neither save path then reads a logo file.
     */
    private File logoFile; // selected logo file
    /**
     * Null in create mode. setOrganisationData sets it, after which the name listener keeps Save
     * hidden.
     */
    private OrganisationContext ctx;

    /**
     * Optional. Only onClickUpdate uses it, and only when it has been set.
     */
    private DashboardController dashboardController;

    @FXML
    private void initialize() {
        // Enable save button only when orgName is filled
        txtOrgName.textProperty().addListener((obs, oldVal, newVal) -> {
            // Save is shown only when the name has non-blank text, and never in edit mode (ctx
            // set), where Update stores the changes. A name of only spaces counts as blank.
            btnSave.setVisible(ctx == null && newVal != null && !newVal.trim().isEmpty());
        });
    }

    public void setDashboardController(DashboardController controller) {
        this.dashboardController = controller;
    }

    @FXML
    private void onUploadLogo() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Organisation Logo");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.jpeg")
        );
        // With no owner window the dialog is not tied to this form; it returns null when the user
        // cancels.
        logoFile = fileChooser.showOpenDialog(null);
        if (logoFile != null) {
            // The preview loads from the file's URI. The bytes are read again only at save time,
            // so the file must still be readable then.
            Image img = new Image(logoFile.toURI().toString());
            imgLogoPreview.setImage(img);
        }
    }

    @FXML
    public void onSave(ActionEvent event) {
        // Only the name is required. Other empty fields are stored as empty strings.
        if (txtOrgName.getText().trim().isEmpty()) {
            System.out.println("Organisation Name is required!");
            return;
        }
        String insertSQL = "INSERT INTO OrganisationT (Org_Name, Address, Contact_Number, Email, Website, Logo, Founded_Year, Slogan) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        // The insert, the context reload and the opening of the login window all run inside this
        // try, so a failure in any of them ends in the same alert.
        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement pstmt = conn.prepareStatement(insertSQL)) {

            pstmt.setString(1, txtOrgName.getText().trim());
            pstmt.setString(2, txtAddress.getText().trim());
            pstmt.setString(3, txtContacts.getText().trim());
            pstmt.setString(4, txtEmail.getText().trim());
            pstmt.setString(5, txtWebsite.getText().trim());

            // Convert logo to byte[] if provided
            if (logoFile != null) {
                try (InputStream is = new FileInputStream(logoFile)) {
                    // The whole file is read into one array in memory.
                    pstmt.setBytes(6, is.readAllBytes()); // Java 9+
                }
            } else {
                // With no logo chosen, the column gets an SQL NULL typed as BLOB.
                pstmt.setNull(6, java.sql.Types.BLOB);
            }
            // raw string input
            pstmt.setString(7, txtFoundedYear.getText().trim());
            pstmt.setString(8, txtMotto.getText().trim());

            pstmt.executeUpdate();
            System.out.println("Organisation saved successfully!");
            // The context was loaded at start, before this row existed
            OrganisationUtils.loadOrganisation();
            // close current window
            Stage stage = (Stage) btnSave.getScene().getWindow();
            // The form closes before Login2.fxml is loaded, so if that load fails the alert
            // appears with the form already gone.
            stage.close();

            //open the login page
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/Login2.fxml"));
            Parent root = loader.load();
            Stage loginStage = new Stage();
            loginStage.setTitle("Login");
            loginStage.setScene(new Scene(root));
            loginStage.show();

        } catch (Exception ex) {
            ex.printStackTrace();
            new Alert(Alert.AlertType.ERROR, "Failed to save organisation: " + ex.getMessage()).showAndWait();
        }
    }

    @FXML
    public void onCancel(ActionEvent event) {
        // Ends the whole JVM, not just this window.
        System.exit(0);
    }


    /**
     * Call this only after FXML injection, because it writes straight into the fields. ctx is
     * assigned before setText so that the name listener already sees edit mode and keeps Save
     * hidden.
     */
    public void setOrganisationData(OrganisationContext ctx){

        this.ctx = ctx;

        txtOrgName.setText(ctx.getOrgName());
        txtAddress.setText(ctx.getAddress());
        txtContacts.setText(ctx.getContactNumber());
        txtEmail.setText(ctx.getEmail());
        txtWebsite.setText(ctx.getWebsite());
        txtFoundedYear.setText(ctx.getFoundedYear());
        txtMotto.setText(ctx.getSlogan());

        // Without stored logo bytes the preview is left as it was.
        if (ctx.getLogo() != null) {
            // Convert byte[] → InputStream → Image
            InputStream is = new ByteArrayInputStream(ctx.getLogo());
            Image image = new Image(is);
            imgLogoPreview.setImage(image);
        }

        // Hide Save, Show Update, Hide Cancel
        if (btnSave != null && btnUpdate != null) {
            btnSave.setVisible(false);
            btnUpdate.setVisible(true);
            btnCancel.setVisible(false);
        }
    }


    @FXML
    public void onClickUpdate(ActionEvent event) {
        // Values are compared with the singleton, not with the ctx field, which this local
        // shadows.
        OrganisationContext ctx = OrganisationContext.getInstance();

        // Current input values
        String newOrgName = txtOrgName.getText();
        String newAddress = txtAddress.getText();
        String newContact = txtContacts.getText();
        String newEmail = txtEmail.getText();
        String newWebsite = txtWebsite.getText();
        String newFoundedYear = txtFoundedYear.getText();
        String newSlogan = txtMotto.getText();
        // Null when no new file was chosen or the read failed. The Logo column is then left out.
        byte[] newLogo = getLogoBytes(); // retrieve image as byte[]

        // Build update SQL dynamically
        StringBuilder sql = new StringBuilder("UPDATE OrganisationT SET ");
        List<Object> params = new ArrayList<>();

        // Objects.equals tolerates nulls. For example, a null address in the context and an empty
        // field compare as different, so Address is written.
        if (!Objects.equals(newOrgName, ctx.getOrgName())) {
            sql.append("Org_Name = ?, ");
            params.add(newOrgName);
        }
        if (!Objects.equals(newAddress, ctx.getAddress())) {
            sql.append("Address = ?, ");
            params.add(newAddress);
        }
        if (!Objects.equals(newContact, ctx.getContactNumber())) {
            sql.append("Contact_Number = ?, ");
            params.add(newContact);
        }
        if (!Objects.equals(newEmail, ctx.getEmail())) {
            sql.append("Email = ?, ");
            params.add(newEmail);
        }
        if (!Objects.equals(newWebsite, ctx.getWebsite())) {
            sql.append("Website = ?, ");
            params.add(newWebsite);
        }
        if (!Objects.equals(newFoundedYear, ctx.getFoundedYear())) {
            sql.append("Founded_Year = ?, ");
            params.add(newFoundedYear);
        }
        if (!Objects.equals(newSlogan, ctx.getSlogan())) {
            sql.append("Slogan = ?, ");
            params.add(newSlogan);
        }
        // Handle logo separately
        if (newLogo != null && !Arrays.equals(newLogo, ctx.getLogo())) {
            sql.append("Logo = ?, ");
            params.add(newLogo);
        }

        // If nothing changed, skip update
        if (params.isEmpty()) {
            System.out.println("No changes detected, skipping update.");
            return;
        }

        // Remove trailing comma & space
        sql.setLength(sql.length() - 2);
        // Add WHERE clause
        sql.append(" WHERE Org_ID = ?");
        params.add(ctx.getOrgId());

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement pstmt = conn.prepareStatement(sql.toString())) {

            // Set parameters dynamically
            for (int i = 0; i < params.size(); i++) {
                // setObject lets String and byte[] values share one loop.
                pstmt.setObject(i + 1, params.get(i));
            }

            int rows = pstmt.executeUpdate();
            // Zero rows means no row has that Org_ID, and the context is left unchanged.
            if (rows > 0) {
                System.out.println("Organisation updated successfully!");

                // Update context with new values
                if (params.contains(newOrgName)) {ctx.setOrgName(newOrgName);}
                if (params.contains(newAddress)) {ctx.setAddress(newAddress);}
                if (params.contains(newContact)) {ctx.setContactNumber(newContact);}
                if (params.contains(newEmail)) {ctx.setEmail(newEmail);}
                if (params.contains(newWebsite)) {ctx.setWebsite(newWebsite);}
                if (params.contains(newFoundedYear)) {ctx.setFoundedYear(newFoundedYear);}
                if (params.contains(newSlogan)) {ctx.setSlogan(newSlogan);}
                // The logo is copied whenever a file was read, even if its bytes matched.
                if (newLogo != null) {ctx.setLogo(newLogo); }

                // Refresh dashboard if connected
                if (dashboardController != null) {
                    dashboardController.refreshOrganisationDetails();
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            new Alert(Alert.AlertType.ERROR, "Failed to update organisation: " + ex.getMessage()).showAndWait();
            return;
        }
        // Close modal
        Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        // Reached after success and after zero rows alike. The no-change return and a failed
        // update keep the window open.
        stage.close();
    }

    /**
     * Returns null both when no file is chosen and when reading fails (the error is only printed),
     * so a failed read counts as no new logo.
     */
    private byte[] getLogoBytes() {
        // Read the selected logo file, if any
        if (logoFile != null) {
            try (InputStream is = new FileInputStream(logoFile)) {
                return is.readAllBytes();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
}
