package app.model;

public interface StateListener {
    void close();

    void onActiveChanged(boolean z);

    void onEnabledChanged(boolean z);
}
