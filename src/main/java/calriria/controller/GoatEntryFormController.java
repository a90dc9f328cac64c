/*
 * Backs a JavaFX form that adds a goat record and, in edit mode, changes an existing one.
 * initialize fills the breed, supplier, flock and sex lists from the database and wires the
 * thumbnail clicks. onSaveClicked checks the goat cap and required fields, then inserts a GoatsT
 * row with up to three pictures stored as bytes. For editing, a caller calls setEditMode(true) and
 * then loadGoatDetails, which fills the controls and keeps a snapshot in originalGoat.
 * updateGoatDetails writes the row only when the current values differ from that snapshot, and
 * dates travel between the pickers and the database as yyyyMMdd strings.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.GoatRecord;
import calriria.model.IDandName;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

/**
 * Keeps chosen pictures in two parallel lists, imageFiles and images, where index i in both stands
 * for thumbnail slot i (0 to 2).
 */
public class GoatEntryFormController {

    @FXML
    private TextField txtGoatTag, txtGoatName, txtGoatColor, txtBlood, txtWeight;
    @FXML
    private ComboBox<IDandName> cmbBreed, cmbSupplier, cmbFlock;
    @FXML
    private Button btnAddBreed, btnAddSupplier, btnAddFlock, btnCapturePhoto;
    @FXML
    private ComboBox<String> cmbSex;
    @FXML
    private DatePicker dateOfBirth, dateOfArrival;
    @FXML
    private TextArea txtComments;
    @FXML
    private ImageView mainImageView, thumbNail1, thumbNail2, thumbNail3;
    @FXML
    private Button btnSave, btnUpdate, btnCancel, btnClose;

    /**
     * Starts with three null slots. After onChoosePhoto it holds only as many entries as files
     * were picked, so its size is 0 to 3. A non-null file at an index is what marks that slot as
     * newly chosen for getImageBytesOrOriginal.
     */
    private List<File> imageFiles = new ArrayList<>(Arrays.asList(null, null, null)); // Selected image files
    /**
     * Parallel to imageFiles after onChoosePhoto. loadGoatDetails refills it only with pictures
     * found in the database, so positions close up there: if Profile_Pic is null and Profile_Pic1
     * has bytes, that picture sits at index 0.
     */
    private List<Image> images = new ArrayList<>(Arrays.asList(null, null, null)); // Images shown in the form
    /**
     * 0 when loaded pictures exist, and -1 when there are none or after clearForm.
     */
    private int currentImageIndex = 0;

    /**
     * Set to true by loadGoatDetails once a goat row has been found and its picture columns read.
     */
    private boolean isBlobMode = false;

    /**
     * The thumbnail last clicked, which gets the highlight style; starts as thumbNail1.
     */
    private ImageView selectedThumbnail;

    /**
     * Snapshot of the row loaded for editing. goatId supplies the WHERE key for the update, and
     * the other fields are compared with the current controls to decide whether anything changed.
     */
    private GoatRecord originalGoat = new GoatRecord();

    /**
     * Keyed by the property objects themselves, so the shared change listener can look up the
     * original value using the observable it is handed.
     */
    private Map<ObservableValue<?>, Object> originalValues = new HashMap<>();

    private GoatListController goatListController;

    /**
     * Lists are loaded first, then the starting values are recorded, then listeners are attached,
     * so every watched property already has an original value to compare against when it first
     * changes.
     */
    @FXML
    public void initialize() {
        loadComboBoxData();
        storeOriginalValues();
        setupChangeListeners();

        thumbNail1.setOnMouseClicked(e -> selectThumbnail(thumbNail1));
        thumbNail2.setOnMouseClicked(e -> selectThumbnail(thumbNail2));
        thumbNail3.setOnMouseClicked(e -> selectThumbnail(thumbNail3));

        selectedThumbnail = thumbNail1;
    }

