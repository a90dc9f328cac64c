/*
 * Models a customer as a set of JavaFX observable properties, one per value, so table views and
 * form controls can bind to or listen on each of them. Every property object is created once in
 * the constructor and kept for the object's life. The setters change the value inside a property
 * rather than replacing it, so existing bindings stay attached. Plain getters read the current
 * values, and matchesFilter runs a case-insensitive substring search over the text fields.
 */
package calriria.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Customer {
    /**
     * Selection flag kept with the data so a bound control can toggle it per row; it plays no part
     * in searching.
     */
    private final BooleanProperty selected;
    private final IntegerProperty customerId;
    private final StringProperty regDate;
    private final StringProperty firstName;
    private final StringProperty lastName;
    private final StringProperty sex;
    private final StringProperty birthDate;
    private final StringProperty address;
    private final StringProperty eMail;
    private final StringProperty telephone;
    private final StringProperty customerType;
    private final StringProperty notes;

    // Default constructor
    public Customer() {
        // Every text property starts out holding null and the id starts at 0. matchesFilter needs
        // each searched field set to a non-null string first, because it calls toLowerCase on
        // them.
        this(false, 0, null, null, null, null, null, null, null, null, null, null);
    }

    // Full constructor
    public Customer(boolean selected, int customerId, String regDate, String firstName,
                    String lastName, String sex, String birthDate, String address,
                    String eMail, String telephone, String customerType, String notes) {
        // Each argument is wrapped in a new property; null strings are accepted here and stored
        // unchanged.
        this.selected = new SimpleBooleanProperty(selected);
        this.customerId = new SimpleIntegerProperty(customerId);
        this.regDate = new SimpleStringProperty(regDate);
        this.firstName = new SimpleStringProperty(firstName);
        this.lastName = new SimpleStringProperty(lastName);
        this.sex = new SimpleStringProperty(sex);
        this.birthDate = new SimpleStringProperty(birthDate);
        this.address = new SimpleStringProperty(address);
        this.eMail = new SimpleStringProperty(eMail);
        this.telephone = new SimpleStringProperty(telephone);
        this.customerType = new SimpleStringProperty(customerType);
        this.notes = new SimpleStringProperty(notes);
    }

    // Property getters
    public BooleanProperty selectedProperty() {
        // The property accessors return the live objects, so a caller that binds to or sets them
        // changes this customer directly.
        return selected;
    }

    public IntegerProperty customerIdProperty() {
        return customerId;
    }

    public StringProperty regDateProperty() {
        return regDate;
    }

    public StringProperty firstNameProperty() {
        return firstName;
    }

    public StringProperty lastNameProperty() {
        return lastName;
    }

    public StringProperty sexProperty() {
        return sex;
    }

    public StringProperty birthDateProperty() {
        return birthDate;
    }

    public StringProperty addressProperty() {
        return address;
    }

    public StringProperty eMailProperty() {
        return eMail;
    }

    public StringProperty telephoneProperty() {
        return telephone;
    }

    public StringProperty customerTypeProperty() {
        return customerType;
    }

    public StringProperty notesProperty() {
        return notes;
    }

    // Value getters
    public boolean isSelected() {
        // isSelected follows the boolean getter naming, so bean-style lookup by the name selected
        // finds this value.
        return selected.get();
    }

    public int getCustomerId() {
        return customerId.get();
    }

    public String getRegDate() {
        return regDate.get();
    }

    public String getFirstName() {
        return firstName.get();
    }

    public String getLastName() {
        return lastName.get();
    }

    public String getSex() {
        return sex.get();
    }

    public String getBirthDate() {
        return birthDate.get();
    }

    public String getAddress() {
        return address.get();
    }

    public String getEMail() {
        return eMail.get();
    }

    public String getTelephone() {
        return telephone.get();
    }

    public String getCustomerType() {
        return customerType.get();
    }

    public String getNotes() {
        return notes.get();
    }

    // Setters
    public void setSelected(boolean selected) {
        // Each setter updates the value inside the existing property, which notifies any listeners
        // registered on it.
        this.selected.set(selected);
    }

    public void setCustomerId(int customerId) {
        this.customerId.set(customerId);
    }

    public void setRegDate(String regDate) {
        this.regDate.set(regDate);
    }

    public void setFirstName(String firstName) {
        this.firstName.set(firstName);
    }

    public void setLastName(String lastName) {
        this.lastName.set(lastName);
    }

    public void setSex(String sex) {
        this.sex.set(sex);
    }

    public void setBirthDate(String birthDate) {
        this.birthDate.set(birthDate);
    }

    public void setAddress(String address) {
        this.address.set(address);
    }

    public void setEMail(String eMail) {
        this.eMail.set(eMail);
    }

    public void setTelephone(String telephone) {
        this.telephone.set(telephone);
    }

    public void setCustomerType(String customerType) {
        this.customerType.set(customerType);
    }

    public void setNotes(String notes) {
        this.notes.set(notes);
    }

    // Filter logic for search/filtering
    public boolean matchesFilter(String filter) {
        // Lowercasing both sides makes the match ignore case: filter "SMI" finds lastName "Smith".
        // Eight text fields are searched; customerId, customerType, notes and selected are not. An
        // empty filter matches every customer.
        filter = filter.toLowerCase();

        return regDate.get().toLowerCase().contains(filter) ||
               firstName.get().toLowerCase().contains(filter) ||
               lastName.get().toLowerCase().contains(filter) ||
               sex.get().toLowerCase().contains(filter) ||
               birthDate.get().toLowerCase().contains(filter) ||
               address.get().toLowerCase().contains(filter) ||
               eMail.get().toLowerCase().contains(filter) ||
               telephone.get().toLowerCase().contains(filter);
    }
}
