/*
 * Fixed employee details sit in final fields beside a mutable selected flag. The flag is kept in a
 * JavaFX BooleanProperty so table cells can bind to it. matchesFilter provides a text search over
 * the shown columns, and intToLocalDate turns integer-coded dates into LocalDate.
 */
package calriria.model;

import java.time.LocalDate;
import java.util.stream.Stream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * One row of the employee tables. The selected flag travels with the row data.
 */
public class Employee {
    /**
     * The flag starts false, so each newly built Employee is unticked.
     */
    private final BooleanProperty selected = new SimpleBooleanProperty(false);
    private final int empId;
    private final String fullName;
    private final String sex;
    private final String mobileNo;
    private final String email;
    private final String homeAddress;
    private final String role;
    private final String password;
    private final byte[] profilePic;
    private final LocalDate joinDate;
    private final LocalDate birthDate;

    public Employee(int empId, String fullName, String sex, String mobileNo, String email, String homeAddress,
                    String role, String password, byte[] profilePic, LocalDate joinDate, LocalDate birthDate) {
        this.empId = empId;
        this.fullName = fullName;
        this.sex = sex;
        this.mobileNo = mobileNo;
        this.email = email;
        this.homeAddress = homeAddress;
        this.role = role;
        this.password = password;
        this.profilePic = profilePic;
        this.joinDate = joinDate;
        this.birthDate = birthDate;
    }

    public BooleanProperty selectedProperty() { return selected; }
    public boolean isSelected() { return selected.get(); }
    public void setSelected(boolean value) { selected.set(value); }

    public int getEmpId() { return empId; }
    public String getFullName() { return fullName; }
    public String getSex() { return sex; }
    public String getMobileNo() { return mobileNo; }
    public String getEmail() { return email; }
    public String getHomeAddress() { return homeAddress; }
    public String getRole() { return role; }
    public LocalDate getJoinDate() { return joinDate; }
    public LocalDate getBirthDate() { return birthDate; }

    // Case-insensitive substring search over the shown text columns; missing values never match
    public boolean matchesFilter(String filter) {
        // For example, the filter "ADM" becomes "adm" and matches role "Administrator". The ID is
        // compared as text, so "12" also matches ID 112.
        String f = filter.toLowerCase();
        return Stream.of(String.valueOf(empId), fullName, sex, role, mobileNo, email, homeAddress)
                .anyMatch(v -> v != null && v.toLowerCase().contains(f));
    }

    // yyyyMMdd number to a date, 0 (no date) to null
    public static LocalDate intToLocalDate(int date) {
        if (date == 0) return null;
        // Integer division splits the digits: date / 10000 is the year, (date / 100) % 100 the
        // month and date % 100 the day. A month or day out of range makes LocalDate.of throw
        // DateTimeException.
        return LocalDate.of(date / 10000, (date / 100) % 100, date % 100);
    }
}