    /**
     * Runs three queries on one connection and replaces each combo's items wholesale, so calling
     * it again after an add dialog shows newly added rows. On an SQLException the stack trace is
     * printed, and lists set before the failure keep their new items.
     */
    private void loadComboBoxData() {
        try (Connection conn = DatabaseHelper.connect()) {
            // Load Breeds
            ObservableList<IDandName> breeds = FXCollections.observableArrayList();
            // Each row becomes an IDandName that pairs the database id with the display name. The
            // id is what gets written into GoatsT.
            ResultSet rs = conn.createStatement().executeQuery("SELECT Breed_ID, Breed_Name FROM BreedsT");
            while (rs.next()) {
                breeds.add(new IDandName(rs.getInt("Breed_ID"), rs.getString("Breed_Name")));
            }
            cmbBreed.setItems(breeds);

            // Load Sex (hard-coded)
            cmbSex.getItems().setAll("Male", "Female");

            // Load Suppliers
            ObservableList<IDandName> suppliers = FXCollections.observableArrayList();
            rs = conn.createStatement().executeQuery("SELECT Supplier_ID, Supplier_Name FROM SuppliersT");
            while (rs.next()) {
                suppliers.add(new IDandName(rs.getInt("Supplier_ID"), rs.getString("Supplier_Name")));
            }
            cmbSupplier.setItems(suppliers);

            // Load Flocks
            ObservableList<IDandName> flocks = FXCollections.observableArrayList();
            rs = conn.createStatement().executeQuery("SELECT Flock_ID, Flock_Name FROM FlocksT");
            while (rs.next()) {
                flocks.add(new IDandName(rs.getInt("Flock_ID"), rs.getString("Flock_Name")));
            }
            cmbFlock.setItems(flocks);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the breed form as an application-modal window. showAndWait blocks until that window
     * closes, so the reload that follows sees any breed it saved.
     */
    @FXML
    private void onAddBreed() {
        try {
            Parent root = FXMLLoader.load(getClass().getResource("/calriria/view/BreedEntry.fxml"));
            Stage stage = new Stage();
            stage.setTitle("Add New Breed");
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();
            // Reloads all three lists, not only breeds.
            loadComboBoxData(); // Refresh after closing the form
        } catch (IOException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Error", "Could not load Breed form.");
        }
    }

    /**
     * Same modal pattern as onAddBreed, using the supplier form.
     */
    @FXML
    private void onAddSupplier() {
        try {
            Parent root = FXMLLoader.load(getClass().getResource("/calriria/view/SuppliersEntry.fxml"));
            Stage stage = new Stage();
            stage.setTitle("Add New Supplier");
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();
            loadComboBoxData();
        } catch (IOException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Error", "Could not load Supplier form.");
        }
    }

    /**
     * Same modal pattern as onAddBreed, using the flock form.
     */
    @FXML
    private void onAddFlock() {
        try {
            Parent root = FXMLLoader.load(getClass().getResource("/calriria/view/FlockEntry.fxml"));
            Stage stage = new Stage();
            stage.setTitle("Add New Flock");
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();
            loadComboBoxData();
        } catch (IOException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Error", "Could not load Flock form.");
        }
    }

    /**
     * Removes the highlight class from all three thumbnails before adding it to the clicked one,
     * so at most one is highlighted at a time. The main view changes only when the clicked
     * thumbnail holds an image, so clicking an empty slot keeps the current preview.
     */
    private void selectThumbnail(ImageView thumbnail) {
        // Remove highlight from all thumbnails
        thumbNail1.getStyleClass().remove("thumbnail-selected");
        thumbNail2.getStyleClass().remove("thumbnail-selected");
        thumbNail3.getStyleClass().remove("thumbnail-selected");

        // Add highlight to selected thumbnail
        if (!thumbnail.getStyleClass().contains("thumbnail-selected")) {
            thumbnail.getStyleClass().add("thumbnail-selected");
        }

        selectedThumbnail = thumbnail;

        // Show the selected thumbnail in the main image view
        if (thumbnail.getImage() != null) {
            mainImageView.setImage(thumbnail.getImage());
        }
    }

    /**
     * Lets the user pick several files at once. Cancelling returns null and leaves the current
     * pictures in place. Only the first three files are used: picking 5 files fills thumbnails 1
     * to 3 and leaves both lists with size 3. Picking 1 file leaves size 1, and thumbNail2 and
     * thumbNail3 keep whatever they showed before.
     */
    @FXML
    private void onChoosePhoto(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select Goat Images");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.jpeg", "*.gif")
        );
        List<File> selectedFiles = fileChooser.showOpenMultipleDialog(null);
        if (selectedFiles != null) {
            // Clearing drops the three initial null slots, so afterwards both lists hold exactly
            // limit entries in the same order.
            imageFiles.clear();
            images.clear();

            // Load up to 3 images
            int limit = Math.min(3, selectedFiles.size());
            for (int i = 0; i < limit; i++) {
                File file = selectedFiles.get(i);
                Image img = new Image(file.toURI().toString());
                // The File is kept so its raw bytes can be read at insert time; the Image is kept
                // only for display.
                imageFiles.add(file); // Store for BLOB insertion
                images.add(img);   // Store for display

                // Set thumbnails
                switch (i) {
                    case 0:
                        thumbNail1.setImage(img);
                        break;
                    case 1:
                        thumbNail2.setImage(img);
                        break;
                    case 2:
                        thumbNail3.setImage(img);
                        break;
                }
            }

            // Set first image as main preview
            if (!images.isEmpty()) {
                mainImageView.setImage(images.get(0));
            }
        }
    }

