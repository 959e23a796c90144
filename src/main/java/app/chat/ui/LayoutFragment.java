package app.chat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LayoutFragment extends c.l.b.m {

    public int layoutId;

    @Override
    public void G0(Bundle savedInstanceState) {
        super.G0(savedInstanceState);

        layoutId = i.getInt("layout", 0);
    }

    /**
     * Create a new instance that inflates the given layout.
     */
    public static LayoutFragment newInstance(int layoutId) {
        LayoutFragment f = new LayoutFragment();

        // Pass the layout id as an argument.
        Bundle args = new Bundle();
        args.putInt("layout", layoutId);
        f.x1(args);

        return f;
    }

    @Override
    public View K0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(layoutId, container, false);
        return rootView;
    }
}
