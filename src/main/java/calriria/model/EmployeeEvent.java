/*
 * Every field is final and set once in the constructor, with getters only. Showing a changed event
 * therefore takes a new instance built from a fresh row.
 */
package calriria.model;

import java.time.LocalDate;

/**
 * One row of EmployeeEventsT joined with the employee's name, for the employee events table.
 */
public class EmployeeEvent {
    private final int eventId;
    private final int empId;
    private final String empName;
    private final String eventType;
    private final LocalDate eventDate;
    private final String description;

    public EmployeeEvent(int eventId, int empId, String empName, String eventType, LocalDate eventDate, String description) {
        this.eventId = eventId;
        this.empId = empId;
        this.empName = empName;
        this.eventType = eventType;
        this.eventDate = eventDate;
        this.description = description;
    }

    public int getEventId() { return eventId; }
    public int getEmpId() { return empId; }
    public String getEmpName() { return empName; }
    public String getEventType() { return eventType; }
    public LocalDate getEventDate() { return eventDate; }
    public String getDescription() { return description; }
}