    /**
     * Runs in order: cap check, read the fields, validate, insert, then clear the form. Any
     * failing step returns early and leaves the form as it is.
     */
    @FXML
    private void onSaveClicked() {
        // Check whether the free-version goat limit is reached
        int totalGoats = DatabaseHelper.getTotalGoats();
        int maxGoats = DatabaseHelper.getMaxGoats();

        // When the stored count is at or above the allowed maximum, shows a dialog offering a
        // purchase and returns without saving. For example, with a maximum of 5 and 5 goats
        // stored, the save is blocked.
        if (totalGoats >= maxGoats) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Limit Reached");
            alert.setHeaderText("Free Version Limit Reached");
            alert.setContentText("You can only add up to 5 goats in the free version.\n" +
                    "Please purchase a license at: " + "https://farmvendor.example" + " \n" +
                    "for the Unlimited Version");

            // Add a button to purchase
            ButtonType purchaseButton = new ButtonType("Purchase License");
            alert.getButtonTypes().setAll(purchaseButton, ButtonType.CANCEL);

            // The Optional is empty if the dialog is closed without pressing a button. Only the
            // purchase button opens the system browser, and any failure there is printed rather
            // than shown.
            Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent() && result.get() == purchaseButton) {
                // Open browser to purchase page
                try {
                    Desktop.getDesktop().browse(new URI("https://farmvendor.example"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return;
        }

        // Gather data from form fields
        String goatTag = txtGoatTag.getText();
        String goatName = txtGoatName.getText();
        IDandName breed = cmbBreed.getValue();
        String sex = cmbSex.getValue();
        LocalDate birthDate = dateOfBirth.getValue();
        String color = txtGoatColor.getText();
        String blood = txtBlood.getText();
        String weight = txtWeight.getText();
        LocalDate arrivalDate = dateOfArrival.getValue();
        IDandName supplier = cmbSupplier.getValue();
        String notes = txtComments.getText();
        IDandName flock = cmbFlock.getValue();

        // Basic validation
        if (goatName.isEmpty() || breed == null || sex == null || supplier == null || flock == null || birthDate == null || imageFiles.isEmpty()) {
            showAlert(Alert.AlertType.ERROR, "Validation Error", "Please fill all fields and add at least one image.");
            return;
        }

        // Format dates for database (yyyyMMdd)
        String formattedBirthDate = birthDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String formattedArrivalDate = arrivalDate != null ? arrivalDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")) : null;

        // Prepare SQL
        String sql = "INSERT INTO GoatsT (Tag_No, Name, Breed_ID, Sex, Date_Of_Birth, Colour, Blood_Percentage, Birth_Weight, Date_Acquired, Supplier_ID, Notes, Flock_ID, Profile_Pic, Profile_Pic1, Profile_Pic2) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, goatTag);
            stmt.setString(2, goatName);
            stmt.setInt(3, breed.getId());
            stmt.setString(4, sex);
            stmt.setString(5, formattedBirthDate);
            stmt.setString(6, color);
            // Blood and weight are bound as the raw text typed, not parsed as numbers, so no
            // NumberFormatException can arise on this path.
            stmt.setString(7, blood);
            stmt.setString(8, weight);
            stmt.setString(9, formattedArrivalDate);
            stmt.setInt(10, supplier.getId());
            stmt.setString(11, notes);
            stmt.setInt(12, flock.getId());

            // Set up to 3 images as BLOBs (nullable)
            for (int i = 0; i < 3; i++) {
                File file = (i < imageFiles.size()) ? imageFiles.get(i) : null;
                if (file != null) {
                    try {
                        stmt.setBytes(13 + i, Files.readAllBytes(file.toPath()));
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                        stmt.setNull(13 + i, java.sql.Types.BLOB);
                    }
                } else {
                    stmt.setNull(13 + i, java.sql.Types.BLOB);
                }
            }

            // clearForm runs only after a successful insert, so on a database error the user's
            // entries stay in place to retry.
            stmt.executeUpdate();
            showAlert(Alert.AlertType.INFORMATION, "Success", "Goat entry saved successfully.");
            clearForm();

        } catch (SQLException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to save goat record.");
        }
    }

    @FXML
    private void onCancelClicked() {
        clearForm();
    }

    /**
     * Resets every input and shows the bundled Goat.jpeg in all four image views. imageFiles is
     * emptied, so a following save fails validation until pictures are chosen again.
     */
    private void clearForm() {
        txtGoatTag.clear();
        txtGoatName.clear();
        cmbBreed.getSelectionModel().clearSelection();
        cmbSex.getSelectionModel().clearSelection();
        dateOfBirth.setValue(null);
        txtGoatColor.clear();
        txtBlood.clear();
        txtWeight.clear();
        dateOfArrival.setValue(null);
        cmbSupplier.getSelectionModel().clearSelection();
        txtComments.clear();
        cmbFlock.getSelectionModel().clearSelection();

        // A single Image instance is shared by all four views. Setting the thumbnails also fires
        // the change listener on their image properties.
        Image defaultImage = new Image(getClass().getResourceAsStream("/calriria/view/Goat.jpeg"));

        thumbNail1.setImage(defaultImage);
        thumbNail2.setImage(defaultImage);
        thumbNail3.setImage(defaultImage);
        mainImageView.setImage(defaultImage);

        imageFiles.clear();
        // -1 marks that there is no current picture.
        currentImageIndex = -1;
    }

    /**
     * Blocks until the user closes the alert. Unlike the two-argument overload, this one leaves
     * the window open.
     */
    private void showAlert(Alert.AlertType alertType, String title, String message) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Only swaps which buttons are visible; the close button is not touched. Call it before
     * showing the form so the right actions appear.
     */
    public void setEditMode(boolean isEditMode) {
        // Hide save and cancel buttons
        if (isEditMode) {
            btnSave.setVisible(false);
            btnCancel.setVisible(false);
            btnUpdate.setVisible(true); // Show the Update button
        } else {
            btnSave.setVisible(true);
            btnCancel.setVisible(true);
            btnUpdate.setVisible(false); // Hide the Update button
        }
    }

    /**
     * Fills the form from one GoatsT row. If no row has that id, nothing changes. After the
     * controls are set, it records the values they now hold in originalGoat, which
     * updateGoatDetails compares against. An SQLException is printed and not rethrown, so the
     * caller is not told the load failed.
     */
    public void loadGoatDetails(int goatId) {
        String query = "SELECT g.Goat_ID, g.Tag_No, g.Name, g.Breed_ID, g.Sex, g.Date_Of_Birth, g.Colour, g.Blood_Percentage, " +
                "g.Birth_Weight, g.Date_Acquired, g.Supplier_ID, g.Notes, g.Flock_ID, g.Profile_Pic, g.Profile_Pic1, g.Profile_Pic2 " +
                "FROM GoatsT g WHERE g.Goat_ID = ?";

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(query)) {

            stmt.setInt(1, goatId);
            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                originalGoat.goatId = rs.getInt("Goat_ID");  // Store the Goat ID
                txtGoatTag.setText(rs.getString("Tag_No"));
                txtGoatName.setText(rs.getString("Name"));
                txtGoatColor.setText(rs.getString("Colour"));
                // getDouble returns 0 for SQL NULL, so an empty column shows "0.0". This keeps the
                // later parseDouble calls in the snapshot and in updateGoatDetails from failing on
                // that field.
                txtBlood.setText(String.valueOf(rs.getDouble("Blood_Percentage")));
                txtWeight.setText(String.valueOf(rs.getDouble("Birth_Weight")));
                txtComments.setText(rs.getString("Notes"));

                // convertToLocalDate returns null for an empty or malformed string, which leaves
                // the picker empty.
                dateOfBirth.setValue(convertToLocalDate(rs.getString("Date_Of_Birth")));
                dateOfArrival.setValue(convertToLocalDate(rs.getString("Date_Acquired")));

                // Selection works by name: the stored id is looked up to get a name, and the list
                // item with that name is chosen. This relies on the lists already being loaded by
                // initialize. If no item matches, the combo keeps its previous value.
                selectComboBoxItem(cmbBreed, "BreedsT", "Breed_ID", "Breed_Name", rs.getInt("Breed_ID"));
                selectComboBoxItem(cmbFlock, "FlocksT", "Flock_ID", "Flock_Name", rs.getInt("Flock_ID"));
                selectComboBoxItem(cmbSupplier, "SuppliersT", "Supplier_ID", "Supplier_Name", rs.getInt("Supplier_ID"));

                // ComboBox accepts any string as a value, so a stored sex other than the two
                // listed entries is still displayed.
                cmbSex.setValue(rs.getString("Sex"));

                // Rebuilt only from columns that are non-null, so indexes here no longer map
                // one-to-one to picture columns.
                images.clear();
                byte[] imageBytes1 = rs.getBytes("Profile_Pic");
                byte[] imageBytes2 = rs.getBytes("Profile_Pic1");
                byte[] imageBytes3 = rs.getBytes("Profile_Pic2");

                // Load default image from resources as fallback
                Image defaultImage = new Image(getClass().getResourceAsStream("/calriria/view/Goat.jpeg"));

                // Handle imageBytes1 (Profile_Pic)
                if (imageBytes1 != null) {
                    Image img1 = new Image(new ByteArrayInputStream(imageBytes1));
                    thumbNail1.setImage(img1);
                    mainImageView.setImage(img1);
                    images.add(img1);
                } else {
                    thumbNail1.setImage(defaultImage); // Use default image if no BLOB
                }

                // Handle imageBytes2 (Profile_Pic1)
                if (imageBytes2 != null) {
                    Image img2 = new Image(new ByteArrayInputStream(imageBytes2));
                    thumbNail2.setImage(img2);
                    images.add(img2);
                } else {
                    thumbNail2.setImage(defaultImage); // Use default image if no BLOB
                }

                // Handle imageBytes3 (Profile_Pic2)
                if (imageBytes3 != null) {
                    Image img3 = new Image(new ByteArrayInputStream(imageBytes3));
                    thumbNail3.setImage(img3);
                    images.add(img3);
                } else {
                    thumbNail3.setImage(defaultImage); // Use default image if no BLOB
                }

                // Marks that the pictures shown came from database bytes rather than chosen files.
                isBlobMode = true;

                // If images is not empty, set the first image as the mainImageView
                if (!images.isEmpty()) {
                    currentImageIndex = 0;
                    mainImageView.setImage(images.get(currentImageIndex));
                } else {
                    // Use default image if no BLOBs are found
                    mainImageView.setImage(defaultImage);
                    currentImageIndex = -1; // Reset index if no images are available
                }

                // Store the original values for comparison later
                originalGoat.tag = txtGoatTag.getText();
                originalGoat.name = txtGoatName.getText();
                originalGoat.sex = cmbSex.getValue();
                originalGoat.dob = dateOfBirth.getValue() != null ? dateOfBirth.getValue().format(DateTimeFormatter.ofPattern("yyyyMMdd")) : null;
                originalGoat.color = txtGoatColor.getText();
                originalGoat.bloodPct = Double.parseDouble(txtBlood.getText());
                originalGoat.birthWeight = Double.parseDouble(txtWeight.getText());
                originalGoat.doa = dateOfArrival.getValue() != null ? dateOfArrival.getValue().format(DateTimeFormatter.ofPattern("yyyyMMdd")) : null;
                originalGoat.notes = txtComments.getText();
                // Throws IllegalStateException when selectComboBoxItem found no matching breed or
                // flock, which ends the snapshot partway. A goat may have no supplier (0).
                originalGoat.breedId = getSelectedIdFromComboBox(cmbBreed);
                originalGoat.supplierId = cmbSupplier.getValue() != null ? cmbSupplier.getValue().getId() : 0;
                originalGoat.flockId = getSelectedIdFromComboBox(cmbFlock);
                // The raw column bytes are kept so that untouched slots are written back unchanged
                // and compare as equal.
                originalGoat.pic0 = imageBytes1;
                originalGoat.pic1 = imageBytes2;
                originalGoat.pic2 = imageBytes3;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses strictly in the yyyyMMdd pattern: "20210305" gives 5 March 2021, while "2021-03-05"
     * fails to parse, is printed, and gives null. It never throws to the caller.
     */
    public static LocalDate convertToLocalDate(String dateString) {
        // Handle null or empty string input
        if (dateString == null || dateString.isEmpty()) {
            return null;
        }

        try {
            // Define the format of the input date string (yyyyMMdd)
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

            // Parse the date string into a LocalDate object
            return LocalDate.parse(dateString, formatter);
        } catch (DateTimeParseException e) {
            // Handle the error if the date format is invalid
            e.printStackTrace();
            return null; // Return null in case of a parsing error
        }
    }

    /**
     * The table and column names are spliced in as text because placeholders can only bind values;
     * the id is bound. Every caller in this class passes fixed literal names. When two items share
     * a name, the first one in the list is chosen.
     */
    private void selectComboBoxItem(ComboBox<IDandName> comboBox, String tableName, String idColumn, String nameColumn, int id) {
        String query = "SELECT " + nameColumn + " FROM " + tableName + " WHERE " + idColumn + " = ?";
        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setInt(1, id); // Set the ID in the query
            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                String name = rs.getString(nameColumn); // Retrieve the name using the dynamic column name
                // Find the matching item in the ComboBox
                comboBox.getItems().stream()
                        .filter(item -> item.getName().equals(name))  // Compare the item names
                        .findFirst()
                        .ifPresent(comboBox::setValue);  // Set the value if found
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the controls, converts them to their stored forms, compares them with originalGoat,
     * and issues the UPDATE only if some field differs. NumberFormatException from the number
     * fields and IllegalStateException from the breed and flock combos are not caught here and
     * reach the caller.
     */
    public void updateGoatDetails() {
        String updateSQL = "UPDATE GoatsT SET Tag_No = ?, Name = ?, Breed_ID = ?, Sex = ?, Date_Of_Birth = ?, " +
                "Colour = ?, Blood_Percentage = ?, Birth_Weight = ?, Date_Acquired = ?, " +
                "Supplier_ID = ?, Notes = ?, Flock_ID = ?, Profile_Pic = ?, " +
                "Profile_Pic1 = ?, Profile_Pic2 = ? WHERE Goat_ID = ?";

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement updateStmt = conn.prepareStatement(updateSQL)) {

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

            // Collect current UI values
            String tag = txtGoatTag.getText();
            String name = txtGoatName.getText();
            String sex = cmbSex.getValue();
            String dob = dateOfBirth.getValue() != null ? dateOfBirth.getValue().format(formatter) : null;
            String color = txtGoatColor.getText();
            // Empty or non-numeric text throws NumberFormatException. The "0.0" written by
            // loadGoatDetails parses without error.
            double bloodPct = Double.parseDouble(txtBlood.getText());
            double weight = Double.parseDouble(txtWeight.getText());
            String doa = dateOfArrival.getValue() != null ? dateOfArrival.getValue().format(formatter) : null;
            String notes = txtComments.getText();
            // Throws IllegalStateException if breed or flock has no selection; like the parse
            // errors, this reaches the caller. No supplier is 0, stored as NULL.
            int breedId = getSelectedIdFromComboBox(cmbBreed);
            int supplierId = cmbSupplier.getValue() != null ? cmbSupplier.getValue().getId() : 0;
            int flockId = getSelectedIdFromComboBox(cmbFlock);

            // Handle images
            byte[] pic0 = getImageBytesOrOriginal(0, originalGoat.pic0);
            byte[] pic1 = getImageBytesOrOriginal(1, originalGoat.pic1);
            byte[] pic2 = getImageBytesOrOriginal(2, originalGoat.pic2);

            // Compare all fields
            boolean hasChanges = !Objects.equals(tag, originalGoat.tag) ||
                    !Objects.equals(name, originalGoat.name) ||
                    !Objects.equals(sex, originalGoat.sex) ||
                    !Objects.equals(dob, originalGoat.dob) ||
                    !Objects.equals(color, originalGoat.color) ||
                    bloodPct != originalGoat.bloodPct ||
                    weight != originalGoat.birthWeight ||
                    !Objects.equals(doa, originalGoat.doa) ||
                    !Objects.equals(notes, originalGoat.notes) ||
                    breedId != originalGoat.breedId ||
                    supplierId != originalGoat.supplierId ||
                    flockId != originalGoat.flockId ||
                    !Arrays.equals(pic0, originalGoat.pic0) ||
                    !Arrays.equals(pic1, originalGoat.pic1) ||
                    !Arrays.equals(pic2, originalGoat.pic2);

            // Returns silently. onUpdateClicked still shows its success message, because no
            // exception is thrown.
            if (!hasChanges) {
                System.out.println("No changes detected. Nothing to update.");
                return;
            }

            // Set updated values
            updateStmt.setString(1, tag);
            updateStmt.setString(2, name);
            updateStmt.setInt(3, breedId);
            updateStmt.setString(4, sex);
            updateStmt.setString(5, dob);
            updateStmt.setString(6, color);
            updateStmt.setDouble(7, bloodPct);
            updateStmt.setDouble(8, weight);
            updateStmt.setString(9, doa);
            // setObject with null writes SQL NULL, so "no supplier" (0) is stored as NULL rather
            // than as id 0.
            updateStmt.setObject(10, supplierId != 0 ? supplierId : null);
            updateStmt.setString(11, notes);
            updateStmt.setInt(12, flockId);
            // setBytes with null writes NULL for a slot that has neither a new picture nor stored
            // bytes.
            updateStmt.setBytes(13, pic0);
            updateStmt.setBytes(14, pic1);
            updateStmt.setBytes(15, pic2);
            // goatId comes from loadGoatDetails, so that method must run before an update.
            updateStmt.setInt(16, originalGoat.goatId);

            // Debugging: print the goat ID to verify it's correct
            System.out.println("Updating Goat_ID: " + originalGoat.goatId);

            // Execute the update
            int rows = updateStmt.executeUpdate();
            // rows is 0 when no row has that id. The result is only printed, not shown to the
            // user.
            System.out.println(rows > 0 ? "Record updated successfully." : "No update occurred.");

        } catch (SQLException e) {
            e.printStackTrace();
            // Reaches onUpdateClicked, which shows the error instead of success.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Returns the id of the selected item. No selection throws IllegalStateException instead of
     * returning a default.
     */
    private int getSelectedIdFromComboBox(ComboBox<IDandName> comboBox) {
        IDandName selected = comboBox.getValue();
        if (selected != null) {
            return selected.getId();
        } else {
            throw new IllegalStateException("No item selected in ComboBox.");
        }
    }

    /**
     * Only a picture chosen in this form (a file in that slot) is written; otherwise the bytes
     * first read from the database for that column are kept.
     */
    private byte[] getImageBytesOrOriginal(int index, byte[] originalPic) {
        // Assumes images and imageFiles are parallel, as onChoosePhoto leaves them.
        if (imageFiles.size() > index && imageFiles.get(index) != null) {
            // The stored bytes are PNG, whereas a picture inserted by onSaveClicked keeps the
            // chosen file's own bytes.
            return imageToBytes(images.get(index));  // Convert current image
        } else {
            return originalPic;  // Keep old if no new image
        }
    }

    /**
     * Returns null for a null image or a write error, which binds SQL NULL for that slot.
     * Otherwise it converts through a Swing BufferedImage and encodes it with ImageIO as PNG in
     * memory.
     */
    private byte[] imageToBytes(Image img) {
        if (img == null) return null;
        try {
            BufferedImage bImage = SwingFXUtils.fromFXImage(img, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(bImage, "png", baos);
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Captured once, from initialize, before any goat is loaded. loadGoatDetails does not refresh
     * it, so the listener compares against these starting values and not against the loaded goat.
     */
    private void storeOriginalValues() {
        originalValues.put(txtGoatName.textProperty(), txtGoatName.getText());
        originalValues.put(txtGoatColor.textProperty(), txtGoatColor.getText());
        originalValues.put(txtBlood.textProperty(), txtBlood.getText());
        originalValues.put(txtWeight.textProperty(), txtWeight.getText());
        originalValues.put(txtComments.textProperty(), txtComments.getText());

        originalValues.put(cmbBreed.valueProperty(), cmbBreed.getValue());
        originalValues.put(cmbFlock.valueProperty(), cmbFlock.getValue());
        originalValues.put(cmbSupplier.valueProperty(), cmbSupplier.getValue());
        originalValues.put(cmbSex.valueProperty(), cmbSex.getValue());

        originalValues.put(dateOfBirth.valueProperty(), dateOfBirth.getValue());
        originalValues.put(dateOfArrival.valueProperty(), dateOfArrival.getValue());

        originalValues.put(thumbNail1.imageProperty(), thumbNail1.getImage());
        originalValues.put(thumbNail2.imageProperty(), thumbNail2.getImage());
        originalValues.put(thumbNail3.imageProperty(), thumbNail3.getImage());
    }

    /**
     * One listener is shared by all watched properties. It enables Update whenever a new value
     * differs from the stored original, and it never disables it again. For example, loading a
     * goat changes txtGoatName from its starting text to the stored name, which already enables
     * Update.
     */
    private void setupChangeListeners() {
        ChangeListener<Object> changeListener = (obs, oldVal, newVal) -> {
            Object original = originalValues.get(obs);
            if (!Objects.equals(original, newVal)) {
                btnUpdate.setDisable(false); // Enable the update button
            }
        };

        // Text Fields
        txtGoatName.textProperty().addListener(changeListener);
        txtGoatColor.textProperty().addListener(changeListener);
        txtBlood.textProperty().addListener(changeListener);
        txtWeight.textProperty().addListener(changeListener);
        txtComments.textProperty().addListener(changeListener);

        // ComboBoxes
        cmbBreed.valueProperty().addListener(changeListener);
        cmbFlock.valueProperty().addListener(changeListener);
        cmbSupplier.valueProperty().addListener(changeListener);
        cmbSex.valueProperty().addListener(changeListener);

        // DatePickers
        dateOfBirth.valueProperty().addListener(changeListener);
        dateOfArrival.valueProperty().addListener(changeListener);

        // Image Views
        thumbNail1.imageProperty().addListener(changeListener);
        thumbNail2.imageProperty().addListener(changeListener);
        thumbNail3.imageProperty().addListener(changeListener);
    }

    /**
     * Catches everything updateGoatDetails can throw, including the wrapped SQLException, parse
     * errors and missing selections, and reports it in an alert. Both paths use the two-argument
     * showAlert, which closes the form once the alert is dismissed. On success the list refresh
     * runs after that close.
     */
    @FXML
    private void onUpdateClicked(ActionEvent event) {
        try {
            updateGoatDetails();
            showAlert(Alert.AlertType.INFORMATION, "Goat updated successfully.");
            // Refresh the goat list
            if (goatListController != null) {
                goatListController.refreshTable(); // Refresh the table in GoatListController
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Show error message to the user
            showAlert(Alert.AlertType.ERROR, "Error updating goat: " + e.getMessage());
        }
    }

    /**
     * After the user dismisses the alert, closes the form by way of onCloseClicked. That needs
     * btnClose to still be in a showing scene.
     */
    private void showAlert(Alert.AlertType type, String message) {
        Alert alert = new Alert(type);
        alert.setTitle("Update Status");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();

        // Close the current window after the user clicks OK on the alert
        onCloseClicked(); // Close the window
    }

    /**
     * Optional. When it is left null, a successful update does not refresh any list.
     */
    public void setGoatListController(GoatListController controller) {
        this.goatListController = controller;
    }

    //This method Will control the form close button
    @FXML
    private void onCloseClicked() {
        // Close the window when the close button is clicked
        Stage stage = (Stage) btnClose.getScene().getWindow();
        stage.close();  // Close the window
    }
}
