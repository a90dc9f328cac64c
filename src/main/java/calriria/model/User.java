package calriria.model;

import javafx.scene.image.Image;

/**
 * This class represents the Users in the system
 *  */ 

 
public class User {

    /**
     * Only profileImage can change after construction. The other fields are fixed by the
     * constructor.
     */
    private String empId; // Employee ID
    private String firstName; // User's first name
    private String role; // User's role
    private Image profileImage; // User's profile image
    /**
     * Constructor to initialize the User object with the provided data.
     *
     * @param empId         The Employee ID of the user.
     * @param firstName     The first name of the user.
     * @param role          The role of the user.
     * @param profileImage  The user's profile image.
     */
    public User(String empId, String firstName, String role, Image profileImage ) {
        this.empId = empId;
        this.firstName = firstName;
        this.role = role;
        this.profileImage = profileImage;
    }

    // Getter for Employee ID
    public String getEmpId() { return empId; }

    // Getter for First Name
    public String getFirstName() { return firstName; }

    // Getter for Role
    public String getRole() { return role; }

    // Getter for Profile Image
    public Image getProfileImage() { return profileImage; }

    // setter for profile image
    public void setProfileImage(Image profileImage){this.profileImage=profileImage;}
}
