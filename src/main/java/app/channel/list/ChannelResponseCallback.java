/*
 * Passes a channel-list reply on to a generic ResponseCallback. It merges the payload into the
 * manager's list as a network response and tells the responder whether that succeeded. On success
 * it saves the list's JSON as that category's backup, except for empty lists and the "search" and
 * "all_cats" categories.
 */
package app.channel.list;

import app.cloud.command.ResponseCallback;

public class ChannelResponseCallback extends ChannelRequestCallback {
    public final ChannelListManager manager;
    public final ResponseCallback responder;

    @Override
    public void onResponse(ChannelRequest request, String payload) {

        System.currentTimeMillis();
        if (ChannelListManager.applyResponse(manager, request, payload, false)) {
            responder.onSuccess(null);

            try {

                // Errors while saving the backup are swallowed, so the success already reported to
                // the responder stands.
                if (manager.cache != null) {
                    if (manager.getList(request.category).channels.size() > 0 && !request.category.equalsIgnoreCase("search") && !request.category.equalsIgnoreCase("all_cats")) {
                        manager.cache.setBackup(request.category, manager.getList(request.category).toJson());
                    }
                }
            }
            catch (Exception ignored) {
            }
        }
        else {
            responder.onFailure(null);
        }
    }

    @Override
    public void onFailure() {
        responder.onFailure(null);
    }

    public ChannelResponseCallback(ChannelListManager manager, ResponseCallback responder) {
        this.manager = manager;
        this.responder = responder;
    }

}
