/*
 * Click handler for the create-group action in the group profile screen. It requires a non-empty
 * title in the holder's name field. It then turns the activity's selectedUsers into a JSON array
 * of nick objects and passes that array to createGroup.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.Toast;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.mano.R;
import tv.ip.my.activities.MyGroupProfileActivity;

public class CreateGroupClickListener implements View.OnClickListener {

    public final MyGroupProfileActivity.GroupProfileAdapter wrapper;
    public final MyGroupProfileActivity.GroupProfileViewHolder holder;

    public CreateGroupClickListener(MyGroupProfileActivity.GroupProfileAdapter wrapper, MyGroupProfileActivity.GroupProfileViewHolder holder) {
        this.wrapper = wrapper;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The title is checked as raw text, so a title made only of spaces passes. Only a truly
        // empty field shows the toast and stops creation.
        if(holder.nameEdit.getText().toString().isEmpty()) {
            Toast.makeText(wrapper.activity, R.string.fill_title, Toast.LENGTH_SHORT).show();
        } else {
            MyGroupProfileActivity activity = wrapper.activity;
            List selected = activity.selectedUsers;
            JSONArray array = new JSONArray();
            // Each element of selectedUsers must be a String, or the loop throws
            // ClassCastException. For example, nicks x1 and x2 become
            // [{"nick":"x1"},{"nick":"x2"}].
            for (String nick : (List<String>) selected) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("nick", nick);
                    array.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // createGroup is called even when no users are selected; in that case it receives an
            // empty array.
            activity.createGroup(array);
        }
    }
}
