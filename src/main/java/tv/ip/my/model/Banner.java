/*
 * Models a banner read from JSON with Gson: a target, a body and an action that has its own type,
 * body and target. A target starting with "#" counts as a channel and anything else as a user.
 * getTarget removes every "#", so "#music" gives "music".
 */
package tv.ip.my.model;

import com.google.gson.Gson;

public class Banner
{
    private static final Gson gson = new Gson();

    public enum TargetType
    {
        Channel,
        User
    }

    public enum ActionType
    {
        Unknown, message, link
    }

    private String target;
    private String body;
    private Action action;

    public String getTarget()
    {
        return target.replace("#", "");
    }

    public String getBody()
    {
        return body;
    }

    public Action getAction()
    {
        return action;
    }

    public TargetType getTargetType()
    {
        if (target.startsWith("#"))
        {
            return TargetType.Channel;
        }
        else
        {
            return TargetType.User;
        }
    }

    public class Action
    {
        private ActionType type;
        private String body;
        private String target;

        public ActionType getType()
        {
            // Gson matches enum constants by exact name, so only "message" and "link" map to a
            // constant. A missing or unmatched type reads as Unknown.
            return type == null ? ActionType.Unknown : type;
        }

        public String getBody()
        {
            return body;
        }

        public String getTarget()
        {
            return target;
        }
    }

    public static Banner parse(String json)
    {
        return gson.fromJson(json, Banner.class);
    }
}
