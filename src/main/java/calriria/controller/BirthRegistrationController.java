package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.ComboItemsForBirth;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Registers the kids of one mating as new GoatsT rows. Parents, breed, flock and blood percentage
 * are fixed by setParentData; only the per-kid details are typed in.
 */
public class BirthRegistrationController implements Initializable {

    @FXML
    private DatePicker birthDate;

    @FXML
    private ComboBox<String> cmbMother;

    @FXML
    private ComboBox<String> cmbFather;

    @FXML
    private ComboBox<ComboItemsForBirth> cmbBreed;

    @FXML
    private ComboBox<ComboItemsForBirth> cmbFlock;

    @FXML
    private TextField bloodPercentage;

    @FXML
    private TextField kidsNo;

    @FXML
    private VBox kidsContainer;  // Container for dynamic form sets

    @FXML
    private Button btnSave;

    // Class-level variables to hold the IDs temporarily
    private int motherGoatID;
    private int fatherGoatID;
    private int numberOfKids;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        birthDate.setValue(LocalDate.now()); // Set current date as default
    }



    /**
     * The IDs and kid count are stored first because fetchBreedAndFlock and loadKidEntryForms read
     * these fields rather than parameters.
     */
    public void setParentData(int motherId, String motherTag, int fatherId, String fatherTag, int noOfKids) {
        // Store the IDs in the class-level variables
        this.motherGoatID = motherId;
        this.fatherGoatID = fatherId;
        this.numberOfKids = noOfKids;

        // Clear and add only one item for each ComboBox
        cmbMother.getItems().clear();
        // Each parent combo holds a single tag, so the parents cannot be changed from this form.
        cmbMother.getItems().add(motherTag); // Add the selected mother tag
        cmbMother.getSelectionModel().selectFirst(); // Select the only available item

        cmbFather.getItems().clear();
        cmbFather.getItems().add(fatherTag); // Add the selected father tag
        cmbFather.getSelectionModel().selectFirst(); // Select the only available item

        kidsNo.setText(String.valueOf(noOfKids));

        fetchBreedAndFlock();
        calculateAndSetBloodPercentage(motherId, fatherId);
        loadKidEntryForms();  // Load the dynamic kid entry forms based on the number of kids
    }

    // Method to fetch Breed based on FatherGoatID and Flock based on MotherGoatID
    private void fetchBreedAndFlock() {
        // Kids take the father's breed and the mother's flock. When a query finds no row, that
        // combo keeps whatever items it already had.
        try (Connection conn = DatabaseHelper.connect()) {

            // SQL query to get BreedID based on FatherGoatID
            String fatherQuery = "SELECT g.Breed_ID, b.Breed_Name FROM GoatsT g JOIN BreedsT b ON g.Breed_ID = b.Breed_ID WHERE g.Goat_ID = ?";
            try (PreparedStatement pstmt = conn.prepareStatement(fatherQuery)) {
                pstmt.setInt(1, fatherGoatID);
                ResultSet rs = pstmt.executeQuery();
                // Goat_ID is looked up singly, so only the first row is used.
                if (rs.next()) {
                    int breedId = rs.getInt("Breed_ID");
                    String breedName = rs.getString("Breed_Name");

                    // Clear and add the breed to cmbBreed ComboBox
                    cmbBreed.getItems().clear();
                    cmbBreed.getItems().add(new ComboItemsForBirth(breedId, breedName));
                    cmbBreed.getSelectionModel().selectFirst(); // Select the only available breed
                }
            }

            // SQL query to get FlockID based on MotherGoatID
            String motherQuery = "SELECT g.Flock_ID, f.Flock_Name FROM GoatsT g JOIN FlocksT f ON g.Flock_ID = f.Flock_ID WHERE g.Goat_ID = ?";
            try (PreparedStatement pstmt = conn.prepareStatement(motherQuery)) {
                pstmt.setInt(1, motherGoatID);
                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    int flockId = rs.getInt("Flock_ID");
                    String flockName = rs.getString("Flock_Name");

                    // Clear and add the flock to cmbFlock ComboBox
                    cmbFlock.getItems().clear();
                    cmbFlock.getItems().add(new ComboItemsForBirth(flockId, flockName));
                    cmbFlock.getSelectionModel().selectFirst(); // Select the only available flock
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the kids' blood percentage to the mean of the two parents' values.
     */
    private void calculateAndSetBloodPercentage(int motherGoatID, int fatherGoatID) {
        // Both parents are read in one query, and rows are matched back by Goat_ID because row
        // order is not fixed.
        String sql = "SELECT Goat_ID, Blood_Percentage FROM GoatsT WHERE Goat_ID IN (?, ?)";

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {

            pstmt.setInt(1, motherGoatID);
            pstmt.setInt(2, fatherGoatID);
            ResultSet rs = pstmt.executeQuery();

            // A parent with no row keeps 0.0 and still counts in the average.
            double motherBloodPercentage = 0.0;
            double fatherBloodPercentage = 0.0;

            while (rs.next()) {
                int goatID = rs.getInt("Goat_ID");
                double bloodPercentage = rs.getDouble("Blood_Percentage");

                if (goatID == motherGoatID) {
                    motherBloodPercentage = bloodPercentage;
                } else if (goatID == fatherGoatID) {
                    fatherBloodPercentage = bloodPercentage;
                }
            }

            // For example, mother 100 and father 50 give 75.00; mother 80 with no father row gives
            // 40.00.
            double averageBloodPercentage = (motherBloodPercentage + fatherBloodPercentage) / 2;
            // This text is parsed back into a number when the kids are saved, so it takes a
            // decimal point whatever the locale.
            bloodPercentage.setText(String.format(Locale.ROOT, "%.2f", averageBloodPercentage)); // Set the text field

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }



    // Method to load the kid entry forms based on the number of kids
    private void loadKidEntryForms() {
        // Clearing first stops repeated calls from stacking extra rows.
        kidsContainer.getChildren().clear(); // Clear existing forms
        kidForms.clear();

        // Zero or a negative count leaves the container empty.
        if (numberOfKids <= 0) return; // Do nothing if there are no kids

        for (int i = 1; i <= numberOfKids; i++) {
            Node kidForm = createKidFormRow(i);
            kidsContainer.getChildren().add(kidForm);
        }
    }
    // Holds references to one kid form's fields
    private static class KidForm {
        TextField tagField;
        TextField nameField;
        ComboBox<String> sexCombo;
        TextField weightField;
        TextField colourField;
        TextArea commentsArea;
    }

    /**
     * One entry per row built by createKidFormRow; onSaveClicked reads the kids' values from here,
     * not from the container.
     */
    private List<KidForm> kidForms = new ArrayList<>();

    /**
     * Builds a "Kid n" header above one row of six labelled boxes. validateInputs finds the fields
     * by position: the input row is child 1, the boxes go tag, name, sex, weight, colour,
     * comments, and each box holds its label at 0 and its field at 1. Reordering any of these
     * breaks those casts.
     */
    private Node createKidFormRow(int index) {
        VBox rowContainer = new VBox(5); // Container for each row and its label
        HBox headerRow = new HBox(10); // Row for the "Kid 1" label
        headerRow.setAlignment(Pos.CENTER_LEFT);

        Label lblKid = new Label("Kid " + index + ":");
        headerRow.getChildren().add(lblKid);

        HBox inputRow = new HBox(10); // Row for input fields
        inputRow.setAlignment(Pos.CENTER_LEFT);

        KidForm kidForm = new KidForm(); // Create a new KidForm instance

        // Tag No
        VBox tagBox = new VBox(2);
        Label lblTag = new Label("Tag No:");
        TextField txtKidTag = new TextField();
        txtKidTag.setPromptText("Tag No");
        tagBox.getChildren().addAll(lblTag, txtKidTag);
        kidForm.tagField = txtKidTag;

        // Name
        VBox nameBox = new VBox(2);
        Label lblName = new Label("Name:");
        TextField txtKidName = new TextField();
        txtKidName.setPromptText("Name");
        nameBox.getChildren().addAll(lblName, txtKidName);
        kidForm.nameField = txtKidName;

        // Sex
        VBox sexBox = new VBox(2);
        Label lblSex = new Label("Sex:");
        ComboBox<String> cbSex = new ComboBox<>();
        // The chosen string is stored as-is in the Sex column.
        cbSex.getItems().addAll("Male", "Female");
        cbSex.setPromptText("Sex");
        sexBox.getChildren().addAll(lblSex, cbSex);
        kidForm.sexCombo = cbSex;

        // Birth Weight
        VBox weightBox = new VBox(2);
        Label lblWeight = new Label("Birth Weight:");
        TextField txtWeight = new TextField();
        txtWeight.setPromptText("Birth Weight");
        weightBox.getChildren().addAll(lblWeight, txtWeight);
        kidForm.weightField = txtWeight;

        // Colour
        VBox colourBox = new VBox(2);
        Label lblColour = new Label("Colour:");
        TextField txtColour = new TextField();
        txtColour.setPromptText("Colour");
        colourBox.getChildren().addAll(lblColour, txtColour);
        kidForm.colourField = txtColour;

        // Comments
        VBox commentsBox = new VBox(2);
        Label lblComments = new Label("Comments:");
        TextArea txtComments = new TextArea();
        txtComments.setPromptText("Comments");
        txtComments.setPrefRowCount(1); // Set the preferred number of rows to 1
        txtComments.setPrefColumnCount(10); // Set the preferred number of columns (width)
        txtComments.setMaxWidth(250); // Set a maximum width
        commentsBox.getChildren().addAll(lblComments, txtComments);
        kidForm.commentsArea = txtComments;

        // Add all boxes to the input row
        inputRow.getChildren().addAll(tagBox, nameBox, sexBox, weightBox, colourBox, commentsBox);

        // Add the header row and input row to the container
        rowContainer.getChildren().addAll(headerRow, inputRow);

        // Add the current kid form to the list
        kidForms.add(kidForm);

        return rowContainer;
    }

    /**
     * The goat limit is checked before the fields, so a full herd is refused without validating
     * anything.
     */
    @FXML
    private void onSaveClicked() {


        //limit check for goats goes here
        int currentGoats = DatabaseHelper.getTotalGoats();
        int limit = DatabaseHelper.getMaxGoats();

        // When the kids would take the herd past the maximum, the save is abandoned whichever
        // button is chosen.
        if (currentGoats + numberOfKids > limit) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Limit Reached");
            alert.setHeaderText("Free Version Limit Reached");
            alert.setContentText(
                    "You can only add up to 5 goats in the free version.\n" +
                            "Please purchase a license at: https://goatfarm-license.example \n" +
                            "for the Unlimited Version"
            );

            ButtonType purchaseButton = new ButtonType("Purchase License");
            alert.getButtonTypes().setAll(purchaseButton, ButtonType.CANCEL);

            Optional<ButtonType> result = alert.showAndWait();
            // Cancel or closing the dialog gives no purchase button, so nothing is opened.
            if (result.isPresent() && result.get() == purchaseButton) {
                try {
                    Desktop.getDesktop().browse(new URI("https://goatfarm-license.example"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return;
        }

        if (!validateInputs()) return;

        String sql = "INSERT INTO GoatsT (Tag_No, Name, Mother_ID, Father_ID, Breed_ID, Sex, Date_Of_Birth, Colour, Birth_Weight, Blood_Percentage, Date_Acquired, Notes, Flock_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            conn.setAutoCommit(false);

            // Every kid is added to one batch, so nothing is written until executeBatch runs,
            // and the batch is one transaction: a kid the database refuses leaves none saved.
            for (KidForm kidForm : kidForms) {
                double weight;
                String formattedBirthDate;
                try {
                    // A weight that fails to parse returns before executeBatch, so no kid from
                    // this batch is written.
                    weight = Double.parseDouble(kidForm.weightField.getText());
                    // The date is stored as eight digits (year, month, day), and the same string
                    // is used for Date_Acquired.
                    formattedBirthDate = birthDate.getValue().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
                } catch (NumberFormatException ex) {
                    showAlert(Alert.AlertType.ERROR, "Validation Error", "Invalid weight value for a kid.");
                    return;
                }

                pstmt.setString(1, kidForm.tagField.getText());
                pstmt.setString(2, kidForm.nameField.getText());
                pstmt.setInt(3, motherGoatID);
                pstmt.setInt(4, fatherGoatID);
                // Breed and flock are the single items loaded by fetchBreedAndFlock, so they are
                // the same for every kid.
                pstmt.setInt(5, cmbBreed.getValue().getId());
                pstmt.setString(6, kidForm.sexCombo.getValue());
                pstmt.setString(7, formattedBirthDate);
                pstmt.setString(8, kidForm.colourField.getText());
                pstmt.setDouble(9, weight);
                // Parsed from the two-decimal text set by calculateAndSetBloodPercentage.
                pstmt.setDouble(10, Double.parseDouble(bloodPercentage.getText()));
                pstmt.setString(11, formattedBirthDate); // Date_Acquired
                pstmt.setString(12, kidForm.commentsArea.getText());
                pstmt.setInt(13, cmbFlock.getValue().getId());

                pstmt.addBatch();
            }

            try {
                pstmt.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
            showAlert(Alert.AlertType.INFORMATION, "Success", "Kids registered successfully.");
            ((Stage) kidsContainer.getScene().getWindow()).close();

        } catch (SQLException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to save records.");
        }
    }


    /**
     * Collects every problem into one alert instead of stopping at the first. Tag, name and weight
     * are trimmed, so text that is only blanks counts as missing.
     */
    private boolean validateInputs() {
        StringBuilder errorMessages = new StringBuilder();

        // Validate Birth Date
        if (birthDate.getValue() == null) {
            errorMessages.append("Birth date is required.\n");
        }
        // Breed and flock come from the parents; a failed load leaves them empty
        if (cmbBreed.getValue() == null || cmbFlock.getValue() == null) {
            errorMessages.append("Breed and flock could not be loaded.\n");
        }

        // Validate each Kid's Entry
        for (Node kidEntry : kidsContainer.getChildren()) {
            // Only the VBox rows from createKidFormRow are inspected.
            if (kidEntry instanceof VBox) {
                VBox rowContainer = (VBox) kidEntry;
                // These indexes must match the layout built in createKidFormRow.
                HBox inputRow = (HBox) rowContainer.getChildren().get(1); // Get the row with input fields

                TextField txtTag = (TextField) ((VBox) inputRow.getChildren().get(0)).getChildren().get(1); // Tag No
                TextField txtName = (TextField) ((VBox) inputRow.getChildren().get(1)).getChildren().get(1); // Name
                ComboBox<String> cbSex = (ComboBox<String>) ((VBox) inputRow.getChildren().get(2)).getChildren().get(1); // Sex
                TextField txtWeight = (TextField) ((VBox) inputRow.getChildren().get(3)).getChildren().get(1); // Birth Weight

                if (txtTag.getText().trim().isEmpty()) {
                    errorMessages.append("Tag No is required for each kid.\n");
                }
                if (txtName.getText().trim().isEmpty()) {
                    errorMessages.append("Name is required for each kid.\n");
                }
                if (cbSex.getValue() == null) {
                    errorMessages.append("Sex is required for each kid.\n");
                }
                if (txtWeight.getText().trim().isEmpty()) {
                    errorMessages.append("Birth Weight is required for each kid.\n");
                } else {
                    try {
                        // The result is discarded; the weight is parsed again when saving.
                        Double.parseDouble(txtWeight.getText().trim()); // Check if it's a valid number
                    } catch (NumberFormatException e) {
                        errorMessages.append("Birth Weight must be a number.\n");
                    }
                }
            }
        }

        if (errorMessages.length() > 0) {
            showAlert(Alert.AlertType.ERROR, "Validation Error", errorMessages.toString());
            return false;
        }

        return true;
    }

    private void showAlert(Alert.AlertType alertType, String title, String message) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
