package tv.ip.myheart;

import android.content.Context;

import app.stream.ApiClient;
import app.stream.ChatMessage;
import app.stream.EngineCallbackInfo;
import app.stream.EngineListener;
import app.stream.EngineMessage;
import app.stream.EngineSender;

import tv.ip.myheart.core.MyEngine;

// Java side of the native engine: MyEngine's natives are created with this object and call back
// the EngineListener methods on it; each is passed on to the listener given at creation.
public class MyHeartEngine implements EngineListener {
    public Context context;
    public EngineListener listener;
    public MyEngine engine;
    public ApiClient client;
    public EngineSender sender;
    public RemoteMessageParser parser;

    public MyHeartEngine(Context context, EngineListener listener, boolean useThread) {
        this.context = context;
        this.listener = listener;
        // The engine calls back through this object, so every native callback passes the methods
        // below.
        this.engine = new MyEngine(this, useThread);
        this.client = new ApiClient(engine);
        this.sender = new EngineSender(engine);
        this.parser = RemoteMessageParser.getInstance();
        // The prefix from the client config must be set before the first message is parsed.
        this.parser.initWithPrefix(client.config.prefix);
    }

    // A control message as the engine receives it: prefix + JSON, maybe in fragments
    public void onMyHeartEngineMessage(String text, int sender) {
        // A null result is dropped here and nothing reaches the listener.
        RemoteMessage remote = parser.setMessage(text);
        if (remote == null) {
            return;
        }
        EngineMessage message = new EngineMessage();
        message.type = remote.getCmd();
        message.data = remote.getData();
        message.items = remote.getDataArray();
        // Stored on the client before the listener runs, so the listener can read it.
        client.lastMessage = message;
        // Goes to the EngineMessage overload, which forwards to the listener.
        onMyHeartEngineMessage(message);
    }

    @Override
    public boolean isPaused() {
        // Every override forwards unchanged; the listener given at creation must not be null.
        return listener.isPaused();
    }

    @Override
    public int getMode() {
        return listener.getMode();
    }

    @Override
    public void onMyHeartEngineStarted() {
        listener.onMyHeartEngineStarted();
    }

    @Override
    public void onMyHeartEngineStateChanged(int a, int b) {
        listener.onMyHeartEngineStateChanged(a, b);
    }

    @Override
    public void onMyHeartEngineStartFail(int state) {
        listener.onMyHeartEngineStartFail(state);
    }

    @Override
    public boolean isReady() {
        return listener.isReady();
    }

    @Override
    public void onMyHeartEngineStatus(int state, int errorCode, boolean b) {
        listener.onMyHeartEngineStatus(state, errorCode, b);
    }

    @Override
    public void onMyHeartEngineConnecting() {
        listener.onMyHeartEngineConnecting();
    }

    @Override
    public void onMyHeartEngineStopped() {
        listener.onMyHeartEngineStopped();
    }

    @Override
    public void onMyHeartEngineConnected() {
        listener.onMyHeartEngineConnected();
    }

    @Override
    public void onMyHeartEngineDisconnected() {
        listener.onMyHeartEngineDisconnected();
    }

    @Override
    public void onMyHeartEngineMessage(EngineMessage message) {
        listener.onMyHeartEngineMessage(message);
    }

    @Override
    public void onMyHeartEngineCallback(EngineCallbackInfo callbackInfo) {
        listener.onMyHeartEngineCallback(callbackInfo);
    }

    @Override
    public void onMyHeartEngineEvent(ChatMessage event) {
        listener.onMyHeartEngineEvent(event);
    }

    @Override
    public void onMyHeartEngineTimeout() {
        listener.onMyHeartEngineTimeout();
    }

    @Override
    public void onMyHeartEngineLog(String message, int level) {
        listener.onMyHeartEngineLog(message, level);
    }

    @Override
    public void onMyHeartEngineProgress(int a, long b) {
        listener.onMyHeartEngineProgress(a, b);
    }
}
