/*
 * Builds an employee ID card on screen from the database and exports it as a small PDF.
 * loadEmployeeDetails fills the labels and image views from one organisation row and one employee
 * row. onExportPDF then reads those same controls back to lay out a 3 by 2 inch page with a wave
 * background, logo, text, photo and a QR code of the employee ID. Export therefore shows whatever
 * the controls hold, so the load method has to run first for the card to carry employee data.
 * drawLines is the shared text helper that both lays out lines and reports where the next block
 * may start.
 */
package calriria.controller;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import calriria.database.DatabaseHelper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class EmployeeCardController {
	/**
	 * The image views and labels also serve as the card's data: onExportPDF copies their images
	 * and text into the PDF instead of querying again.
	 */
	@FXML
	private ImageView imgLogo;
	
    @FXML
    private Label lblTitle;

    @FXML
    private Label lblAddress;

    @FXML
    private ImageView profilePic;

    @FXML
    private Label lblName;

    @FXML
    private Label lblSex;

    @FXML
    private Label lblRole;

    @FXML
    private Label lblBirthDate;

    @FXML
    private Label lblIDNo;

    @FXML
    private Label lblIssueDate;

    @FXML
    private Label lblExpiryDate;

    @FXML
    private Button btnExportPDF;

    public void loadEmployeeDetails(int empId) {
    	
    	// Organisation data loads first. The two loads use separate connections, so a failure in
    	// one still lets the other fill its labels.
    	loadOrganisationDetails();
        loadEmployee(empId);
       
    }
    
    private void loadOrganisationDetails() {
        // LIMIT 1 makes the first row returned the one that is shown.
        String query = "SELECT Org_Name, Address, Contact_Number, Logo, Slogan FROM OrganisationT LIMIT 1";
        if (query == null || query.trim().isEmpty()) {
            System.out.println("SQL query is empty!");
            return;
        }

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(query);
             ResultSet rs = stmt.executeQuery()) {

            if (rs.next()) {
                byte[] imageBytes = rs.getBytes("Logo");
                // A null or empty Logo column leaves whatever image the view already had.
                if (imageBytes != null && imageBytes.length > 0) {
                    Image image = new Image(new ByteArrayInputStream(imageBytes));
                    imgLogo.setImage(image);
                }

                lblTitle.setText(rs.getString("Org_Name"));
                	// With no separators inside the values, the address label gets three lines:
                	// address, " Tel:" plus the contact number, then the slogan. drawLines later
                	// splits on these newlines.
                	String details = rs.getString("Contact_Number") + '\n' + rs.getString("Slogan");
                lblAddress.setText(rs.getString("Address") + "\n Tel:" + details);
            } else {
                // The placeholder title then becomes the PDF's title line, and the empty address
                // adds no address lines.
                lblTitle.setText("No Organisation Found");
                lblAddress.setText("");
            }

        } catch (SQLException e) {
            // Errors are only printed, so the labels keep their previous text.
            e.printStackTrace();
        }
    }
    
    private void loadEmployee(int empId) {

        // The photo is aliased as Pic, and the code reads it back under that name.
        String sql = "SELECT First_Name, Last_Name, Other_Name, Sex, Role, Birth_Date, Emp_ID, Join_Date, Profile_Pic AS Pic FROM EmployeeT WHERE Emp_ID = ?";

        try (Connection conn = DatabaseHelper.connect();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setInt(1, empId);
            ResultSet rs = stmt.executeQuery();

            // If no employee matches, every label and the photo stay as they were.
            if (rs.next()) {
                // A null Other_Name becomes "", and trim drops the trailing space. For example,
                // "Ada Obi " becomes "Ada Obi".
                String fullName = rs.getString("First_Name") + " " + rs.getString("Last_Name") + " " + Objects.toString(rs.getString("Other_Name"), "");
                lblName.setText("Name: " + fullName.trim());
                lblSex.setText("Sex: " + rs.getString("Sex"));
                lblRole.setText("Role: " + rs.getString("Role"));

                // getInt returns 0 for SQL NULL, and intToLocalDate maps 0 to null, which
                // formatDate shows as "-".
                int birthDateInt = rs.getInt("Birth_Date");
                lblBirthDate.setText("Birth Date: " + formatDate(intToLocalDate(birthDateInt)));
                lblIDNo.setText("ID No: " + rs.getString("Emp_ID"));

                int joinDateInt = rs.getInt("Join_Date");
                LocalDate joinDate = intToLocalDate(joinDateInt);
                lblIssueDate.setText("Join Date: " + formatDate(joinDate));
                
                // The expiry date is not stored. It is two years from the moment of loading, so
                // reloading on another day changes it.
                LocalDate expiryDate = LocalDate.now().plusYears(2);
                lblExpiryDate.setText("Expiry Date: " + formatDate(expiryDate));

                // Profile pic
                byte[] imageBytes = rs.getBytes("Pic");
                if (imageBytes != null && imageBytes.length > 0) {
                    Image image = new Image(new ByteArrayInputStream(imageBytes));
                    profilePic.setImage(image);
                } else {
                    // Clearing the photo makes the export skip drawing it, so the previous
                    // employee's photo cannot carry over.
                    profilePic.setImage(null);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
            new Alert(Alert.AlertType.ERROR, "Failed to load employee: " + e.getMessage()).showAndWait();
        }
    }

    /**
     * Reads an int holding the digits yyyyMMdd. For example, 20240105 parses to 2024-01-05. Zero
     * means no date.
     */
    private LocalDate intToLocalDate(int dateInt) {
        if (dateInt == 0) return null;
        String dateStr = String.valueOf(dateInt); // e.g., 19900315
        return LocalDate.parse(dateStr, DateTimeFormatter.BASIC_ISO_DATE);
    }

    private String formatDate(LocalDate date) {
        // For example, 2024-01-05 is formatted as "05 Jan 2024".
        return date != null ? date.format(DateTimeFormatter.ofPattern("dd MMM yyyy")) : "-";
    }

    /**
     * Uses PDF points, with the origin at the bottom-left corner, so each y value below counts
     * upward from the card's bottom edge.
     */
    @FXML
    private void onExportPDF(ActionEvent event) {
        final float CARD_W = 216f; // 216 points = 3 inches
        final float CARD_H = 144f; // 144 points = 2 inches
        final float MARGIN = 8f;

        // Choose save location
        FileChooser chooser = new FileChooser();
        // Removes the label prefix, so "ID No: 42" gives "42". The same string names the file and
        // is encoded in the QR code.
        String empId = lblIDNo.getText() == null ? "unknown" : lblIDNo.getText().replace("ID No:", "").trim();
        chooser.setInitialFileName("EmployeeCard_" + empId + ".pdf");
        // The dialog returns null when cancelled, and then nothing is written.
        File out = chooser.showSaveDialog(((Node) event.getSource()).getScene().getWindow());
        if (out == null) return;

        // try-with-resources closes the document whether saving succeeds or an exception is
        // thrown.
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(CARD_W, CARD_H));
            doc.addPage(page);

            PDFont regFont;
            PDFont boldFont;

            // Load fonts; the streams close after loading, also when only one is found
            try (InputStream regStream = getClass().getResourceAsStream("/fonts/DejaVuSans.ttf");
                 InputStream boldStream = getClass().getResourceAsStream("/fonts/DejaVuSans-Bold.ttf")) {
                // The bundled TrueType pair is used only if both resources exist. Otherwise both
                // fall back, so the regular and bold faces always come from the same family.
                if (regStream != null && boldStream != null) {
                    // Passing true embeds only the glyphs the card actually uses.
                    regFont = PDType0Font.load(doc, regStream, true);
                    boldFont = PDType0Font.load(doc, boldStream, true);
                } else {
                    // Fallback to base fonts
                    regFont = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
                    boldFont = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
                }
            }

            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
            	cs.setStrokingColor(new Color(200, 230, 250)); // light blue
                cs.setLineWidth(0.3f);

                float amplitude = 2f;     // vertical wave height
                float wavelength = 12f;   // distance between peaks
                float ySpacing = 6f;    // vertical spacing between lines

                // Draws 24 wavy lines, at yBase 0, 6, …, 138. Each is a polyline through x = 0 to
                // 216 in one-point steps. With amplitude 2 and wavelength 12, x=3 reaches yBase+2
                // and x=6 returns to yBase.
                for (float yBase = 0; yBase < CARD_H; yBase += ySpacing) {
                    cs.moveTo(0, yBase);
                    for (float x = 0; x <= CARD_W; x++) {
                        float yOffset = (float) (amplitude * Math.sin(2 * Math.PI / wavelength * x));
                        cs.lineTo(x, yBase + yOffset);
                    }
                    cs.stroke();
                }
            	
                // Draw border
            	cs.setStrokingColor(Color.BLACK);
                cs.setLineWidth(1f);
                // The rectangle is inset 2 points on every side, so it spans 2 to 214 across and 2
                // to 142 up.
                cs.addRect(2, 2, CARD_W - 4, CARD_H - 4);
                cs.stroke();

                // --- Logo at top-left of card ---
                if (imgLogo.getImage() != null && imgLogo.getImage().getWidth() > 0 && imgLogo.getImage().getHeight() > 0) {
                    // PDFBox needs an AWT image, so the JavaFX image is converted first.
                    BufferedImage logoImg = SwingFXUtils.fromFXImage(imgLogo.getImage(), null);
                    PDImageXObject logoObj = LosslessFactory.createFromImage(doc, logoImg);

                    float logoW = 30f;
                    float logoH = 30f;

                    float logoX = MARGIN;
                    // 144 - 30 - 4 = 110, so the logo covers y 110 to 140, just inside the border.
                    float logoY = CARD_H - logoH - 4; // near the top

                    cs.drawImage(logoObj, logoX, logoY, logoW, logoH);
                }


                // --- Text content ---
                float topY = CARD_H - 18;
                // x 48 starts the text to the right of the logo, which ends at 8 + 30 = 38.
                float textLeft = 48f;
                float lineHeight = 12f;

                // Org title
                topY = drawLines(cs, boldFont, 10, textLeft, topY, lineHeight, lblTitle.getText());
                // With a one-line title, topY goes from 126 to 114, and this step lowers it to
                // 113.
                topY -= 1f;

                // Org address
                topY = drawLines(cs, regFont, 5, textLeft, topY, lineHeight-5, lblAddress.getText());

                float profW = 70f;   // profile width
                float profH = 80f;   // profile height
                float profX = MARGIN;
                // A three-line address at leading 7 draws at 113, 106 and 99 and returns 92, which
                // gives profY = 92 - 4 - 80 = 8. Longer titles or addresses push the photo further
                // down.
                float profY = topY - 4f - profH;

                if (profilePic.getImage() != null && profilePic.getImage().getWidth() > 0 && profilePic.getImage().getHeight() > 0) {
                    BufferedImage profImg = SwingFXUtils.fromFXImage(profilePic.getImage(), null);
                    // Checked again after conversion, because only a valid AWT image can be turned
                    // into a PDF image.
                    if (profImg != null && profImg.getWidth() > 0 && profImg.getHeight() > 0) {
                        PDImageXObject profObj = LosslessFactory.createFromImage(doc, profImg);
                        cs.drawImage(profObj, profX, profY, profW, profH);
                    }
                }
                float detailsX = profX + profW + 10;
                // With the layout above, the details start at x 88 = 8 + 70 + 10 and y 88, which
                // is the top of the photo.
                float detailsY = profY + profH; // start at top of profile pic

                // Employee details
                String[] details = new String[]{
                        lblName.getText(),
                        lblSex.getText(),
                        lblRole.getText(),
                        lblBirthDate.getText(),
                        lblIDNo.getText(),
                        lblIssueDate.getText(),
                        lblExpiryDate.getText()
                };

                // Seven lines at leading 9 place baselines at 88, 79, …, 34. Null label texts are
                // joined as the word "null".
                drawLines(cs, regFont, 7.5f, detailsX, detailsY, 9f, String.join("\n", details));

                // --- QR Code generation ---
                QRCodeWriter qrWriter = new QRCodeWriter();
                // Encodes the same stripped ID text used for the file name and asks for a 30 by 30
                // matrix.
                BitMatrix bitMatrix = qrWriter.encode(empId, BarcodeFormat.QR_CODE, 30, 30);

                BufferedImage qrImage = new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 30; x++) {
                    for (int y = 0; y < 30; y++) {
                        // Copies each module into an RGB image, black if set and white if not, so
                        // LosslessFactory can embed it.
                        qrImage.setRGB(x, y, bitMatrix.get(x, y) ? Color.BLACK.getRGB() : Color.WHITE.getRGB());
                    }
                }
                PDImageXObject qrObj = LosslessFactory.createFromImage(doc, qrImage);

                // Draw QR code bottom-right
                cs.drawImage(qrObj, 183, 4, 30, 30);
            }

            // Save PDF
            doc.save(out);
            // Success is only printed to the console. No dialog is shown.
            System.out.println("Employee card saved: " + out.getAbsolutePath());

        } catch (IOException | WriterException e) {
            // Font, image, write and QR encoding failures all end here and are reported in one
            // error dialog.
            e.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR, "Failed to export PDF: " + e.getMessage());
            alert.showAndWait();
        }
    }


    /**
     * Draws multi-line text with split on \n or | and returns final y position after drawing.
     */
    private float drawLines(PDPageContentStream cs, PDFont font, float fontSize, float x, float yStart, float leading, String text) throws IOException {
        // With null text nothing is drawn, and the y position is returned unchanged.
        if (text == null) return yStart;

        // Both newlines (with or without a carriage return) and the | character start a new line.
        String[] lines = text.split("\\r?\\n|\\|");

        float y = yStart;
        cs.setFont(font, fontSize);
        for (String ln : lines) {
            // A blank line is not drawn but still moves y down one leading, so blank lines keep
            // vertical spacing.
            if (ln.trim().isEmpty()) {
                y -= leading;
                continue;
            }
            cs.beginText();
            cs.newLineAtOffset(x, y);
            cs.showText(ln.trim());
            cs.endText();
            y -= leading;
        }
        // Returns one leading below the last line. Callers use this as the top of their next
        // block.
        return y;
    }
}
