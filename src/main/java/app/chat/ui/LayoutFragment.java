/*
 * Inflates a layout resource chosen at creation time: newInstance stores the id under "layout" in
 * the arguments bundle, onCreate reads it into layoutId, and onCreateView inflates it without
 * attaching it to the container.
 */
package app.chat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LayoutFragment extends androidx.fragment.app.Fragment {

    public int layoutId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the arguments bundle set, as newInstance does; a missing key gives 0.
        layoutId = getArguments().getInt("layout", 0);
    }

    /**
     * Create a new instance that inflates the given layout.
     */
    public static LayoutFragment newInstance(int layoutId) {
        LayoutFragment f = new LayoutFragment();

        // Pass the layout id as an argument.
        Bundle args = new Bundle();
        args.putInt("layout", layoutId);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(layoutId, container, false);
        return rootView;
    }
}
