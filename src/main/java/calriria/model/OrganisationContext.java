/*
 * A process-wide singleton. getInstance always returns the same eagerly created object, and the
 * private constructor stops any other instance. Fields keep their Java defaults (0 and null) until
 * set. Main takes a null name to mean no organisation row and shows the setup form instead of the
 * login.
 */
package calriria.model;

/**
 * The one shared copy of the organisation row (OrganisationT), filled by OrganisationUtils and
 * read by the dashboard header and the organisation form.
 */
public class OrganisationContext {

    private static final OrganisationContext INSTANCE = new OrganisationContext();

    private int orgId;
    private String orgName;
    private String address;
    private String contactNumber;
    private String email;
    private String website;
    /**
     * The setter keeps the given array reference, so later changes to that array show through
     * getLogo.
     */
    private byte[] logo;
    private String foundedYear;
    private String slogan;

    private OrganisationContext() {}

    public static OrganisationContext getInstance() { return INSTANCE; }

    public int getOrgId() { return orgId; }
    public void setOrgId(int orgId) { this.orgId = orgId; }

    public String getOrgName() { return orgName; }
    public void setOrgName(String orgName) { this.orgName = orgName; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getContactNumber() { return contactNumber; }
    public void setContactNumber(String contactNumber) { this.contactNumber = contactNumber; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getWebsite() { return website; }
    public void setWebsite(String website) { this.website = website; }

    public byte[] getLogo() { return logo; }
    public void setLogo(byte[] logo) { this.logo = logo; }

    public String getFoundedYear() { return foundedYear; }
    public void setFoundedYear(String foundedYear) { this.foundedYear = foundedYear; }

    public String getSlogan() { return slogan; }
    public void setSlogan(String slogan) { this.slogan = slogan; }
}
