package login.model;

import java.io.Serializable;

/**
 *
 * Class values for achievements respecting other users achievements
 *
 */

public class AchievementsRanking implements Serializable {
    /**
     * Long here, while Achievements uses int for level and points.
     */
    public long level;
    public String levelDescription;
    public String levelTitle;
    public long points7Days;
    public long pointsTotal;
    public String challengeID;
    public String badgeURL;
}
