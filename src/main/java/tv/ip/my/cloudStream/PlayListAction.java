/*
 * Actions a cloud-stream command can carry. Each constant's text equals its name, and toString
 * returns that text, which CloudStreamRequest.getCommand writes as the command's second word.
 */
package tv.ip.my.cloudStream;

public enum PlayListAction {
    COUNT("COUNT"),
    COUNTFILES("COUNTFILES"),
    CREATE("CREATE"),
    ADDFILE("ADDFILE"),
    ADDFILES("ADDFILES"),
    DELETE("DELETE"),
    GET("GET"),
    LIST("LIST"),
    LISTFILES("LISTFILES"),
    NEXT("NEXT"),
    PAUSE("PAUSE"),
    PLAY("PLAY"),
    PREV("PREV"),
    RESUME("RESUME"),
    RMFILE("RMFILE"),
    RMFILES("RMFILES"),
    SET("SET"),
    SETFILE("SETFILE"),
    START("START"),
    STOP("STOP");

    private final String text;

    PlayListAction(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
