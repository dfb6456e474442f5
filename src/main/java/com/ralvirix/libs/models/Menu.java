package com.ralvirix.libs.models;

import com.ralvirix.libs.utils.JSONClasses;

import java.util.List;

/**
 * Gson models of the atcode's side menu ("menu" in the atcode info).
 */
public class Menu {

    /**
     * Field names must match the JSON keys, since Gson maps by name; renaming a field drops its
     * value.
     */
    public static class MenuItem {
        public String id;
        public boolean include;
        public String type;
        public String title;
        public String img_id;
        public JSONClasses.Base base;
    }

    /** The "ranking" entry, whose parameters list the ranking tabs. */
    public static class RankingMenuItem extends MenuItem {
        /**
         * Filled only when the entry is read as this class.
         */
        public RankingParameters parameters;
    }

    public static class RankingParameters {
        public List<RankingType> types;
    }

    public static class RankingType {
        public String name;
        public String type;
        public String route;
        public String atcode;
    }
}
