package calriria.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

public class GoatPictureController implements Initializable {

    @FXML
    private ImageView previewImage;

    @FXML
    private Slider zoomSlider;

    @FXML
    private StackPane imageContainer;  // StackPane to hold the image view

    /**
     * The press position and starting translation are kept so each drag moves the image by its
     * total offset from the press, rather than adding small steps.
     */
    private double mouseAnchorX;
    private double mouseAnchorY;
    private double imageStartTranslateX;
    private double imageStartTranslateY;

    /**
     * setImage fits the new image and sets this flag back, so the next double-click shows actual
     * size.
     */
    private boolean isFitToScreen = true;  // Flag to track fit to screen state
    private double originalScale = 1.0;    // Store the original scale

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Zoom slider logic
        zoomSlider.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Scale is applied around the image's centre, on top of any fitWidth sizing.
            double zoom = newVal.doubleValue();
            previewImage.setScaleX(zoom);
            previewImage.setScaleY(zoom);
        });

        // Event handlers for panning on the image container
        imageContainer.setOnMousePressed(this::onMousePressed);
        imageContainer.setOnMouseDragged(this::onMouseDragged);

        // Set cursor style based on mouse state
        imageContainer.setOnMouseReleased(e -> imageContainer.setCursor(Cursor.OPEN_HAND)); // Reset on release
        imageContainer.setOnMouseEntered(e -> imageContainer.setCursor(Cursor.OPEN_HAND)); // Show grab cursor on hover

        // Handle double-click to toggle zoom or full screen
        imageContainer.setOnMouseClicked(this::onMouseClicked);
    }

    public void setImage(Image img) {
        previewImage.setImage(img);
        previewImage.setPreserveRatio(true);
        previewImage.setSmooth(true);
        // With preserveRatio on, the height follows the width, e.g. a 1600x1200 image shows at
        // 800x600.
        previewImage.setFitWidth(800);  // Initial fit to screen
        isFitToScreen = true;
        zoomSlider.setValue(1.0);      // Reset zoom slider to default

        // Reset image position
        resetImagePosition();
    }

    private void onMousePressed(MouseEvent event) {
        if (event.getButton() == MouseButton.PRIMARY) {
            mouseAnchorX = event.getSceneX();
            mouseAnchorY = event.getSceneY();
            imageStartTranslateX = previewImage.getTranslateX();
            imageStartTranslateY = previewImage.getTranslateY();
            imageContainer.setCursor(Cursor.CLOSED_HAND); // Closed hand cursor when grabbing
        }
    }

    private void onMouseDragged(MouseEvent event) {
        // Only a primary-button drag pans, matching the anchor taken in onMousePressed.
        if (event.getButton() == MouseButton.PRIMARY) {
            double deltaX = event.getSceneX() - mouseAnchorX;
            double deltaY = event.getSceneY() - mouseAnchorY;
            previewImage.setTranslateX(imageStartTranslateX + deltaX);
            previewImage.setTranslateY(imageStartTranslateY + deltaY);
        }
    }

    private void onMouseClicked(MouseEvent event) {
        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
            toggleZoom();
        } else if (event.getButton() == MouseButton.SECONDARY && event.getClickCount() ==2) {
            toggleFullScreen();
        }
    }

    private void toggleZoom() {
        if (isFitToScreen) {
            // Zoom to 100% (actual size)
            zoomSlider.setValue(1.0);
            previewImage.setScaleX(originalScale);
            previewImage.setScaleY(originalScale);// Set the default zoom
            // A fitWidth of 0 shows the image at its own pixel size.
            previewImage.setFitWidth(0);

            isFitToScreen = false;
        } else {
            // Fit to screen
            resetImagePosition(); // Reset position before fitting to screen
            // Pan is cleared first so the fitted image starts centred.
            previewImage.setFitWidth(800);
            zoomSlider.setValue(1.0); // Set the slider back to 1.0 for fit-to-screen
            isFitToScreen = true;
        }
    }
    private void toggleFullScreen(){
        Stage stage = (Stage) imageContainer.getScene().getWindow();
        stage.setFullScreen(!stage.isFullScreen());
    }


    private void resetImagePosition() {
        // Reset image position
        previewImage.setTranslateX(0);
        previewImage.setTranslateY(0);
    }
}
