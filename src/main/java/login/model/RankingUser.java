/*
 * Serializable ranking entry holding a user's position, profile details and an array of
 * per-challenge achievement records.
 */
package login.model;

import java.io.Serializable;

/**
 *
 * values for users in ranking
 *
 */

public class RankingUser implements Serializable {
    public long rank;
    public String name;
    public String photoURL;
    public String type;
    public String UID;
    public AchievementsRanking[] achievements;
}
