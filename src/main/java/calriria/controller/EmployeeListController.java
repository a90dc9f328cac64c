package calriria.controller;

/**
 * The active employee list. Issue "Employees" completes it; for now it only holds the refresh
 * that the employee form and the archived list call.
 */
public class EmployeeListController {

    public void refreshEmployeeList() {
    }
}
