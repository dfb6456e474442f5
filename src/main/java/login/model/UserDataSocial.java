/*
 * Serializable holder for a signed-in user's identity, signature and timestamp strings, names,
 * email and image links, with a loggedIn flag that defaults to false.
 */
package login.model;

import java.io.Serializable;

/**
 *
 * Fill values after logging in
 *
 */

public class UserDataSocial implements Serializable {
    public String callId;
    public String UID;
    public String UIDSig;
    public String UIDSignature;
    public String signatureTimestamp;
    public String timestamp;
    public String nickname;
    public String firstName;
    public String lastName;
    public String email;
    public String photoURL;
    public String profileURL;
    public String thumbnailURL;
    public boolean loggedIn;
}
