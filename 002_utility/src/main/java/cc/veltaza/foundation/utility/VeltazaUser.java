package cc.veltaza.foundation.utility;

import cc.veltaza.foundation.model.Pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VeltazaUser extends Pojo {

    /**
     * Zero marks a user with no Redis hash. UserUtil.getVeltazaUser returns null for it.
     */
    public int id;
    public Date createdOn;
    public Date lastSeen;

    public List<String> roles = new ArrayList<>();
    public List<String> emailAddresses = new ArrayList<>();

    public String emailAddress;
    public String organization;
    public String firstName;
    public String lastName;
    public String name;
    public String primaryEmail;

    public VeltazaUserAuthentication authentication = new VeltazaUserAuthentication();


    /**
     * These flags are filled only by a non-fast fillVeltazaUser. After a fast fill they stay false.
     */
    public static class VeltazaUserAuthentication {

        public boolean password;
        public boolean facebook;
        public boolean twitter;
        public boolean linkedIn;
        public boolean google;

    }
}
