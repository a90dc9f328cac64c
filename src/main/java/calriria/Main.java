package calriria;

import calriria.database.DatabaseHelper;
import calriria.model.OrganisationContext;
import calriria.utils.OrganisationUtils;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Start class: prepares the database, then opens the first-run organisation setup or the login.
 */
public class Main extends Application {

    @Override
    public void start(Stage stage) throws IOException {
        DatabaseHelper.initializeDatabase();
        OrganisationUtils.loadOrganisation();

        // Org_Name is NOT NULL, so a name in the context means the organisation row exists
        if (OrganisationContext.getInstance().getOrgName() == null) {
            Parent root = FXMLLoader.load(getClass().getResource("/calriria/view/OrganisationForm.fxml"));
            stage.setTitle("CalriRia - Organisation Setup");
            stage.setScene(new Scene(root));
        } else {
            Parent root = FXMLLoader.load(getClass().getResource("/calriria/view/Login2.fxml"));
            stage.setTitle("CalriRia - Login");
            stage.setScene(new Scene(root, 350, 300));
        }
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
