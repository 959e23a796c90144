package tv.ip.my.activities;

import c.s.e_2;
import c.s.f_2;

import e.c.g.b.a.b_2;

import app.call.audio.EventCallback;
import app.call.audio.IptvAppController;
import app.storage.ChatDatabase;
import app.storage.UserConfDb;

public class MyApp extends f_2 implements EventCallback {
    @Override
    public void onCreate() {
        e_2.e(this);
        super.onCreate();

        b_2.b(this);
        UserConfDb.init(this);
        ChatDatabase.initialize(this);

        IptvAppController.createInstance(this, this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
