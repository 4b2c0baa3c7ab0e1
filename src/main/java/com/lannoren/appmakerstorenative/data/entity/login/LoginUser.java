/*
 * Collects the user's sign-up or profile fields through setters, most of them paired with getters.
 * Reference-typed fields stay null until their setter runs. female, customFields,
 * privacyPolicyAccepted and socialModelsList have setters but no getters.
 */
package com.lannoren.appmakerstorenative.data.entity.login;

import java.util.List;
import java.util.Map;

/** The user's fields as sign-up and profile update send them ("endUser"); unset fields are left out. */
public class LoginUser {
    private String password;
    private String firstName;
    private String lastName;
    private String login;
    private String email;
    /**
     * Kept as a string, and this class sets no format for it.
     */
    private String birthdate;
    private String phone;
    private String refLink;
    /**
     * Separate from email, so the two can differ.
     */
    private String contactEmail;
    private String zip;
    private String city;
    private String address;
    private String profileImage;
    /**
     * Boxed, so it can stay null when no country is given instead of defaulting to 0.
     */
    private Long countryId;
    /**
     * Boxed, so it holds three states: true, false, or null when no value was set.
     */
    private Boolean female;
    /**
     * Maps a Long key to a text value; it stays null until setCustomFields is called.
     */
    private Map<Long, String> customFields;
    /**
     * Primitive, so it is never null and reads false until setPrivacyPolicyAccepted(true) runs.
     */
    private boolean privacyPolicyAccepted;
    /**
     * Stays null until setSocialModelsList is called; it holds SocialModel entries, which are
     * Realm objects.
     */
    private List<SocialModel> socialModelsList;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRefLink() {
        return refLink;
    }

    public void setRefLink(String refLink) {
        this.refLink = refLink;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public void setFemale(Boolean female) {
        this.female = female;
    }

    public void setCustomFields(Map<Long, String> customFields) {
        this.customFields = customFields;
    }

    public void setPrivacyPolicyAccepted(boolean privacyPolicyAccepted) {
        this.privacyPolicyAccepted = privacyPolicyAccepted;
    }

    public void setSocialModelsList(List<SocialModel> socialModelsList) {
        this.socialModelsList = socialModelsList;
    }
}
