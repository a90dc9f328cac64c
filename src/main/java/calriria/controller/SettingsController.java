/*
 * Opens the organisation form as an application-modal window, filled from the shared
 * OrganisationContext. It hands that form the DashboardController this controller was given, or
 * null if setDashboardController was never called.
 */
package calriria.controller;

import calriria.model.OrganisationContext;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Settings view: opens the organisation form in edit mode for the stored organisation.
 */
public class SettingsController {

    /**
     * This is only stored and forwarded to the organisation form.
     */
    private DashboardController dashboardController;

    public void setDashboardController(DashboardController controller) {
        this.dashboardController = controller;
    }

    @FXML
    private void onEditOrganisation() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/OrganisationForm.fxml"));
            Parent root = loader.load();

            OrganisationFormController controller = loader.getController();
            controller.setOrganisationData(OrganisationContext.getInstance());
            controller.setDashboardController(dashboardController);

            Stage stage = new Stage();
            stage.setTitle("Organisation Details");
            stage.setScene(new Scene(root));
            // onClickUpdate closes this window when done
            stage.initModality(Modality.APPLICATION_MODAL);
            // This call blocks until the form window closes. A load failure is printed to the
            // console and no window opens.
            stage.showAndWait();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("❌ Error loading OrganisationForm.fxml");
        }
    }
}
