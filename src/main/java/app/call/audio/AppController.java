package app.call.audio;

public class AppController {
    public static AppController instance;

    public enum AppPhase { UNKNOW, MAIN, TRANSMISSION, EXIT_TRANSMISSION }
    public enum ServerType { AUTOMATIC, USER_DEFINED, SPONSORED }
    public enum QualityLevel { DOWNLOAD_QUALITY_ORIGINAL, DOWNLOAD_QUALITY_LOW }
}
