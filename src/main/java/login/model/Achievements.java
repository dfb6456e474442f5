/*
 * Holds a user's achievement figures as public fields, except the private level, which is only
 * exposed as a display name through getLevelName.
 */
package login.model;

/**
 *
 * Class values for achievements
 *
 */

public class Achievements {
    private int level;
    public int points7Days;
    public int pointsTotal;
    public String badgeURL;
    public String challengeID;
    public int rank;
    public int rank7Days;
    public boolean isNewLevel;

    /**
     * Levels 1 to 4 map to fixed Spanish titles; any other value, including 0, yields an empty
     * string.
     */
    public String getLevelName() {
        String levelName;
        switch (level) {
            case 1:
                levelName = "NOVATO";
                break;
            case 2:
                levelName = "FAN";
                break;
            case 3:
                levelName = "SÚPER FAN";
                break;
            case 4:
                levelName = "EXPERTO";
                break;
            default:
                levelName = "";
        }
        return levelName;
    }
}
